package CyneTix;

import java.util.StringTokenizer;

/**
 * Gets the OIDs of the studies and metadata versions needed for hyperlinking.
 * Here we parse the information from a Xpath expression (being: the selected tree node in the parsed odm)
 * that hyperlinks to. 
 *
 */
 
public class OIDRetriever {

	String xpath;
	String studyOID="";
	String metadataVersionOID="";
	String delstring ="/*";
	
	/**
	 * Constructor, takes a xpath expression, 
	 * parses out the Study OID value from it
	 * and assigns it to the corresponding member in this object.
	 * In case of failure, the value remains empty
	 * (in any case, a value of "" is assigned to the members
	 * which then can be retrieved by calling <code>getXXX()</code>
	 * methods, XXX being either <code>studyOID</code>, or <code>metadataVersionOID</code>
	 * One can then test for "emptyness" of these values 
	 */
	
	public OIDRetriever(String rxpath){
		
		xpath = rxpath;
		
		// Each character of delstring is a separate delimiter, so "/ODM/Study[@OID='S1']" splits
		// into the tokens "ODM" and "Study[@OID='S1']".
		StringTokenizer tok = new StringTokenizer(xpath,delstring);
		
		while (tok.hasMoreTokens()) {
			
			String el = tok.nextToken();
		
			if (el.startsWith("["))
				el = el.substring(1, el.length()); // don't need to start with "["
			if ( el.endsWith("]"))
				el = el.substring(0,el.length()-1);
			if ( el.startsWith("name()='")) {
				// Skips the 8 characters of "name()='", so "[name()='Study'][@OID='S1']" reaches
				// the check below as "Study'][@OID='S1'".
				el = el.substring(8,el.length());
			}
					// Only the Study element itself is passed on, not StudyEventDef, StudyName and the
					// like, which merely start with "Study".
					if ( el.matches("Study(\\W.*)?") )
					{
						studyOID = getOIDFromStudy(el);
					}
			System.out.println(studyOID);
		}
	
		
				
	}	
	
	/**
	 * @return Returns the <code>StudyOID</code> in the specified <code>xpath</code> expression
	 */
	public String getStudyOID()
	{
		return studyOID;
	}
	
	/**
	 * @return Returns the <code>MetaDataVersionOID</code>
	 * If there is no <code>MetaDataVersion</code> in the
	 * specified expression, the empty String is returned
	 */		
	public String getMetadataVersionOID()
	{
		return metadataVersionOID;
	}
	
	/**
	 * @param s a fragment of the XPath expression
	 * @return Returns the value of the <code>OID</code> attribute
	 * of the <code>Study</code> in @param s,
	 * or the empty String if there is none
	 * 
	 */	
	private String getOIDFromStudy(String s)
	{
		String ss = "";
		// Splitting on both brackets isolates "@OID='S1'"; only the first OID attribute found is
		// used.
		StringTokenizer st = new StringTokenizer(s,"][");
		String t;
		while (st.hasMoreTokens())
		{
			t=st.nextToken();
			if ( t.startsWith("@OID='") )
			{
				t = t.substring(6,t.length()); // starts with @OID=', i.e. 6 characters
				if ( t.endsWith("'") )
				{
					t = t.substring(0, t.length()-1);
				}
				return t;
			}
		}
		
		return ss;
	}
	
}
