package CyneTix;

import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.EntityException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

public class LanguageFinder_VTD_XML {
	private File file;
	private VTDGen vg=null;
	private VTDNav vn=null;
	private AutoPilot ap=null;
	private byte[] docAsByteArray;
	
	/**
	 * 
	 * @param file the ODM file to search for languages
	 */
	public LanguageFinder_VTD_XML(File file) {
		this.file = file;
	}
	
	/**
	 * 
	 * @return a Vector with the Strings indicating the Languages used in the
	 * provided ODM file
	 */
	public  Vector<String> getLanguageVector(){
	
	    Vector<String> languages = new Vector<String>();
	    
	    
	        vg=new VTDGen();
	        try{
	            docAsByteArray = getUTF8FileContent(file);
	        	vg.setDoc(docAsByteArray);
	            // true turns on namespace awareness, which the xml prefix declaration below relies
	            // on.
	            vg.parse(true);
	        	vn=vg.getNav();
	        	ap = new AutoPilot(vn);
	        		ap.declareXPathNameSpace("xml", "http://www.w3.org/XML/1998/namespace");  
	        	// name() matches the element whatever its namespace. Every attribute of
	        	// TranslatedText is taken, not only the language attribute.
	        	String xpathExpression = "//*[name()='TranslatedText']/@*";
	        	ap.selectXPath(xpathExpression);
	        	while ((ap.evalXPath())!=-1) {
					int currentIndex = vn.getCurrentIndex();
					String attr=vn.toString(currentIndex);
					// the attribute value follows its name
					attr = vn.toString(currentIndex+1);
					languages.add(attr);
					}
	        }catch (IOException ioe) {
	        	ioe.printStackTrace();
	    	}
	    	catch (EntityException ee) {
	    		ee.printStackTrace();
	    	}
	    	catch (EOFException eofe) {
	    		eofe.printStackTrace();
	    	}
	    	catch (ParseException pe) {
	    		pe.printStackTrace();
	    	}
	    	catch (XPathParseException xpe) {
	    		xpe.printStackTrace();
	    	}
	    	catch (XPathEvalException xee) {
	    		xee.printStackTrace();
	    	}
	    	catch (NavException ne) {
	    		ne.printStackTrace();
	    	}
	    	
		// For example, ["en","de","en"] becomes ["en","de"].
		return getUniqueValues(languages);
	    	
	}//end getLanguageVector
	
	/**
	 * 
	 * @param v the values to filter
	 * @return a new Vector holding each value of v only once, in the original order
	 */
	private Vector<String> getUniqueValues(Vector<String> v){
		Vector<String> vNew = new Vector<String>();
		for(String s:v){
			if(!vNew.contains(s)){
				vNew.add(s);
			}//end if
		}
	return vNew;
	}//end getUniqueValues
	
	/**
	 * 
	 * @param file the file to read as UTF-8
	 * @return the content of the file, line by line, as UTF-8 bytes
	 * @throws IOException
	 */
	public static byte[] getUTF8FileContent(File file) throws IOException{
			StringBuffer content = new StringBuffer();
		    String lineFeed = System.getProperty("line.separator");

		    Reader r = new InputStreamReader(new FileInputStream(file), "UTF8");
		    
		    BufferedReader in = new BufferedReader(r);
		    
		    String line;
		    
		    long length = file.length();
		    
		    // Only reported; reading continues anyway.
		    if(length > Integer.MAX_VALUE) {
		        // File is too large
		    	System.out.println("file is too large to generate a byte array");
		    }

		    while ((line = in.readLine()) != null) {
		        content.append(line).append(lineFeed);
		    }
		    in.close();
		return content.toString().getBytes("UTF-8");
		  }//end getUTF8FileContent

}//end LanguageFinder
