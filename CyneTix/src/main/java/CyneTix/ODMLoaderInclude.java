package CyneTix;

import com.ximpleware.AutoPilot;
import com.ximpleware.EOFException;
import com.ximpleware.ElementFragmentNs;
import com.ximpleware.FastLongBuffer;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.TranscodeException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

/** Class implementing loading of ODM files, containing MetaDataVersion Include elements,
 *  into the CyneTix
 * 
 * This class uses the VTD-XML library
 * 
 * In order to use this class you need to 
 * call the 'load' method, which will attempt to open one or several (if including other MetaDataVersions) 
 * ODM files
 *
 */

public class ODMLoaderInclude {
	
	private File odmFile = null;
	private byte[] xmlBytes = null;
	
	private VTDGen vg = new VTDGen();
	private VTDNav vn;
	private AutoPilot ap;
	private Vector<MetaDataVersionStudy> metaDataVersionStudyVector = new Vector<MetaDataVersionStudy>();
	
	/**
	 * Starting folder for the first file chooser. It changes to each chosen file afterwards.
	 */
	private File currentDirectory = new File("C:\\");
	
	public File load() {
		
		//if odmFile is not assigned with a File object, then
		//we need to get a file from a file chooser
		if (odmFile == null) {
			
			odmFile = getODMFileFromFileChooser("Select an ODM File");
			
			if (odmFile == null) {
				// Cancelling the chooser makes load return null. It also returns null when no
				// MetaDataVersion is found or the list dialog is cancelled.
				return null;
			}
		}
		
		System.out.println("Loading file = " + odmFile.getAbsolutePath());
		
		xmlBytes = getByteArrayFromXMLFile(odmFile);
		if (xmlBytes == null) {
			return null;
		}
		
		System.out.println("VTD byte array size = " + xmlBytes.length);
		
		vg.setDoc(xmlBytes);
		
		try {
			// true turns on namespace-aware parsing. The XPath expressions match on name(), so an
			// element in a default namespace still matches without a prefix binding.
			vg.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
			return null;
		} catch (ParseException pe) {
			pe.printStackTrace();
			return null;
		}
		
		vn = vg.getNav();
		ap = new AutoPilot();
		ap.bind(vn);
		
		int count = 0;
		
		Vector<MetaDataVersionStudy> mvVector = new Vector<MetaDataVersionStudy>();
		
		//get all ODM.Study.MetaDataVersion elements
		String xpathExpression = "//*[name()='MetaDataVersion']"; //XPath expression to locate all MetaDataVersion elements
		
		try {
			ap.selectXPath(xpathExpression);
			
			while (ap.evalXPath() != -1) {
				
				count++;
				
				// getAttributeValueVTD gives null when the attribute is absent.
				String oid = getAttributeValueVTD(vn, "OID");
				String name = getAttributeValueVTD(vn, "Name");
				
				System.out.println("MetaDataVersion OID = " + oid);
				System.out.println("MetaDataVersion Name = " + name);
				
				// An Include is recognized only when it is the first child element of the
				// MetaDataVersion. The cursor is saved so that evalXPath goes on from this match.
				vn.push();
				boolean hasChild = vn.toElement(VTDNav.FC); //get to first child element
				
				String firstElement = hasChild ? vn.toString(vn.getCurrentIndex()) : "";
				
				String metaDataVersionOIDInclude = null;
				String studyOIDInclude = null;
				
				if (firstElement.equals("Include")) {
					studyOIDInclude = getAttributeValueVTD(vn, "StudyOID");
					metaDataVersionOIDInclude = getAttributeValueVTD(vn, "MetaDataVersionOID");

				}
				
				System.out.println("first element = " + vn.toString(vn.getCurrentIndex()));
				
				//get Study OID
				if (hasChild) vn.toElement(VTDNav.P); //get back to MetaDataVersion
				vn.toElement(VTDNav.P); //get back to Study
				
				String studyOID = getAttributeValueVTD(vn, "OID"); //get ODM.Study.OID attribute value
				vn.pop();
				
				System.out.println("Study OID = " + studyOID);

				MetaDataVersionStudy mdvs = new MetaDataVersionStudy(oid, name, studyOID, odmFile);
				
				if (firstElement.equals("Include")) {
					mdvs.setHasInclude(true);
					mdvs.setStudyOIDInclude(studyOIDInclude);
					mdvs.setMetaDataVersionOIDInclude(metaDataVersionOIDInclude);

				} else {
					mdvs.setHasInclude(false);
				}
				
				mvVector.add(mdvs);
				
			} //end while
			
			ap.resetXPath();
			
		} catch (XPathParseException xpe) {
			xpe.printStackTrace();
		} catch (XPathEvalException xee) {
			xee.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		//if zero MetaDataVersions were found, display an error message
		
		if (mvVector.size() == 0) {
			String message = "The selected file does not have any Studies with a MetaDataVersion";
			
			JOptionPane.showMessageDialog(new MyJFrame(), message, "Error", JOptionPane.ERROR_MESSAGE);
			
			return null;
		}
		
		MetaDataVersionStudy selectedMetaDataVersion = mvVector.elementAt(0);
		
		//if more than one MetaDataVersion was found, let user select from list
		
		if (mvVector.size() > 1) {
			
			String[] list = new String[mvVector.size()];
			String[] tooltips = new String[mvVector.size()];
			
			for (int i = 0; i < mvVector.size(); i++) {
				
				MetaDataVersionStudy mvs = mvVector.elementAt(i);
				
				// The <html> prefix makes Swing render the entry as HTML. The list entry shows the
				// OIDs, and the tooltip shows the name and any include.
				list[i] = "<html>" + mvs.getMetaDataVersionOID() + " (Study: " + mvs.getStudyOID() + ")";
				
				tooltips[i] = mvs.getMetaDataVersionName();
				
				if (mvs.isHasInclude()) {
					tooltips[i] += "<br/>Includes Study with OID: <font color=\"blue\">" + mvs.getStudyOIDInclude() + "</font>";
					tooltips[i] += "<br/>and MetaDataVersion with OID: <font color=\"blue\">" + mvs.getMetaDataVersionOIDInclude() + "</font>";
				}
				
				tooltips[i] += "</html>";
			}
			
			MyJList myList = new MyJList(list);
			myList.setTooltips(tooltips);
			myList.setVisibleRowCount(5);
			JScrollPane sp = new JScrollPane(myList);
			
			// The list is shown inside a confirm dialog. Only OK continues, and the selected row
			// picks the version.
			int option = JOptionPane.showConfirmDialog(new MyJFrame(), sp, "Select the MetaDataVersion to load", JOptionPane.OK_CANCEL_OPTION);
			
			if (option != JOptionPane.OK_OPTION) {
				return null;
			}
			
			//user has selected the MetaDataVersion to load; OK with no row chosen loads the first one
			selectedMetaDataVersion = mvVector.elementAt(Math.max(0, myList.getSelectedIndex()));
			
			System.out.println("selected MetaDataVersion = " + selectedMetaDataVersion.getMetaDataVersionOID());
			
			System.out.println("isHasInclude = " + selectedMetaDataVersion.isHasInclude());
			
		} //end if more than 1 MetaDataVersion was found
		
		//add MetaDataVersion to vector
		
		metaDataVersionStudyVector.add(selectedMetaDataVersion);
		
		if (selectedMetaDataVersion.isHasInclude()) {
			
			boolean doExecuteInclude = executeIncludeFromDialog(selectedMetaDataVersion.getMetaDataVersionOID(), 
					                   selectedMetaDataVersion.getMetaDataVersionOIDInclude(),
					                   selectedMetaDataVersion.getStudyOIDInclude());
			
			// Only a confirmed include falls through to the merge below. Otherwise the file is cut
			// down to the selected version and returned.
			if (doExecuteInclude) {
				System.out.println("Will excecute the 'Include' statement");
			} else {
				System.out.println("Include statement will not be executed");
				removeOtherMetaDataVersions(selectedMetaDataVersion);
				// When there is no include, no Include element matches, so this call removes
				// nothing.
				removeInclude(selectedMetaDataVersion);
				removeOtherStudies(selectedMetaDataVersion);
				
				// temp.xml is relative to the working directory and is overwritten by every load.
				File tempFile = new File("temp.xml");
				writeToFile(vn, tempFile);
				return tempFile;
			}
		}
		else {
			System.out.println("Selected MetaDataVersion does NOT have an Include");
			removeOtherMetaDataVersions(selectedMetaDataVersion);
			removeInclude(selectedMetaDataVersion);
			removeOtherStudies(selectedMetaDataVersion);
			
			File tempFile = new File("temp.xml");
			writeToFile(vn, tempFile);
			
			return tempFile;
		}
		
		
		executeInclude(selectedMetaDataVersion);

		System.out.println("Following MetaDataVersions will be loaded and merged;");

		for (MetaDataVersionStudy mvs : metaDataVersionStudyVector) {
			System.out.println("MetaDataVersion OID = " + mvs.getMetaDataVersionOID() + " - Name = " + mvs.getMetaDataVersionName() + " - Study = " + mvs.getStudyOID() + " - File = " + mvs.getOdmFile());
		}
		
		//we need to start by taking the last element from the vector
		//and then create starting data based on that element
		
		//gather data for last element added
		
		MetaDataVersionStudy mvs = metaDataVersionStudyVector.lastElement();
		
		//gather data for element that needs to be merged into the starting data
		
		File baseFile = mvs.getOdmFile();
		String studyOID = mvs.getStudyOID();
		String metaDataVersionOID = mvs.getMetaDataVersionOID();
		
		// A fresh parser for the file of the deepest include. It may differ from odmFile when the
		// include came from another file.
		vg = new VTDGen();
		xmlBytes = getByteArrayFromXMLFile(baseFile);

		System.out.println("VTD byte array size = " + xmlBytes.length);

		vg.setDoc(xmlBytes);

		try {
			vg.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		vn = vg.getNav();
		ap = new AutoPilot();
		ap.bind(vn);
		
		//create new metadata data based on 'study' data and 'meta data' data
		xpathExpression = "/*[name()='ODM']/*[name()='Study' and @OID='" + studyOID + "']" +
	                      "/*[name()='MetaDataVersion' and @OID='" + metaDataVersionOID + "']"; //XPath expression to locate the MetaDataVersion element
		
		count = 0;
		
		//first create new temp.xml file from MetaDataVersion containing all fragments
		File tempFile = new File("temp.xml");
		
		ap.resetXPath();
		
		try {
			ap.selectXPath(xpathExpression);
			
			while (ap.evalXPath() != -1) {
				
				count++;
				
				writeToFileNS(vn, tempFile);
				
			} //end while
			
			ap.resetXPath();
			
		} catch (XPathParseException xpe) {
			xpe.printStackTrace();
		} catch (XPathEvalException xee) {
			xee.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		ap.resetXPath();
		
		// The vector holds the selected MetaDataVersion at index 0 and then each included one in
		// chain order. For A includes B includes C the vector is [A, B, C]. temp.xml starts from
		// C, then B is merged, then A, so an element with the same OID in a closer version
		// replaces the one from a farther version.
		for (int i = metaDataVersionStudyVector.size()-2; i >= 0; i--) {
			
			mvs = metaDataVersionStudyVector.elementAt(i);
		
			System.out.println("Treating MetaDataVersion = " + mvs.getMetaDataVersionOID());
			
			appendMetaDataVersionToFile(tempFile, mvs);
		}
		
		//reorder metaDataFile so that elements are in order according to be accepted by ODM Viewer
		reorderMetaDataElements(tempFile);
		
		//assign original OID and Name values to new MetaDataVersion element
		assignOIDandNameToMetaDataVersion(tempFile, selectedMetaDataVersion.getMetaDataVersionOID(), selectedMetaDataVersion.getMetaDataVersionName());
		
		//before we merge we need to reinitialize the VTD vars
		//and reparse the original file
		
		xmlBytes = getByteArrayFromXMLFile(odmFile);

		System.out.println("VTD byte array size = " + xmlBytes.length);

		vg.setDoc(xmlBytes);

		try {
			vg.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		vn = vg.getNav();
		ap = new AutoPilot();
		ap.bind(vn);
		
		String selectedMetaDataVersionOID = selectedMetaDataVersion.getMetaDataVersionOID();
		String selectedMetaDataVersionName = selectedMetaDataVersion.getMetaDataVersionName();
		String selectedMetaDataVersionStudyOID = selectedMetaDataVersion.getStudyOID();
		
		//now merge temp.xml and odmFile
		//remove unneeded MetaDataVersions
		
		System.out.println("baseFile = " + baseFile);
		
		System.out.println("Now creating final data for MetaDataVersion with OID = " + selectedMetaDataVersionOID + " and Name = " + selectedMetaDataVersionName + "\n" +
	            "in Study with OID = " + selectedMetaDataVersionStudyOID);
		
		removeOtherMetaDataVersions(selectedMetaDataVersion);
		removeOtherStudies(selectedMetaDataVersion);
		
		//now we merge
		
		String mvString = new String(getByteArrayFromXMLFile(tempFile));
		
		// After the two removals above only the selected MetaDataVersion remains, so this matches
		// it alone.
		xpathExpression = "//*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']";
		
		try {
			XMLModifier xm = new XMLModifier(vn);
			
			vn = replaceElementUsingXPath(vn, ap, xm, xpathExpression, mvString);
			
			// The edits made through xm become visible only in the navigator returned here.
			vn = xm.outputAndReparse();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeToFile(vn, tempFile);
		
		return tempFile;
	}
	
	private void assignOIDandNameToMetaDataVersion(File f, String oid, String name) {
		

		Utilities utils = new Utilities(); // the values go between single quotes
		String attrText = " OID='" + utils.escapeXML(String.valueOf(oid)) + "' "
		                   + "Name='" + utils.escapeXML(String.valueOf(name)) + "' ";
		
		byte[] xmlBytes = getByteArrayFromXMLFile(f);
		
		System.out.println("assignOIDandNameToMetaDataVersion VTD byte array size = " + xmlBytes.length);
		
		VTDGen vg2 = new VTDGen();
		vg2.setDoc(xmlBytes);
		
		try {
			vg2.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		
		VTDNav vn2 = vg2.getNav();
		XMLModifier xm = new XMLModifier();

		try {
			xm.bind(vn2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			//position at the root element
			vn2.toElement(VTDNav.ROOT);
			
			// The cursor is on the root, which is the MetaDataVersion written by the reorder step,
			// so the attributes land in its start tag. The values go between single quotes exactly
			// as given.
			xm.insertAttribute(attrText);
			
			
			vn2 = xm.outputAndReparse();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeToFile(vn2, f);
	}
	

	private void reorderMetaDataElements(File f) {
		System.out.println("Running reorderMetaDataElements for file = " + f.getAbsolutePath());
		
		copyfile(f.getAbsolutePath(), new File("testingonly.xml").getAbsolutePath()); 
		

		byte[] xmlBytes = getByteArrayFromXMLFile(f);
		
		System.out.println("xmlBytes size = " + xmlBytes.length);
		
		System.out.println("reorderMetaDataElements - VTD byte array size = " + xmlBytes.length);
		
		//reorder metaDataFile so that elements are in order according to be accepted by ODM Viewer
		//it is rather complex
		
		VTDGen vg2 = new VTDGen();
		vg2.setDoc(xmlBytes);
		
		try {
			vg2.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		VTDNav vn2 = vg2.getNav();
		AutoPilot ap2 = new AutoPilot();
		ap2.bind(vn2);
		
	
		//get the raw document bytes
		byte[] xml = vn2.getXML().getBytes();
		
		//write the child elements separately in the expected order
		//MetaDataVersion order: 
		//Protocol, StudyEventDef, FormDef, ItemGroupDef, 
		//ItemDef, CodeList, ImputationMethod, Presentation, ConditionDef, MethodDef
		
		String[] elementOrder = {"Protocol", 
				                 "StudyEventDef", 
				                 "FormDef", 
				                 "ItemGroupDef", 
				                 "ItemDef", 
				                 "CodeList", 
				                 "ImputationMethod", 
				                 "Presentation", 
				                 "ConditionDef", 
				                 "MethodDef"};
		
		//stores offset and length of each fragment
	    FastLongBuffer flb = new FastLongBuffer(4);
		
		// Fragments are collected in this list order, so each element kind ends up grouped in this
		// order, whatever order it had in the file. A child whose name is neither in the list nor
		// prefixed (for example Include) is not written back.
		for (String elementName : elementOrder) {
		
			String xpathExpression = "//*[name()='MetaDataVersion']/*[name()='" + elementName + "']";
			
			System.out.println("Reordering " + elementName + " elements using XPath expression =\n" + xpathExpression);
			
			try {
				ap2.selectXPath(xpathExpression);
				
				int count = 0;
			
				while (ap2.evalXPath() != -1) {
					
					System.out.println("appending content for = " + elementName);
					
					flb.append(vn2.getElementFragment());
					
					count++;
					
				}
				
				System.out.println("found " + count + " " + elementName + " elements");
				System.out.println("new FastLongBuffer size = " + flb.size());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//we need to include vendor extensions as well
		//This XPath expression will find vendor extensions in the Base file
		ap2.resetXPath();
		// Any prefixed child of MetaDataVersion counts as a vendor extension. These are written
		// after all standard elements.
		String xpathExpression = "//*[name()='MetaDataVersion']/*[contains(name(),':')]";
		
		try {
			ap2.selectXPath(xpathExpression);
			
			int count = 0;
			
			while (ap2.evalXPath() != -1) {
				
				flb.append(vn2.getElementFragment());
				
				System.out.println("FOUND VENDOR EXTENSION MetaDataVersion child element");
				
				count++;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//create Vector of String arrays to contain the namespaces
		//String[]: [0] = prefix - [1] = namespace
		Vector<String[]> namespaces = new Vector<String[]>();
		
		//XPath expression below should do the trick
		xpathExpression = "//namespace::*";
		ap2.resetXPath();
		
		try {
			ap2.selectXPath(xpathExpression);
			
			while (ap2.evalXPath() != -1) {
				String[] namespacePair = new String[2];
				
				// For a namespace node the current index is the declaration's attribute name and
				// index + 1 is its value, so [0] is written back as the attribute name as it
				// stands.
				namespacePair[0] = vn2.toString(vn2.getCurrentIndex());
				namespacePair[1] = vn2.toString(vn2.getCurrentIndex()+1);
				
				System.out.println("namespace pair = " + namespacePair[0] + " - " + namespacePair[1]);
				
				// every element in scope reports the same declaration: each is written once
				boolean written = false;
				for (String[] pair : namespaces) written |= pair[0].equals(namespacePair[0]);
				if (!written) namespaces.add(namespacePair);
			}
		} catch (XPathParseException xpe) {
			xpe.printStackTrace();
		} catch (XPathEvalException xee) {
			xee.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		File fo = f;
		
		int size = flb.size();
		
		System.out.println("size = " + size);
		System.out.println("xml size = " + xml.length);
		
		try {
			// Writing to f itself replaces the file the fragments came from. copyfile above keeps
			// a copy in testingonly.xml first.
			FileOutputStream fos = new FileOutputStream(fo);
			
			//initialize with a MetaDataVersion start tag including the namespace declarations
			fos.write("<MetaDataVersion".getBytes());
			
			for (String[] namespace : namespaces) {
				String namespaceString = " " + namespace[0] + "=\"" + namespace[1] + "\" ";
				
				fos.write(namespaceString.getBytes());
			}
			
			fos.write(">".getBytes());
			
			int l, ll, k;
			
			//for each fragment
			for (k=0; k<size; k++) {			
				fos.write("\n".getBytes());
				
				l = flb.lower32At(k);
				ll = flb.upper32At(k);
				
				//limit the length to the size of the xml array
				if (ll > xml.length) {
					ll = xml.length; 
				}

				fos.write(xml, l, ll);			
				
			}
				
			fos.write("</MetaDataVersion>".getBytes());
			fos.close();
	   } catch (FileNotFoundException fnfe) {
		   fnfe.printStackTrace();
	   } catch (IOException ioe) {
		   ioe.printStackTrace();
	   }

	}

	private void writeToFile(VTDNav vn, File f) {

		try {
			FileOutputStream fos = new FileOutputStream(f);
			byte[] ba;
			
			ba = vn.getXML().getBytes();
			
			// getElementFragment packs the fragment into one long: the low 32 bits are the byte
			// offset and the high 32 bits the length. For offset 120 and length 45 the value is
			// (45 << 32) | 120, so (int)l gives 120 and l >> 32 gives 45. Only the element at the
			// cursor is written, so the XML declaration and anything outside the root element are
			// dropped.
			long l = vn.getElementFragment();
			fos.write(ba, (int)l, (int)(l >> 32));
			fos.close();
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		}
	}
	
	private void writeToFileNS(VTDNav vn, File f) {
		
		try {
			//use getElementFragmentNs() to also get the namespace declarations
			ElementFragmentNs efNs = vn.getElementFragmentNs();
			
			//get content as byte[]
			byte[] fragment = efNs.toBytes();
			
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(fragment);
			fos.close();
			
		} catch (NavException ne) {
			ne.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	private void writeToFile(VTDNav vn, File f, Vector<String[]> namespaces) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String xml = null;
		byte[] ba;
 
		ba = vn.getXML().getBytes();
		long l;
		
		try {
			l = vn.getElementFragment();
			
			out.write(ba, (int)l, (int)(l >> 32));
			xml = new String(out.toString());
			
			System.out.println("xml = " + xml);
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		//The following code will manipulate the XML file so that the first tag
		//includes the namespace declarations
	
		xml = xml.trim();
		
		// The first blank marks the end of the tag name. For "<a b='1'>" the position is 2, giving
		// "<a" + " xmlns:x=\"u\" " + "b='1'>". The blank at that position is dropped because
		// insertString brings its own.
		int firstBlankPos = xml.indexOf(" ");
		
		//append namespace declarations to insertString
		
		String insertString = "";
		
		for (String[] s : namespaces) {
			insertString += " " + s[0] + "=\"" + s[1] + "\" ";
		}
		
		xml = xml.substring(0,firstBlankPos) + insertString + xml.substring(firstBlankPos+1);
		
		System.out.println("xml = " + xml);
		
		try {
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(xml.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	private void appendMetaDataVersionToFile(File f, MetaDataVersionStudy mvs) {
		
		//This method will append contents from the MetaDataVersion described by
		//mvs to the file f
		
			byte[] metaDataBase = getByteArrayFromXMLFile(f);
			
			VTDGen vgBase = new VTDGen();
			vgBase.setDoc(metaDataBase);
			
			try {
				vgBase.parse(true);
			} catch (EOFException eof) {
				eof.printStackTrace();
			} catch (ParseException pe) {
				pe.printStackTrace();
			}

			VTDNav vnBase = vgBase.getNav();
			AutoPilot apBase = new AutoPilot();
			apBase.bind(vnBase);
			
			XMLModifier xm = new XMLModifier();

			try {
				xm.bind(vnBase);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//this object has the MetaDataVersion that needs to be appended
			File fNew = mvs.getOdmFile();
			
			byte[] bNew = getByteArrayFromXMLFile(fNew);
			
			VTDGen vgNew = new VTDGen();
			vgNew.setDoc(bNew);
			
			try {
				vgNew.parse(true);
			} catch (EOFException eof) {
				eof.printStackTrace();
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			
		VTDNav vnNew = vgNew.getNav();
		AutoPilot apNew = new AutoPilot();
		apNew.bind(vnNew);
		
		int indexNew = -1;
		
		String xpathExpressionNew = "/*[name()='ODM']/*[name()='Study' and @OID='" + mvs.getStudyOID() + "']"
				                    + "/*[name()='MetaDataVersion' and @OID='" + mvs.getMetaDataVersionOID() + "']"
				                    + "/*[@OID or name()='Protocol']";
		
		int count = 0;
		
		System.out.println("Executing XPATH = " + xpathExpressionNew);
		
		try {
			apNew.selectXPath(xpathExpressionNew);
			
			while ((indexNew = apNew.evalXPath()) != -1) {
				
				count++;
				
				String elementName = vnNew.toString(vnNew.getCurrentIndex());
				
				System.out.println("vnNew index = " + vnNew.getCurrentIndex());
				
				String oid = getAttributeValueVTD(vnNew, "OID");
				
				// Matches an element in the base with the same name and OID so that it is
				// replaced, not duplicated. Protocol has no OID, so any existing Protocol is
				// replaced by the new one.
				String xpathExpressionBase = "//*[name()='MetaDataVersion']/*[name()='" + elementName + "' and @OID = '" + oid + "']";
				
				if (elementName.equals("Protocol")) {
					xpathExpressionBase = "//*[name()='MetaDataVersion']/*[name()='" + elementName + "']";
				}
				
				System.out.println("Executing XPath on base = " + xpathExpressionBase);
				
				//get element and append to base
				
				String t = getXMLFromVTDNav(bNew, vnNew);
				
				//first remove existing element in base
				vnBase = removeElementUsingXPath(vnBase, apBase, xm, xpathExpressionBase);
				apBase.resetXPath();
				//position at the last child of the root element
				vnBase.toElement(VTDNav.ROOT);
				// Inserting after the root's last child puts each new element at the end.
				// reorderMetaDataElements restores the order later.
				vnBase.toElement(VTDNav.LC);
				
				//append at the end
				
				System.out.println("inserting = " + t);
				System.out.println("Inserting after element = " + vnBase.toString(vnBase.getCurrentIndex()));
				xm.insertAfterElement(t);
				System.out.println("finished append");
				// XMLModifier edits take effect only on output. Reparsing and rebinding after
				// every insert lets the next removal see the elements added so far.
				vnBase = xm.outputAndReparse();

				xm.bind(vnBase);
			}
			
			apNew.resetXPath();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writeToFile(vnBase, f);
	}
	
	private VTDNav removeElementUsingXPath(VTDNav vn, AutoPilot p, XMLModifier xm, String xpathExpression) {
		int index = -1;
		
		try {
			ap.selectXPath(xpathExpression);
			ap.bind(vn);
			
			while ((index = ap.evalXPath()) != -1) {
				System.out.println("Executing remove for XPath = " + xpathExpression);
				System.out.println("index = " + index);
				System.out.println("is element = " + vn.toString(index));
				xm.remove();
			}
		
			ap.resetXPath();
			
			return vn;
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private VTDNav replaceElementUsingXPath(VTDNav vn, AutoPilot p, XMLModifier xm, String xpathExpression, String fragment) {
		int index = -1;
		
		try {
			ap.selectXPath(xpathExpression);
			ap.bind(vn);
			
			while ((index = ap.evalXPath()) != -1) {
				System.out.println("Executing remove for XPath = " + xpathExpression);
				System.out.println("index = " + index);
				System.out.println("is element = " + vn.toString(index));
				
				xm.remove();
				// Remove plus insert-before at the same cursor acts as a replacement once
				// outputAndReparse applies the edits.
				xm.insertBeforeElement(fragment);
			}
		
			ap.resetXPath();
			
			return vn;
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
	private static byte[] getUTF8FileContent(File file) throws IOException {
		StringBuffer content = new StringBuffer();

		String lineFeed = System.getProperty("line.separator");

		Reader r = new InputStreamReader(new FileInputStream(file), "UTF8");
		BufferedReader in = new BufferedReader(r);

		// The size is only reported; reading continues either way.
		long length = file.length();
		
		//check the size of the file
		if (length > Integer.MAX_VALUE) {
			System.out.println("file is too large to generate a byte array");
		}
		
		String line;
		// readLine strips the line terminators and each line gets the platform separator, so line
		// endings follow the running system and the last line always ends with one.
		while ((line = in.readLine()) != null) {

			content.append(line).append(lineFeed);
		}

		in.close();

		return content.toString().getBytes("UTF-8");
	}
	
	private String getXMLFromVTDNav(byte[] b, VTDNav vn) {
		
		String t = null;
		
		int len, offset;
		
		try {
			long l = vn.getElementFragment();
			
			// Same packing as in writeToFile: the high 32 bits are the length and the low 32 bits
			// the offset. The offsets index the bytes that vn parsed, so b must be that same
			// array.
			len = (int)(l >> 32);
			offset = (int)l;
			
			t = new String(b, offset, len);
			
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		return t;
	}
	
	private byte[] getByteArrayFromXMLFile(File f) {
		
		try (FileInputStream fis = new FileInputStream(f)) {
			
			// One read call into a buffer sized from the file length. The method returns null when
			// the file can't be opened or read.
			byte[] b = new byte[(int)f.length()];
			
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
			// getAttrVal returns -1 for a missing attribute, which leaves value as null.
			if (nav.getAttrVal(attrName) > -1) {
				value = nav.toString(nav.getAttrVal(attrName));
			}
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		return value;
	}

	
	private void removeOtherMetaDataVersions(MetaDataVersionStudy mvs) {
		
		String studyOID = mvs.getStudyOID();
		String metaDataVersionOID = mvs.getMetaDataVersionOID();
		
		//XPath expression to locate all MetaDataVersions
		//with MetaDataVersion OID != selected MetaDataVersion

		String xpathExpression = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion'"
                + " and @OID!='" + metaDataVersionOID + "']";
		
		System.out.println("Removing Other MetaDataVersions, using XPath Expression = \n" + xpathExpression);
		
		removeByXPathExpression(xpathExpression);
		
		return;
	}
	
	private void removeInclude(MetaDataVersionStudy mvs) {
		
		String studyOID = mvs.getStudyOID();
		String metaDataVersionOID = mvs.getMetaDataVersionOID();
		
		//XPath expression to locate the Include element in the MetaDataVersion to remove
		String xpathExpression = "/*[name()='ODM']/*[name()='Study' and @OID='" + studyOID + "']"
                + "/*[name()='MetaDataVersion' and @OID='" + metaDataVersionOID + "']/*[name()='Include']";
		
		System.out.println("Removing Include element, using XPath Expression = \n" + xpathExpression);
		
		removeByXPathExpression(xpathExpression);
		
		return;
	}
	
	private void removeOtherStudies(MetaDataVersionStudy mvs) {
		
		String studyOID = mvs.getStudyOID();
		
		//XPath expression to locate all ODM.Study elements with OID not equal to the 
		//selected Study

		String xpathExpression = "/*[name()='ODM']/*[name()='Study'"
                + " and @OID!='" + studyOID + "']";
		
		removeByXPathExpression(xpathExpression);
		
		return;
	}	

	
	private void removeByXPathExpression(String xpathExpression) {
		
		//This method will remove (simply) all elements located by the 
		//xpathExpression
		
		XMLModifier xm = new XMLModifier();
		
		try {
			// Runs on the field vn and the shared field ap, rebinding ap because vn changes after
			// every call.
			ap.selectXPath(xpathExpression);
			ap.bind(vn);
			xm.bind(vn);
			
			while (ap.evalXPath() != -1) {
				xm.remove();
				System.out.println("removing hit ...");
			}
			
			// The field vn is replaced by the reparsed result, so successive removals build on
			// each other. removeOtherMetaDataVersions and then removeOtherStudies leave a single
			// study and MetaDataVersion.
			vn = xm.outputAndReparse();
			
		} catch (XPathParseException xpe) {
			xpe.printStackTrace();
		} catch (XPathEvalException xee) {
			xee.printStackTrace();
		} catch (ModifyException me) {
			me.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (TranscodeException te) {
			te.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		return;
	}

	
	private void executeInclude(MetaDataVersionStudy mvs) {
		
		if (!mvs.isHasInclude()) {
			return;
		}
		
		String metaDataVersionOID = mvs.getMetaDataVersionOID();
		String studyOID = mvs.getStudyOID();
		String metaDataVersionOIDInclude = mvs.getMetaDataVersionOIDInclude();
		String studyOIDInclude = mvs.getStudyOIDInclude();
		
		String metaDataVersionNameInclude = null;

		String xpathExpression = "//*[name()='ODM']/*[name()='Study' and @OID='" + studyOIDInclude + "']" +
			                     "/*[name()='MetaDataVersion' and @OID='" + metaDataVersionOIDInclude + "']"; 
		
		int count = 0;
		int currentIndex = 0;
		
		System.out.println("Executing XPath = " + xpathExpression);
		
		try {
			ap.selectXPath(xpathExpression);
			
			while (ap.evalXPath() != -1) {
				
				currentIndex = vn.getCurrentIndex();
				
				String oid = getAttributeValueVTD(vn, "OID");
				metaDataVersionNameInclude = getAttributeValueVTD(vn, "Name");
				
				System.out.println("Including MetaDataVersion OID = " + oid + " and Name = " + metaDataVersionNameInclude);
				

				count += 1;
				
			} //end while
			
			
		} catch (XPathParseException xpe) {
			xpe.printStackTrace();
		} catch (XPathEvalException xee) {
			xee.printStackTrace();
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		// Not found in this file: the user picks another file, and getMetaDataVersionFromFile adds
		// that version and its own includes to the vector.
		if (count == 0) {
			runMetaDataVersionNotFoundMessage(metaDataVersionOIDInclude, studyOIDInclude);

			//prompt user for file for the MetaDataVersion to include
			File newFile;
			
			String message = "Select file with MetaDataVersion with OID " + metaDataVersionOIDInclude +
			   	             " and Study OID " + studyOIDInclude;
			
			newFile = getODMFileFromFileChooser(message);
			
			if (newFile == null) {
				return;
			}
			
			System.out.println("Looking for MetaDataVersion in new file = " + newFile.getAbsolutePath());
			
			MetaDataVersionStudy mvNew = null;
			
			//getMetaDataVersionFromFile prompts for further files itself until the version is found or the user cancels
			
			mvNew = getMetaDataVersionFromFile(newFile, metaDataVersionOIDInclude, studyOIDInclude);
			
			return;
		}
		
		//MetaDataVersion has been found in same file
		System.out.println("MetaDataVersion found in same file");
		
		System.out.println("currentIndex = " + currentIndex);
		
		try {
			
			//we need to recover the node here 
			System.out.println("vn.getCurrentIndex() = " + vn.getCurrentIndex());
			// After the loop the cursor is no longer on the match, so the last matched
			// MetaDataVersion is restored here before its children are read. If several elements
			// match, the last one is used.
			vn.recoverNode(currentIndex);
			
			//see whether the included MetaDataVersion also includes another MetaDataVersion 
			vn.toElement(VTDNav.FC); //get to first child element
			
			String firstElement = vn.toString(vn.getCurrentIndex());
			System.out.println("firstElement = " + firstElement);
			
			String metaDataVersionOIDToInclude = null;
			String studyOIDToInclude = null;
			
			if (firstElement.equals("Include")) {
				studyOIDToInclude = getAttributeValueVTD(vn, "StudyOID");
				metaDataVersionOIDToInclude = getAttributeValueVTD(vn, "MetaDataVersionOID");

			}

			// The include was found in the document being loaded, so it is tied to odmFile.
			MetaDataVersionStudy mvInclude = new MetaDataVersionStudy(metaDataVersionOIDInclude, 
					                             metaDataVersionNameInclude,
					                             studyOIDInclude,
					                             odmFile);
			
			if (firstElement.equals("Include")) {
				mvInclude.setHasInclude(true);
				mvInclude.setMetaDataVersionOIDInclude(metaDataVersionOIDToInclude);
				mvInclude.setStudyOIDInclude(studyOIDToInclude);
			}
			
			//add MetaDataVersion to vector
			metaDataVersionStudyVector.add(mvInclude);
			
			//see if this MetaDataVersion has an Include
			if (mvInclude.isHasInclude()) {

				boolean doExecuteInclude = executeIncludeFromDialog(mvInclude.getMetaDataVersionOID(), 
						                   mvInclude.getMetaDataVersionOIDInclude(),
						                   mvInclude.getStudyOIDInclude());
				
				if (doExecuteInclude) {
					// Recursion follows the include chain and appends each step to the vector. A
					// circular chain ends only when the user answers No.
					executeInclude(mvInclude);
				}
			}

			
		} catch (NavException ne) {
			ne.printStackTrace();
		}
		
		return;

	}

	private File getODMFileFromFileChooser(String title) {
		
		JFileChooser filechooser = new JFileChooser(currentDirectory);

		FileFilter filefilter = new ExtensionFilter(
				"CDISC ODM files", new String[] { ".xml", ".XML" });
		filechooser.addChoosableFileFilter(filefilter);

		int status = filechooser.showOpenDialog(new MyJFrame(title));
		File f = null;
		
		if (status == JFileChooser.APPROVE_OPTION) {

			f = filechooser.getSelectedFile();
			
			// The chosen file is stored, not its folder. JFileChooser opens in the parent of a
			// non-directory, so the next dialog starts in the same folder.
			currentDirectory = f.getAbsoluteFile();

		} else {
			return null;
		}

		return f;
	}
	
	private boolean executeIncludeFromDialog(String metaDataVersionOID, String metaDataVersionOIDInclude, String studyOIDInclude) {
		
		//Data for message
		//Selected MetaDataVersion
		//Include for MetaDataVersion with OID: 
		//Include for Study with OID:
		//Do you want to execute this 'Include'?
		
		String message = "<html>The selected MetaDataVersion <font color=\"green\">" + metaDataVersionOID + "</font><br/>has an Include" +
		                 " for MetaDataVersion with OID <font color=\"blue\">" + metaDataVersionOIDInclude + "</font><br/>" +
		                 "and Study with OID <font color=\"blue\">" + studyOIDInclude + "</font><br/><br/>" +
		                 "Do you want to execute this 'Include'?";	
		
		int option = JOptionPane.showConfirmDialog(new MyJFrame(), message, "", JOptionPane.YES_NO_OPTION);
		
		// Any answer other than Yes, including closing the dialog, counts as No.
		if (option == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
		
	}
	
	private MetaDataVersionStudy getMetaDataVersionFromFile(File f, String metaDataVersionOID, String studyOID) {

		VTDGen vgFile = new VTDGen();

		byte[] bytes = getByteArrayFromXMLFile(f);

		vgFile.setDoc(bytes);

		try {
			vgFile.parse(true);
		} catch (EOFException eof) {
			eof.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		}

		VTDNav vnFile = vgFile.getNav();
		AutoPilot apFile = new AutoPilot();
		apFile.bind(vnFile);

		// XPath expression to locate the requested MetaDataVersion
		String xpathExpression = "/*[name()='ODM']/*[name()='Study' and @OID='" + studyOID + "']"
				+ "/*[name()='MetaDataVersion' and @OID='" + metaDataVersionOID + "']";

		int count = 0;

		try {
			apFile.selectXPath(xpathExpression);

			while (apFile.evalXPath() != -1) {

				count++;

				String oid = getAttributeValueVTD(vnFile, "OID");
				String name = getAttributeValueVTD(vnFile, "Name");

				System.out.println("found MetaDataVersion OID = " + oid);
				System.out.println("found MetaDataVersion Name = " + name);

				vnFile.toElement(VTDNav.FC); // get to first child element

				String firstElement = vnFile.toString(vnFile.getCurrentIndex());

				System.out.println("firstElement = " + firstElement);

				String metaDataVersionOIDInclude = null;
				String studyOIDInclude = null;

				if (firstElement.equals("Include")) {
					studyOIDInclude = getAttributeValueVTD(vnFile, "StudyOID");
					metaDataVersionOIDInclude = getAttributeValueVTD(vnFile, "MetaDataVersionOID");

				}

				MetaDataVersionStudy mdvs = new MetaDataVersionStudy(metaDataVersionOID, name, studyOID, f);

				if (firstElement.equals("Include")) {
					mdvs.setHasInclude(true);
					mdvs.setStudyOIDInclude(studyOIDInclude);
					mdvs.setMetaDataVersionOIDInclude(metaDataVersionOIDInclude);

				} else {
					mdvs.setHasInclude(false);
				}

				// add MetaDataVersion to vector
				metaDataVersionStudyVector.add(mdvs);

				System.out.println("metaDataVersionStudyVector size = " + metaDataVersionStudyVector.size());
				
				// now check the include
				// see if this MetaDataVersion has an Include
				if (mdvs.isHasInclude()) {

					boolean doExecuteInclude = executeIncludeFromDialog(mdvs.getMetaDataVersionOID(),
							mdvs.getMetaDataVersionOIDInclude(), mdvs.getStudyOIDInclude());

					if (doExecuteInclude) {

						// recursive call to getMetaDataVersionFromFile
						MetaDataVersionStudy mdvsPrev = getMetaDataVersionFromFile(f,
								mdvs.getMetaDataVersionOIDInclude(), mdvs.getStudyOIDInclude());

						// We run another loop here for not "MDV NOT FOUND" cases
						while (mdvsPrev == null) {
							
							File newFile;

							runMetaDataVersionNotFoundMessage(mdvs.getMetaDataVersionOIDInclude(), mdvs.getStudyOIDInclude());

							// prompt user for file for the MetaDataVersion to include

							String message = "Select file with MetaDataVersion with OID " + mdvs.getMetaDataVersionOIDInclude()
									+ " and Study OID " + mdvs.getStudyOIDInclude();

							newFile = getODMFileFromFileChooser(message);
							if (newFile == null) {
								break;
							}

							mdvsPrev = getMetaDataVersionFromFile(newFile, mdvs.getMetaDataVersionOIDInclude(),
									mdvs.getStudyOIDInclude());
						}

					}
				}

				// Returns at the first match, so only one matching MetaDataVersion per file is
				// used.
				return mdvs;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// No match: prompt for another file and search that file recursively for the same OIDs.
		if (count == 0) {

			runMetaDataVersionNotFoundMessage(metaDataVersionOID, studyOID);

			// prompt user for file for the MetaDataVersion to include
			File newFile;

			String message = "Select file with MetaDataVersion with OID " + metaDataVersionOID + " and Study OID " + studyOID;

			newFile = getODMFileFromFileChooser(message);
			if (newFile == null) {
				return null;
			}

			// The search continues in the newly chosen file with the same OIDs.
			return getMetaDataVersionFromFile(newFile, metaDataVersionOID, studyOID);
		}

		return null;

	}
	
	private void runMetaDataVersionNotFoundMessage(String metaDataVersionOID, String studyOID) {
		String message = "<html>MetaDataVersion with OID = <font color=\"blue\">" + metaDataVersionOID
				+ "</font>" + "<br/> and Study OID = <font color=\"blue\">" + studyOID
				+ "</font>" + "<br/> was not found in the current file" + "<br/><br/>You will be prompted for a new file</html>";

		JOptionPane.showMessageDialog(new MyJFrame(), message);
	}
	
	

	public static void main(String[] args) {
		ODMLoaderInclude loader = new ODMLoaderInclude();
		loader.load();
	}
	
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
	
	public File getCurrentDirectory() {
		return currentDirectory;
	}
	
	private void copyfile(String srFile, String dtFile){
		  try{
		  File f1 = new File(srFile);
		  File f2 = new File(dtFile);
		  InputStream in = new FileInputStream(f1);

		  //For Overwrite the file.
		  OutputStream out = new FileOutputStream(f2);

		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		   out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  System.out.println("File copied.");
		  }
		  catch(FileNotFoundException ex){
		   System.out.println(ex.getMessage() + " in the specified directory.");
		   // A missing source file or a target that can't be created ends the whole program.
		   System.exit(0);
		  }
		  catch(IOException e){
		   System.out.println(e.getMessage());  
		  }
		}
	
	public void setOdmFile(File odmFile) {
		this.odmFile = odmFile;
	}

}
