/*
 * Parses one XML file with VTD-XML and answers XPath queries against it, returning the matches
 * wrapped in a new DOM document whose root element is Results. generateVTDNavigator reads the
 * file, keeps the exact bytes it indexes, builds the navigator and autopilot, and records the
 * prefixed namespace declarations of the root ODM element. createResultDoc uses that shared state
 * and the query fields set just before by query. It joins the matched attributes or element
 * fragments into one string, adds the Results attributes, and parses the string with a
 * DocumentBuilder. When additional info is asked for, getAdditionalInfo walks from each matched
 * ItemGroupData up to its ancestors and splices their keys, audit records, signatures and
 * annotations into the fragment. setCyneTixObjects must be called before any query.
 */
package CyneTix;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathMatcher_VTD {

    private File 			inputFile 				= null;
    /**
     * Compared with != (reference identity), so passing the same File object again skips
     * reparsing, while a new File object for the same path triggers a full reparse.
     */
    private File 			previousInputFile 		= null;
    /**
     * createResultDoc declares a local variable of the same name, so its assignments there do not
     * reach this field.
     */
    private Document		resultdoc				= null;
    private String			xpathExpression			= null;
    private boolean			additionalinfo			= false;
    /**
     * Reset to false at the start of every createResultDoc and set to true when an
     * OutOfMemoryError is caught; callers read it through isOutOfMemory after a query.
     */
    private boolean			outOfMemory				= false;
    /**
     * When true, each XPath hit is read as an attribute name token, with its value in the token at
     * the next index, instead of as an element.
     */
    boolean					isAttribute				= false;
    /**
     * Becomes the Type attribute of Results; the three-argument query sets it to null so the
     * attribute is left off.
     */
    private String			type					= "";

    private CyneTixObjects ovo;

    /**
     * One VTDGen is reused for every file; setDoc and parse replace its content each time.
     */
    private VTDGen 			vg 						= null;
   
    private VTDNav     		vn                      = null;
    private AutoPilot  		ap                      = null;
    /**
     * The exact bytes handed to vg; fragment offsets from getElementFragment index into this
     * array, so it must always belong to the same parse as vn.
     */
    private byte[]			docAsByteArray			= null;

    /**
     * Created with default settings, so the builder that parses the result string is not
     * namespace-aware unless configured elsewhere.
     */
    private DocumentBuilderFactory factory 	 = DocumentBuilderFactory.newInstance();
    private DocumentBuilder 		docBuilder;
    
    // Hashtable to store namespaces for later use when building the resultdoc
    // key is the prefix, value is the namespace uri
    private Hashtable<String, String> namespaces;

    /**
     * Builds no navigator; a query must first supply a file before there is a document to evaluate
     * against.
     */
    public XPathMatcher_VTD()
    {
        try {
            docBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            System.out.println("ERROR: could not generate a DocumentBuilderFactory in class XPathMatcher_VTD");
        }
        vg = new VTDGen();
    }

    public XPathMatcher_VTD(File inputFile)
    {
        try {
            docBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            System.out.println("ERROR: could not generate a DocumentBuilderFactory in class XPathMatcher_VTD");
        }
        vg = new VTDGen();
        this.inputFile = inputFile;
        // With a null file, no navigator is built and previousInputFile stays null, so the first
        // query that passes a file will parse it.
        if (inputFile==null) return;
        generateVTDNavigator(inputFile);
        // Recorded only after the parse, because generateVTDNavigator's own guard compares against
        // the old value and would skip the parse otherwise.
        this.previousInputFile = inputFile;
    }

    private void generateVTDNavigator(File inputFile)
    {
        if (inputFile != previousInputFile) {
            try {
                // The file is decoded as UTF-8 text and re-encoded, so line endings in
                // docAsByteArray follow line.separator and offsets refer to these bytes, not to
                // the bytes on disk.
                docAsByteArray = getUTF8FileContent(inputFile);
                vg.setDoc(docAsByteArray);
                // true turns on namespace awareness, which the namespace:: axis below relies on.
                vg.parse(true);
                vn = vg.getNav();
                ap = new AutoPilot(vn);
                
                // A fresh table for each parsed file, so prefixes from an earlier file never reach
                // a later Results element.
                namespaces = new Hashtable<String, String>();
                int i = -1;
                try {
                	// name() compares the qualified name, so a root element written with a prefix,
                	// such as odm:ODM, does not match and no namespaces are collected.
                	ap.selectXPath("/*[name()='ODM']/namespace::*");
                	while ((i = ap.evalXPath()) != -1) {
                		int currentIndex = vn.getCurrentIndex();
                		System.out.println("namespace index = " + currentIndex);
                		// For a namespace node the current index is the declaration's name token
                		// and the next index is its URI; for example xmlns:xlink="u" gives
                		// attrName "xmlns:xlink" and attrValue "u".
                		String attrName = vn.toString(currentIndex);
                		String attrValue = vn.toString(currentIndex + 1);
                		System.out.println("ns1 = " + attrName + " - ns2 = " + attrValue);
                		// if the prefix name includes ":" then add the namespace to the list of namespaces
                		// so that they can be included in the resultdoc
                		if(attrName.contains(":")) {
                			// Only the text after the colon is kept as the prefix; a default xmlns
                			// declaration has no colon and is not stored.
                			String prefix = attrName.substring(attrName.indexOf(":") + 1);
                			String namespaceURI = attrValue;
                			namespaces.put(prefix, namespaceURI);
                		}
                	}
                } catch (XPathEvalException xee) {
 
                     System.out.println("XPathEvalException for XPath = " + "/*[name()='ODM']/namespace::*");
                } catch (NavException ne) {
 
                     System.out.println("NavException for XPath = " + "/*[name()='ODM']/namespace::*");
                } catch (XPathParseException xpe) {
 
                     System.out.println("XPathParseException for XPath = " + "/*[name()='ODM']/namespace::*");
                } catch (OutOfMemoryError m) {
 
                     System.out.println("OUT OF MEMORY ERROR IN XPATHMATCHER_VTD");
                     outOfMemory = true;
                     resultdoc = null;
                }
                catch (Exception e) {

                    System.out.println("Other exception when executing XPath expression = " + xpathExpression);
                    e.printStackTrace();
                }
            } catch (IOException ioe) {
            	
                System.out.println("ERROR: IOException for file: " + inputFile.getAbsolutePath());
                ap = null; // the navigator of the previous file does not fit this file's bytes
            }
            catch (ParseException pe) {
            	
                System.out.println("ERROR: ParseException for file: " + inputFile);
                ap = null;
            }
        }
    }

    /**
     * Reuses the navigator of the last parsed file; nothing is reparsed here.
     */
    public Document query(String xpathExpression, boolean additionalinfo, boolean isAttribute)
    {
        this.xpathExpression = xpathExpression;
        this.additionalinfo = additionalinfo;
        this.isAttribute	= isAttribute;
        this.type = null;
        return(createResultDoc());
    }
    
    /**
     * Reparses only when a different File object is given; a null file with a non-null expression
     * is evaluated against the previously loaded document.
     */
    public Document query(File inputfile, String xpathExpression, boolean additionalinfo, String type, boolean isAttribute)
    {
        this.inputFile   = inputfile;
        if (inputFile != null) {
        	if (inputFile != previousInputFile) {
	            generateVTDNavigator(inputFile);
	            this.previousInputFile = inputfile;
        	}
        }
        this.xpathExpression = xpathExpression;
        this.additionalinfo = additionalinfo;
        this.isAttribute	= isAttribute;
        this.type = type;
        // Both inputs null means there is nothing to run, so no result document is built.
        if (inputfile == null && xpathExpression == null) return null;
        else return(createResultDoc());
    }
    
    /**
     * read may return fewer bytes than asked for, so the loop repeats until the buffer is full or
     * the stream reports its end with -1; if the stream ends early, the remaining bytes stay zero.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        if (length > Integer.MAX_VALUE) {
       	        System.out.println("file is too large to generate a byte array");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Every line, including the last, gets line.separator appended; on a system using "\n", a file
     * holding "a\r\nb" becomes the four bytes "a\nb\n".
     */
    public static byte[] getUTF8FileContent(File file) throws IOException {
        StringBuffer content = new StringBuffer();
        String lineFeed = System.getProperty("line.separator");

        Reader r = new InputStreamReader(new FileInputStream(file),"UTF8");
        BufferedReader in = new BufferedReader(r);

        String line;
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
       	        System.out.println("file is too large to generate a byte array");
        }

        while ((line = in.readLine()) != null)
            content.append(line).append(lineFeed);
        in.close();
        return content.toString().getBytes("UTF-8");
    }
    
    /**
     * Writes s to f as UTF-8, replacing any existing content; both exception types are caught and
     * ignored.
     */
    private static void writeStringToFileUTF8(String s, File f) {
    	try {

    		Writer out = new BufferedWriter(new OutputStreamWriter(
    				new FileOutputStream(f), "UTF8"));

    		out.write(s);
    		out.close();
    	} catch (UnsupportedEncodingException e) {
    	} catch (IOException e) {
    	}
    }

    /**
     * Encodes the characters with the named charset and returns only the encoded bytes; b stays
     * null when the name is illegal.
     */
    public static byte[] encodeByCharset(char[] c, String cs) {
        Charset cso = null;
        byte[] b = null;

        try {
          cso = Charset.forName(cs);
          ByteBuffer bb = cso.encode(String.valueOf(c));
          // The buffer's backing array can be longer than the encoded data, so only the first
          // limit() bytes are copied.
          b = copyBytes(bb.array(), bb.limit());
        } catch (IllegalCharsetNameException e) {
           System.out.println(e.toString());
        }
        return b;
    }


    /**
     * Returns an array of exactly l bytes; for example a of length 8 with l = 5 gives its first
     * five bytes, and if a is shorter than l the tail stays zero.
     */
    public static byte[] copyBytes(byte[] a, int l) {
      byte[] b = new byte[l];
      for (int i = 0; i < Math.min(l, a.length); i++) {
        b[i] = a[i];
      }
      return b;
    }

    
	public void setCyneTixObjects(CyneTixObjects ovo)
	{
		this.ovo = ovo;
	}
	
	public boolean isOutOfMemory()
	{
		return outOfMemory;
	}
    
	/**
	 * Returns null when the expression matches nothing. If evaluation throws part way, the string
	 * lacks its closing tag, so parsing fails, the SAXException is swallowed and null is returned
	 * as well.
	 */
	private Document createResultDoc()
	{       
		Document resultdoc = null;
		Utilities utils = new Utilities(); // values put into the result string are escaped
		outOfMemory = false;

		// Both OIDs are read from the text of the XPath expression, not from the document.
		String studyOID = getStudyOID(xpathExpression);
		String metadataversionOID = getMetaDataVersionOID(xpathExpression);
		
		
		String resultString = "<Results";
		// Each prefix recorded from the ODM root is declared on Results, in Hashtable iteration
		// order, which need not match the original declaration order.
		if(namespaces != null) {
			Set<String> set = namespaces.keySet();
			Iterator<String> itr = set.iterator();
			while(itr.hasNext()) {
				String prefix=itr.next();
				String namespaceURI = namespaces.get(prefix);
				resultString = resultString + " xmlns:" + prefix + "=\"" + namespaceURI + "\"";
			}
		}
		if (studyOID != null) {
			resultString = resultString + " StudyOID=\"" + utils.escapeXML(studyOID) + "\"";
		}
		if (metadataversionOID != null) {
			resultString = resultString + " MetaDataVersionOID=\"" + utils.escapeXML(metadataversionOID) + "\"";
		}
		if (type != null) {
			resultString = resultString + " Type=\"" + type + "\"";
		}
		// ovo must be set through setCyneTixObjects before any query.
		resultString = resultString + " ODMVersion=\"" + ovo.getOdmVersion() + "\"";
		resultString = resultString + ">";
		
        int i = -1;
        try {
        	System.out.println("ap = " + ap);
        	System.out.println("executing XPathExpression = " + xpathExpression);
        	// selectXPath resets the autopilot, so each query starts a fresh evaluation from the
        	// navigator's current position.
        	ap.selectXPath(xpathExpression);
            boolean hasResults = false; 
            // evalXPath returns -1 once the node set is exhausted, and each call moves vn to the
            // next match.
            while((i = ap.evalXPath()) != -1) {
             	int currentIndex = vn.getCurrentIndex();
             	hasResults = true;
             	String s = null;
             	// This path only adds attributes whose name has no colon; namespace-style names
             	// are skipped.
             	if (isAttribute) {
             		String attrName = vn.toString(currentIndex);
                    String attrValue = vn.toString(currentIndex + 1);
                    // skip the namespaces, they have already been added to the resultString
             		if(!attrName.contains(":")) {
             			resultString = resultString + "<" + attrName +  ">" + utils.escapeXML(attrValue) + "</" + attrName +  ">";
             		}
             	}
             	else {
	             	// The element is taken out with vn.getElementFragment instead of vn.toString,
	             	// so that its length is not bound by the maximum token length of VTD-XML
	                long l = vn.getElementFragment();
	                s = null;
	                try {
	                    // The long packs the fragment's byte offset in its low 32 bits and its
	                    // length in its high 32 bits; for example offset 120 and length 45 give l
	                    // = (45 << 32) | 120.
	                    s = new String(docAsByteArray, (int)l, (int)(l>>32), "UTF-8");
	                } catch (java.io.UnsupportedEncodingException uee) {
	                    uee.printStackTrace(); // can't catch this encoding error as it only happens
	                                         // when UTF-8 is not supported (then there would be bigger problems!)
	                }
	             	
	             	// getAdditionalInfo moves vn up through the ancestors, and recoverNode puts
	             	// the cursor back on the match so that the next evalXPath continues from the
	             	// right place.
	             	if (additionalinfo) {
	                    s = getAdditionalInfo(s);
	                    vn.recoverNode(currentIndex);             		
	             	}
	                resultString = resultString + s;
             	}
            }
             // exit if no results were found
             if(!hasResults) return null;
             resultString = resultString + "</Results>";
             
        } catch (XPathEvalException xee) {
 
             System.out.println("XPathEvalException for XPath = " + xpathExpression);
        } catch (NavException ne) {
 
             System.out.println("NavException for XPath = " + xpathExpression);
        } catch (XPathParseException xpe) {
 
             System.out.println("XPathParseException for XPath = " + xpathExpression);
        } catch (OutOfMemoryError m) {
 
             // The partial result string is still passed to the parser below, which cannot
             // complete it, so the query yields null.
             System.out.println("OUT OF MEMORY ERROR IN XPATHMATCHER_VTD");
             outOfMemory = true;
             resultdoc = null;
        }
        catch (Exception e) {

            System.out.println("Other exception when executing XPath expression = " + xpathExpression);
            e.printStackTrace();
        }
        
        // Build the result doc by parsing the result string
        
        InputSource source = new InputSource(new StringReader(resultString));
        try {
			resultdoc =  docBuilder.parse(source);
		} catch (IOException e) {
		} catch (SAXException e) {
		} catch (OutOfMemoryError m) {
 
	         System.out.println("OUT OF MEMORY ERROR IN XPATHMATCHER_VTD");
	         outOfMemory = true;
	         resultdoc = null;
		}
        
        // The result, which may be null, is handed to DOMPrinter along with a file named
        // resultdoc.xml relative to the working directory, on every query.
        DOMPrinter pr = new DOMPrinter(resultdoc, new File("resultdoc.xml"));
    	pr.printDomDocument();
        return resultdoc;	
	}

	/**
	 * Expects vn to sit on the matched ItemGroupData and only acts on fragments that start with
	 * the unprefixed "<ItemGroupData"; other strings come back unchanged. It climbs to FormData,
	 * then to StudyEventData, then to SubjectData, reading the attributes and the AuditRecord,
	 * Signature and Annotation children at each level.
	 */
	private String getAdditionalInfo(String xmlString)
	{
		if(xmlString.startsWith("<ItemGroupData")) {
			// info needed for finding the correct FormData element
			String subjectKey = null;
			String subjectTransactionType = null;
			String studyEventOID = null;
			String studyEventRepeatKey = null;
			String studyEventTransactionType = null;
			String formOID = null;
			String formRepeatKey = null;
			String formTransactionType = null;
			
			// store name of sites and investigators
			String siteOID = null;
			String investigatorOID = null;
			
			// store for audit records, annotations, ... that come with these records
			String formDataAuditRecord = null;			
			String studyEventDataAuditRecord = null;
			String subjectDataAuditRecord = null;
			
			String formDataSignature = null;
			String studyEventDataSignature = null;
			String subjectDataSignature = null;

			String formDataAnnotations = null;
			String studyEventDataAnnotations = null;
			String subjectDataAnnotations = null;

			try {

	    		// Current element = ItemGroupData 
				
				// go up to Form Data		
				vn.toElement(VTDNav.P);
				int formOIDIndex = vn.getAttrVal("FormOID"); 
				if(formOIDIndex > -1) {
					formOID =vn.toString(formOIDIndex);
				}			
				int formRepeatKeyIndex  = vn.getAttrVal("FormRepeatKey"); 
				if(formRepeatKeyIndex > -1) {
					formRepeatKey = vn.toString(formRepeatKeyIndex);
				}		
				int formTransactionTypeIndex  = vn.getAttrVal("TransactionType"); 
				if(formTransactionTypeIndex > -1) {
					formTransactionType = vn.toString(formTransactionTypeIndex);
				}
				// AuditRecord
				if (vn.toElement(VTDNav.FC,"AuditRecord")) {
					formDataAuditRecord = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Signature
				if (vn.toElement(VTDNav.FC,"Signature")) {
					formDataSignature = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Annotation
				if (vn.toElement(VTDNav.FC,"Annotation")) {
	        		System.out.println("Catching Annotation on FormData level");
					formDataAnnotations = getVTDElementFragment(vn);
	        		// catch multiple annotations at the FormData level
	        		while(vn.toElement(VTDNav.NS,"Annotation")) {
		        		System.out.println("Catching another Annotation on FormData level");
	        			formDataAnnotations += getVTDElementFragment(vn);
	        		}	
					vn.toElement(VTDNav.P);
				}
				
				
				// go up to Study Event Data
				vn.toElement(VTDNav.P);
				int studyEventOIDIndex  = vn.getAttrVal("StudyEventOID"); 
				if(studyEventOIDIndex > -1) {
					studyEventOID = vn.toString(studyEventOIDIndex);
				}					
				int studyEventRepeatKeyIndex  = vn.getAttrVal("StudyEventRepeatKey"); 
				if(studyEventRepeatKeyIndex > -1) {
					studyEventRepeatKey = vn.toString(studyEventRepeatKeyIndex);
				}			
				int studyEventTransactionTypeIndex  = vn.getAttrVal("TransactionType"); 
				if(studyEventTransactionTypeIndex > -1) {
					studyEventTransactionType = vn.toString(studyEventTransactionTypeIndex);
				}
				// AuditRecord
				if (vn.toElement(VTDNav.FC,"AuditRecord")) {
					studyEventDataAuditRecord = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Signature
				if (vn.toElement(VTDNav.FC,"Signature")) {
					studyEventDataSignature = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Annotation
				if (vn.toElement(VTDNav.FC,"Annotation")) {
					System.out.println("Catching Annotation on StudyEventData level");
					studyEventDataAnnotations = getVTDElementFragment(vn);
					while(vn.toElement(VTDNav.NS,"Annotation")) {
		        		System.out.println("Catching another Annotation on StudyEventData level");
						studyEventDataAnnotations += getVTDElementFragment(vn);
					}
					vn.toElement(VTDNav.P);				
				}
				
				// SiteRef and InvestigatorRef are preceding siblings of the Study Event Data
				while (vn.toElement(VTDNav.PS)) {
					String elementName = vn.toString(vn.getCurrentIndex());
					if (elementName.equals("SiteRef")) {
						int locationOIDIndex  = vn.getAttrVal("LocationOID"); 
						if(locationOIDIndex > -1) {
							siteOID = vn.toString(locationOIDIndex);
						} 					
					} else if (elementName.equals("InvestigatorRef")) {
						int investigatorOIDIndex  = vn.getAttrVal("UserOID"); 
						if(investigatorOIDIndex > -1) {
							investigatorOID = vn.toString(investigatorOIDIndex);
						} 
					}
				}
				
				// go up to Subject Data
				vn.toElement(VTDNav.P);
				int subjectKeyIndex  = vn.getAttrVal("SubjectKey"); 
				if(subjectKeyIndex > -1) {
					subjectKey = vn.toString(subjectKeyIndex);
				}	
				int subjectTransactionTypeIndex  = vn.getAttrVal("TransactionType"); 
				if(subjectTransactionTypeIndex > -1) {
					subjectTransactionType = vn.toString(subjectTransactionTypeIndex);
				}	
				// AuditRecord
				if (vn.toElement(VTDNav.FC,"AuditRecord")) {
					System.out.println("Catching AuditRecord on SubjectData level");
					subjectDataAuditRecord = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Signature
				if (vn.toElement(VTDNav.FC,"Signature")) {				
					System.out.println("Catching Signature on SubjectData level");
					subjectDataSignature = getVTDElementFragment(vn);
					vn.toElement(VTDNav.P);
				}
				// Annotation
				if (vn.toElement(VTDNav.FC,"Annotation")) {
					System.out.println("Catching Annotation on SubjectData level");
					subjectDataAnnotations = getVTDElementFragment(vn);
					while(vn.toElement(VTDNav.NS,"Annotation")) {
						subjectDataAnnotations += getVTDElementFragment(vn);
					}
					vn.toElement(VTDNav.P);				
				}
			} catch (NavException ne) {
	     		System.out.println("NavException when looking for parent");
			}
			// The block is spliced in before the first closing ItemGroupData tag; a self-closed
			// ItemGroupData has none, so nothing is added.
			int endElementIndex = xmlString.indexOf("</ItemGroupData");
			// Only the eight key and transaction values can trigger the block; a found site,
			// investigator, audit record, signature or annotation alone does not.
			if ((endElementIndex > -1) && 
					((formOID != null) || 
							(formRepeatKey != null) || 
							(formTransactionType != null) || 
							(studyEventOID != null) || 
							(studyEventRepeatKey != null) || 
							(studyEventTransactionType != null) || 
							(subjectKey != null) || 
							(subjectTransactionType != null))) {
				// Children are always emitted in this fixed order, whatever their order in the
				// source document.
				String additionalInfoString = "<AdditionalInfo>";
				if (subjectKey != null) {
					additionalInfoString += "<SubjectKey>" + subjectKey + "</SubjectKey>";
				}
				if (subjectTransactionType != null) {
					additionalInfoString += "<SubjectTransactionType>" + subjectTransactionType + "</SubjectTransactionType>";
				}
				if (studyEventOID != null) {
					additionalInfoString += "<StudyEventOID>" + studyEventOID + "</StudyEventOID>";
				}
				if (studyEventRepeatKey != null) {
					additionalInfoString += "<StudyEventRepeatKey>" + studyEventRepeatKey + "</StudyEventRepeatKey>";
				}
				if (studyEventTransactionType != null) {
					additionalInfoString += "<StudyEventTransactionType>" + studyEventTransactionType + "</StudyEventTransactionType>";
				}
				if (formOID != null) {
					additionalInfoString += "<FormOID>" + formOID + "</FormOID>";
				}
				if (formRepeatKey != null) {
					additionalInfoString += "<FormRepeatKey>" + formRepeatKey + "</FormRepeatKey>";
				}
				if (formTransactionType != null) {
					additionalInfoString += "<FormTransactionType>" + formTransactionType + "</FormTransactionType>";
				}
				if (investigatorOID != null) {
					additionalInfoString += "<InvestigatorOID>" + investigatorOID + "</InvestigatorOID>";
				}
				if (siteOID != null) {
					additionalInfoString += "<SiteOID>" + siteOID + "</SiteOID>";
				}
				// These values are raw slices of docAsByteArray, so they carry their own element
				// markup and are nested as XML rather than as text.
				if(formDataAuditRecord != null) {
					additionalInfoString += "<FormDataAuditRecord>"+formDataAuditRecord+ "</FormDataAuditRecord>";
				}
				if(formDataSignature != null) {
					additionalInfoString += "<FormDataSignature>"+formDataSignature+ "</FormDataSignature>";
				}
				if(formDataAnnotations != null) {
					additionalInfoString += "<FormDataAnnotations>"+formDataAnnotations+ "</FormDataAnnotations>";
				}
				if(studyEventDataAuditRecord != null) {
					additionalInfoString += "<StudyEventDataAuditRecord>"+studyEventDataAuditRecord+ "</StudyEventDataAuditRecord>";
				}
				if(studyEventDataSignature != null) {
					additionalInfoString += "<StudyEventDataSignature>"+studyEventDataSignature+ "</StudyEventDataSignature>";
				}
				if(studyEventDataAnnotations != null) {
					additionalInfoString += "<StudyEventDataAnnotations>"+studyEventDataAnnotations+ "</StudyEventDataAnnotations>";
				}
				if(subjectDataAuditRecord != null) {
					additionalInfoString += "<SubjectDataAuditRecord>"+subjectDataAuditRecord+ "</SubjectDataAuditRecord>";
				}
				if(subjectDataSignature != null) {
					additionalInfoString += "<SubjectDataSignature>"+subjectDataSignature+ "</SubjectDataSignature>";
				}
				if(subjectDataAnnotations != null) {
					additionalInfoString += "<SubjectDataAnnotations>"+subjectDataAnnotations+ "</SubjectDataAnnotations>";
				}
				
				
				additionalInfoString += "</AdditionalInfo>";
				// For example "<ItemGroupData a='1'><x/></ItemGroupData>" becomes the opening tag
				// and <x/>, then AdditionalInfo, then the closing tag.
				String s1 =  xmlString.substring(0, endElementIndex);
				String s2 = xmlString.substring(endElementIndex);
				xmlString = s1 + additionalInfoString + s2;
			}
		}
		return xmlString;
	}

	/**
	 * Returns the current element's fragment without moving the cursor, or null if the navigator
	 * throws.
	 */
	private String getVTDElementFragment(VTDNav vn)
	{
    	try {
			long l = vn.getElementFragment();
			String s = null;
	        try {
	            s = new String(docAsByteArray, (int)l, (int)(l>>32), "UTF-8");	        	
	        } catch (UnsupportedEncodingException uee) {
	            uee.printStackTrace(); // can't catch this encoding error as it only happens
	                                 // when UTF-8 is not supported (then there would be bigger problems!)
	        }
	        return s;
    	} catch (NavException ne) {
    		System.out.println("VTDNav Exception in XPathMatcher_VTD.getVTDElementFragment");
    		return null;
    	}
    	
	}
    	
	  
	private String getStudyOID(String xpathexpression)
	{
		String studyOID = null;
		// StudyOID occurs in different parts of the xpath expression and has different possible syntax
		// check for the different possible xpath formats and extract the StudyOID value
		Utilities utils = new Utilities();
		if (utils.contains(xpathexpression,"[name()='Study'][@OID=")) {
			String teststring = "[name()='Study'][@OID='";
			int first = xpathexpression.indexOf(teststring);
			int last = first + teststring.length();
			String s = xpathexpression.substring(last);
			String[] ss = s.split("']");
			studyOID = ss[0];
			return studyOID;
		} else {
			String[] teststringarray = {"[name()='AdminData'][@StudyOID='", "[name()='ReferenceData'][@StudyOID='", "[name()='ClinicalData'][@StudyOID='", "[name()='Association'][@StudyOID='"};
			for (int i=0; i<teststringarray.length; i++) {
				String teststring = teststringarray[i];
				if (utils.contains(xpathexpression, teststring)) {
					int first = xpathexpression.indexOf(teststring);
					int last = first + teststring.length();
					String s = xpathexpression.substring(last);
					String[] ss = s.split("']");
					studyOID = ss[0];
					return studyOID;
				}
			}
		}
		return studyOID;
	}
	
	private String getMetaDataVersionOID(String xpathexpression)
	{
		String metadataversionOID = null;
		// MetaDataVersionOID occurs in different parts of the xpath expression and has different possible syntax
		// check for the different possible xpath formats and extract the MetaDataVersionOID value
		Utilities utils = new Utilities();
		if (utils.contains(xpathexpression,"[name()='MetaDataVersion'][@OID=")) {
			String teststring = "[name()='MetaDataVersion'][@OID='";
			int first = xpathexpression.indexOf(teststring);
			int last = first + teststring.length();
			// trim removes whitespace at both ends of the remainder before splitting; text inside
			// the quotes is kept as written.
			String s = xpathexpression.substring(last).trim();
			String[] ss = s.split("']");
			metadataversionOID = ss[0];
			return metadataversionOID;
		} else {
			// in ReferenceData, ClinicalData and Association, the MetaDataVersionOID is given in a [@MetaDataVersionOID=...] predicate
			String[] teststringarray = {"[name()='ReferenceData']", "[name()='ClinicalData']", "[name()='Association']"};
			for (int i=0; i<teststringarray.length; i++) {
				String teststring = teststringarray[i];
				String teststring2 = "[@MetaDataVersionOID";
				String teststringquote = "'";
				String teststringequals = "=";
				if (utils.contains(xpathexpression, teststring)) {
					int first = xpathexpression.indexOf(teststring2);
					if (first < 0) {
						return null; // no MetaDataVersionOID predicate: the attribute is left off
					}
					int last = first + teststring2.length();
					String s = xpathexpression.substring(last);
					first = s.indexOf(teststringequals);
					last = first + teststringequals.length();
					s = s.substring(last);
					first = s.indexOf(teststringquote);
					last = first + teststringquote.length();
					s = s.substring(last);
					String[] ss = s.split("'");
					metadataversionOID = ss[0];
					return metadataversionOID;
				}
			}
		}
		return metadataversionOID;
	}
	
	/**
	 * Runs an identity transform of doc, writing to file, or to standard output when file is null;
	 * any failure is reported with one console line and not rethrown.
	 */
	private void printDomDocument(Document doc, File file)
	{
		if(file != null) System.out.println("Now trying to print result document to file :" + file.toString());
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result;
			if(file != null) {
				result = new StreamResult(file);
			} 
			else {
				result = new StreamResult(System.out);
				
			}
			transformer.transform(source, result);
			System.out.println("finished printing result document to file : " + (file != null ? file.toString() : "System.out"));
		} catch (Exception e) {
			System.out.println("ERROR : Could not write to output file " + (file != null ? file.getAbsolutePath() : "System.out"));
		}
	}

}
