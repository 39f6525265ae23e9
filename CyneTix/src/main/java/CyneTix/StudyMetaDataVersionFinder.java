package CyneTix;

import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Lists every MetaDataVersion with its OID, Name, the OID of its parent Study, and the target of
 * an Include if one exists.
 */
public class StudyMetaDataVersionFinder {

	private File xmlFile;
	private VTDGen vg;
	private VTDNav vn;
	private AutoPilot ap; // for XPath on the VTD
	
	public StudyMetaDataVersionFinder(File xmlFile) {
		this.xmlFile = xmlFile;		
		vg = new VTDGen();
	}
	
	public Vector<MetaDataVersionStudy> getMetaDataVersionStudies() {
				
		Vector<MetaDataVersionStudy> mvVector = new Vector<MetaDataVersionStudy>();
		
		
		// parse the XML file with VTD
		byte [] xmlBytes = getByteArrayFromXMLFile(xmlFile); // convert XML File to byte[]
		if (xmlBytes == null) {
			return mvVector;
		}
		System.out.println("VTD byte array size = " + xmlBytes.length);
		vg.setDoc(xmlBytes);
		try {
			vg.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();			
			return mvVector;
		} catch (ParseException pe) {
			pe.printStackTrace();			
			return mvVector;
		}
		vn = vg.getNav();
		
		// Create AutoPilot and bind navigation object
		ap = new AutoPilot();
		ap.bind(vn);
		
		// name() compares the qualified name, so only unprefixed MetaDataVersion elements match.
		String xpathExpression = "//*[name()='MetaDataVersion']";
		int count = 0;
		
		try {
			ap.selectXPath(xpathExpression);
			while(ap.evalXPath()!=-1) {
				count++;		
				
				String oid = getAttributeValueVTD(vn,"OID");
				String name = getAttributeValueVTD(vn,"Name");
				
				System.out.println("MetaDataVersion OID = " + oid);
				System.out.println("MetaDataVersion Name = " + name);
					
				// Only the first child element is checked. An Include must come first to be
				// recorded. The cursor is saved so that evalXPath goes on from this match.
				vn.push();
				boolean hasChild = vn.toElement(vn.FC);
				String firstElement = hasChild ? vn.toString(vn.getCurrentIndex()) : "";
				
				String metaDataVersionOIDInclude = null;
				String studyOIDInclude = null;
				
				if (firstElement.equals("Include")) {
					studyOIDInclude = getAttributeValueVTD(vn,"StudyOID");
					metaDataVersionOIDInclude = getAttributeValueVTD(vn,"MetaDataVersionOID");
				}
				
				System.out.println("first element = " + vn.toString(vn.getCurrentIndex()));
								
				// Two steps up from the first child lead from it to MetaDataVersion and then to
				// Study; one step when the MetaDataVersion has no child.
				if (hasChild) vn.toElement(vn.P); // <MetaDataVersion> parent
				vn.toElement(vn.P); // <Study> parent
				String studyOID = getAttributeValueVTD(vn,"OID");
				vn.pop();
				
				System.out.println("Study OID = " + studyOID);
				
				MetaDataVersionStudy mdvs = new MetaDataVersionStudy(oid,name,studyOID,xmlFile);
				
				if (firstElement.equals("Include")) {
					mdvs.setHasInclude(true);
					mdvs.setStudyOIDInclude(studyOIDInclude);
					mdvs.setMetaDataVersionOIDInclude(metaDataVersionOIDInclude);
				} else {
					mdvs.setHasInclude(false);
				}
									
				mvVector.add(mdvs);
			}
			ap.resetXPath(); // reuse AutoPilot		
		} catch (XPathParseException xpe) {xpe.printStackTrace();
		} catch (XPathEvalException xee) {xee.printStackTrace();
		} catch (NavException ne) {ne.printStackTrace();
		}
		
		return mvVector;
	}
	
	private byte[] getByteArrayFromXMLFile(File f) {
		try (FileInputStream fis = new FileInputStream(f)) {
			// The whole file is read into one array sized by its length, so it must fit in an int.
			byte[] b = new byte[(int) f.length()];
			fis.read(b);
			return b;
		} catch (IOException ioe) {
			System.out.println("getByteArrayFromXMLFile IO Exception");
		}
		return null;
	}

	
	private String getAttributeValueVTD(VTDNav nav, String attrName) {
		String value = null;
		try {
			// getAttrVal returns -1 when the attribute is absent, and the result is then null.
			if (nav.getAttrVal(attrName)>-1) { // -1 no attribute found
				value = nav.toString(nav.getAttrVal(attrName));
			}
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		return value;
	}
	
	
}
