/*
 * Reads clinical-data XML with SAX and flattens every AuditRecord it meets into one list of
 * records, then writes that list to a new AuditRecords.xml when the document ends. startElement
 * keeps the open context (study, subject, investigator, site, study event, form, item group, item)
 * in fields, along with three stacks: the open element names, one transaction type per open data
 * level, and the AuditRecords attached above ItemData. characters appends text to the value field
 * chosen by the element open at that moment. endElement stamps each finished AuditRecord with that
 * context, keeps records from levels above ItemData so each plain ItemData that ends later copies
 * them, drops them when their level closes, and completes records made from typed ItemData
 * elements using AuditRecords looked up by ID. endDocument turns the list into a DOM and
 * serialises it; because all state sits in one handler instance, an instance serves a single
 * parse.
 */
package CyneTix;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXParserAuditRecordHandler extends DefaultHandler{
	private Options options;

	/**
	 * Name of the element whose start tag came last; endElement sets it to "", so text that
	 * follows a child's closing tag inside a parent is not routed by the parent's name.
	 */
	private String currentElement = null;
	private String previousElement = null;
	
	/**
	 * One entry per open element. In startElement the new element is already on top, so its parent
	 * is at size-2; in endElement it is popped first, so the parent is at size-1.
	 */
	private Stack<String> elementStack = new Stack<String>();
	/**
	 * One entry per open SubjectData or ReferenceData, StudyEventData, FormData, ItemGroupData and
	 * ItemData (plain or typed); the top entry is the default transaction type for the next level
	 * down.
	 */
	private Stack<String> transactionTypeLevelStack = new Stack<String>();
	
	/**
	 * AuditRecords whose parent was neither ItemData nor AuditRecords, in document order; each
	 * plain ItemData that ends while they are here gets a copy of every one.
	 */
	private Stack<AuditRecord> auditRecordStack = new Stack<AuditRecord>();
	
	private String currentSubjectKey = null;
	private String currentStudyOID = null;
	private String currentMetaDataVersionOID = null;
	private String currentInvestigatorOID = null;
	private String currentSiteOID = null;
	
	/**
	 * Transaction type of the innermost data level opened most recently; it is copied onto every
	 * record built.
	 */
	private String currentTransactionType = null;
	
	private String currentStudyEventOID = null;
	private String currentStudyEventRepeatKey = null;
	
	private String currentFormOID = null;
	private String currentFormRepeatKey = null;
	
	private String currentItemGroupOID = null;
	private String currentItemGroupRepeatKey = null;
	
	private String currentItemOID = null;
	/**
	 * For plain ItemData this comes from the Value or IsNull attribute; for typed ItemData it is
	 * the element's text, built up in characters.
	 */
	private String currentItemValue = null;
	
	private String currentAuditRecordUserOID = null;
	private String currentAuditRecordLocationOID = null;
	private String currentAuditRecordEditPoint = null;
	private String currentAuditRecordUsedImputationMethod = null;
	private String currentAuditRecordDateTimeStamp = null;
	private String currentAuditRecordReasonForChange = null;
	private String currentAuditRecordSourceID = null;
	/**
	 * Serves two elements: the ID attribute of an AuditRecord, and the AuditRecordID attribute of
	 * a typed ItemData, which links that item to an AuditRecord listed later.
	 */
	private String currentAuditRecordID = null;
	
	/**
	 * Output list, in the order records are completed; endDocument writes it in this order and
	 * getNumAuditRecordsTotal reports its size.
	 */
	private Vector<AuditRecord> auditRecordVector = new Vector<AuditRecord>();
	
	/**
	 * Counts of AuditRecord elements started directly under each open level, raised in
	 * startElement and used in endElement to pop that many entries off auditRecordStack. Example:
	 * one AuditRecord under SubjectData and two under StudyEventData make the stack hold 3 inside
	 * that event; closing the StudyEventData pops 2 and leaves 1.
	 */
	private int numAuditRecordsThisSubjectData = 0;
	private int numAuditRecordsThisStudyEventData = 0;
	private int numAuditRecordsThisFormData = 0;
	private int numAuditRecordsThisItemGroupData = 0;
	
	/**
	 * When true, each plain ItemData receives a copy of every record on auditRecordStack as it
	 * ends.
	 */
	private boolean inheritAuditRecords = true;
	/**
	 * When true, records created while isReferenceData is set are dropped instead of being added
	 * to auditRecordVector.
	 */
	private boolean excludeReferenceData = true;
	
	/**
	 * Set from the ReferenceData start tag to its end tag; checked each time a record is about to
	 * be added.
	 */
	private boolean isReferenceData = false;
	public SAXParserAuditRecordHandler(){
		this.options = Options.getInstance();
	}
	@Override
	public void startDocument() throws SAXException{
		System.out.println("starting parsing");
	}
	@Override
	public void endDocument() throws SAXException{
		System.out.println("finishing parsing");
		
		System.out.println("found "+auditRecordVector.size()+" AuditRecords");

        // Stays null if no DocumentBuilder can be made, in which case the method returns before
        // writing any file.
        Document doc = null;

        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            doc = docBuilder.newDocument();
        } catch (ParserConfigurationException pce) {
            System.out.println("ERROR: cannot build DOM in class SAXParserAuditRecordHandler");
            return;
        }

        // Every collected record becomes one AuditRecord child of this root; with an empty list
        // the file holds only an empty root.
        Element root = doc.createElement("AuditRecords");
        
        for(int i=0; i<auditRecordVector.size(); i++){
        	AuditRecord auditRecord = auditRecordVector.elementAt(i);
        	
        	// Only non-null fields are written. Context fields, EditPoint, UsedImputationMethod
        	// and ID go out as attributes, while UserOID, LocationOID, DateTimeStamp,
        	// ReasonForChange and SourceID become child elements, appended in that order.
        	Element auditRecordElement = doc.createElement("AuditRecord");
        	//SubjectKey, StudyOID, MetaDataVersionOID, InvestigatorOID, SiteOID
        	//TransactionType, StudyEventOID, StudyEventRepeatKey, FormOID, FormRepeatKey, ItemGroupRepeatKey, ItemOID
        	//ItemValue, elementLevel
        	//AuditRecordUserOID, AuditRecordLocationOID, AuditRecordDateTimeStamp, auditRecordReasonForChange, auditRecordSourceID
        	//AuditRecordEditPoint, AuditRecordImputationMethod, AuditRecordID
        	if (auditRecord.getSubjectKey() != null){
        		auditRecordElement.setAttribute("SubjectKey", auditRecord.getSubjectKey());
        	}
        	
        	if (auditRecord.getStudyOID() != null){
        		auditRecordElement.setAttribute("StudyOID", auditRecord.getStudyOID());
        	}
        	
        	if (auditRecord.getMetaDataVersionOID() != null){
        		auditRecordElement.setAttribute("MetaDataVersionOID", auditRecord.getMetaDataVersionOID());
        	}
        	
        	if (auditRecord.getInvestigatorOID() != null){
        		auditRecordElement.setAttribute("InvestigatorOID", auditRecord.getInvestigatorOID());
        	}
        	
        	if (auditRecord.getSiteOID() != null){
        		auditRecordElement.setAttribute("SiteOID", auditRecord.getSiteOID());
        	}
        	
        	if (auditRecord.getTransactionType() != null){
        		auditRecordElement.setAttribute("TransactionType", auditRecord.getTransactionType());
        	}
        	
        	if (auditRecord.getStudyEventOID() != null){
        		auditRecordElement.setAttribute("StudyEventOID", auditRecord.getStudyEventOID());
        	}
        	
        	if (auditRecord.getStudyEventRepeatKey() != null){
        		auditRecordElement.setAttribute("StudyEventRepeatKey", auditRecord.getStudyEventRepeatKey());
        	}
        	
        	if (auditRecord.getFormOID() != null){
        		auditRecordElement.setAttribute("FormOID", auditRecord.getFormOID());
        	}
        	
        	if (auditRecord.getFormRepeatKey() != null){
        		auditRecordElement.setAttribute("FormRepeatKey", auditRecord.getFormRepeatKey());
        	}
        	
        	if (auditRecord.getItemGroupOID() != null){
        		auditRecordElement.setAttribute("ItemGroupOID", auditRecord.getItemGroupOID());
        	}
        	
        	if (auditRecord.getItemGroupRepeatKey() != null){
        		auditRecordElement.setAttribute("ItemGroupRepeatKey", auditRecord.getItemGroupRepeatKey());
        	}
        	
        	if (auditRecord.getItemOID() != null){
        		auditRecordElement.setAttribute("ItemOID", auditRecord.getItemOID());
        	}
        	
        	if (auditRecord.getItemValue() != null){
        		// Trimmed because typed ItemData values are raw accumulated text that can carry
        		// the surrounding whitespace.
        		auditRecordElement.setAttribute("ItemValue", auditRecord.getItemValue().trim());
        	}
        	
        	if (auditRecord.getElementLevel() != null){
        		// Holds the name of the AuditRecord's parent element, the name of a typed ItemData
        		// element, or INHERITED for copies made at the end of a plain ItemData.
        		auditRecordElement.setAttribute("ElementLevel", auditRecord.getElementLevel());
        	}
        	
        	if (auditRecord.getAuditRecordUserOID() != null){
        		Element userOIDElement = doc.createElement("UserOID");
        		userOIDElement.setTextContent(auditRecord.getAuditRecordUserOID());
        		auditRecordElement.appendChild(userOIDElement);
        	}

        	if (auditRecord.getAuditRecordLocationOID() != null){
        		Element locationOIDElement = doc.createElement("LocationOID");
        		locationOIDElement.setTextContent(auditRecord.getAuditRecordLocationOID());
        		auditRecordElement.appendChild(locationOIDElement);
        	}
        	
        	if (auditRecord.getAuditRecordDateTimeStamp() != null){
        		Element dateTimeStampElement = doc.createElement("DateTimeStamp");
        		dateTimeStampElement.setTextContent(auditRecord.getAuditRecordDateTimeStamp());
        		auditRecordElement.appendChild(dateTimeStampElement);
        	}
        	
        	if (auditRecord.getAuditRecordReasonForChange() != null){
        		Element reasonForChangeElement = doc.createElement("ReasonForChange");
        		// ReasonForChange and SourceID text is gathered without trimming in characters, so
        		// it is trimmed here; DateTimeStamp is already trimmed while it is gathered.
        		reasonForChangeElement.setTextContent(auditRecord.getAuditRecordReasonForChange().trim());
        		auditRecordElement.appendChild(reasonForChangeElement);
        	}
        	if (auditRecord.getAuditRecordSourceID() != null){
        		Element sourceIDElement = doc.createElement("SourceID");
        		sourceIDElement.setTextContent(auditRecord.getAuditRecordSourceID().trim());
        		auditRecordElement.appendChild(sourceIDElement);
        	}
 
        	if (auditRecord.getAuditRecordEditPoint() != null){
        		auditRecordElement.setAttribute("EditPoint", auditRecord.getAuditRecordEditPoint());
        	}
        	if (auditRecord.getAuditRecordUsedImputationMethod() != null){
        		auditRecordElement.setAttribute("UsedImputationMethod", auditRecord.getAuditRecordUsedImputationMethod());
        	}
        	if (auditRecord.getAuditRecordID() != null){
        		auditRecordElement.setAttribute("ID", auditRecord.getAuditRecordID());
        	}
        	
        	
        	root.appendChild(auditRecordElement);
        }

        doc.appendChild(root);

        try {
            // Use a Transformer for output
            Source source = new DOMSource(doc);

            // Relative path, so the file lands in the process's working directory and replaces any
            // file already there.
            File file = new File("AuditRecords.xml");
            Result result = new StreamResult(file);

            // A Transformer made with no stylesheet copies the DOM unchanged into the file.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);

        } catch (TransformerConfigurationException e) {
            // Rethrown as SAXException so the failure comes out of SAXParser.parse to its caller;
            // main then prints the stack trace.
            throw new SAXException(e);
        } catch (TransformerException e) {
            throw new SAXException(e);
        }

        // Drops the reference to the finished DOM and asks the JVM to collect garbage.
        doc = null;
        System.gc();

	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		// previousElement gets the name of the element whose start tag came just before this one.
		this.previousElement = this.currentElement;
		this.currentElement = qName;
		
		this.elementStack.push(qName);
		
		// ReferenceData opens a fresh transaction context of "Insert" and empties the inherited
		// record stack, so nothing carries over from earlier subjects.
		if (qName.equals("ReferenceData")){
			this.currentTransactionType = "Insert";
			this.transactionTypeLevelStack.clear();
			this.transactionTypeLevelStack.push(this.currentTransactionType);
			this.isReferenceData = true;
			this.auditRecordStack.clear();
		}else{
			// ClinicalData resets the study-level OIDs and the transaction type but pushes no
			// level; the next SubjectData or ReferenceData starts the level stack.
			if (qName.equals("ClinicalData")){
				this.currentStudyOID = null;
				this.currentMetaDataVersionOID = null;
				
				for (int i=0; i<attributes.getLength(); i++){
					if (attributes.getQName(i).equals("StudyOID")){
						this.currentStudyOID = attributes.getValue(i);
					}
					if (attributes.getQName(i).equals("MetaDataVersionOID")){
						this.currentMetaDataVersionOID = attributes.getValue(i);
					}					
				}
				
				this.currentTransactionType = "Insert";
			}else{
				// A new subject starts from a clean slate. Investigator and site are cleared so
				// they come only from this subject's InvestigatorRef and SiteRef, and both stacks
				// are reset before this subject's own transaction type is pushed.
				if (qName.equals("SubjectData")){
					this.currentSubjectKey = null;
					this.currentTransactionType = "Insert";
					this.currentInvestigatorOID = null;
					this.currentSiteOID = null;
					
					for (int i=0; i<attributes.getLength(); i++){
						if (attributes.getQName(i).equals("SubjectKey")){
							this.currentSubjectKey = attributes.getValue(i);
						}
						if (attributes.getQName(i).equals("TransactionType")){
							this.currentTransactionType = attributes.getValue(i);
						}				
					}
					
					this.transactionTypeLevelStack.clear();
					this.transactionTypeLevelStack.push(this.currentTransactionType);
					this.auditRecordStack.clear();
				}else{
					if (qName.equals("StudyEventData")){
						this.currentStudyEventOID = null;
						this.currentStudyEventRepeatKey = null;
						// Inherits the enclosing level's type unless its own TransactionType
						// attribute overrides it. This needs a level already on the stack, because
						// Stack.peek throws EmptyStackException when it is empty. Example:
						// SubjectData "Update" with a StudyEventData that has no attribute gives
						// "Update"; a FormData inside marked "Remove" pushes "Remove", and when it
						// closes the top is "Update" again.
						this.currentTransactionType = this.transactionTypeLevelStack.peek();
						
						
						for (int i=0; i<attributes.getLength(); i++){
							if (attributes.getQName(i).equals("StudyEventOID")){
								this.currentStudyEventOID = attributes.getValue(i);
							}
							if (attributes.getQName(i).equals("StudyEventRepeatKey")){
								this.currentStudyEventRepeatKey = attributes.getValue(i);
							}
							if (attributes.getQName(i).equals("TransactionType")){
								this.currentTransactionType = attributes.getValue(i);
							}				
						}
						
						
						this.transactionTypeLevelStack.push(this.currentTransactionType);
					}else{
						if (qName.equals("FormData")){
							this.currentFormOID = null;
							this.currentFormRepeatKey = null;
							this.currentTransactionType = this.transactionTypeLevelStack.peek();
							
							
							for (int i=0; i<attributes.getLength(); i++){
								if (attributes.getQName(i).equals("FormOID")){
									this.currentFormOID = attributes.getValue(i);
								}
								if (attributes.getQName(i).equals("FormRepeatKey")){
									this.currentFormRepeatKey = attributes.getValue(i);
								}
								if (attributes.getQName(i).equals("TransactionType")){
									this.currentTransactionType = attributes.getValue(i);
								}				
							}
							
							this.transactionTypeLevelStack.push(this.currentTransactionType);
						}else{
							if (qName.equals("ItemGroupData")){
								this.currentItemGroupOID = null;
								this.currentItemGroupRepeatKey = null;
								this.currentTransactionType = this.transactionTypeLevelStack.peek();
								
								
								for (int i=0; i<attributes.getLength(); i++){
									if (attributes.getQName(i).equals("ItemGroupOID")){
										this.currentItemGroupOID = attributes.getValue(i);
									}
									if (attributes.getQName(i).equals("ItemGroupRepeatKey")){
										this.currentItemGroupRepeatKey = attributes.getValue(i);
									}
									if (attributes.getQName(i).equals("TransactionType")){
										this.currentTransactionType = attributes.getValue(i);
									}				
								}
								
								this.transactionTypeLevelStack.push(this.currentTransactionType);
							}else{
								if (qName.equals("ItemData")){
									this.currentItemOID = null;
									this.currentItemValue = null;
									this.currentTransactionType = this.transactionTypeLevelStack.peek();
										
									
									
									for (int i=0; i<attributes.getLength(); i++){
										if (attributes.getQName(i).equals("ItemOID")){
											this.currentItemOID = attributes.getValue(i);
										}
										if (attributes.getQName(i).equals("Value")){
											this.currentItemValue = attributes.getValue(i);
										}
										// Value and IsNull="Yes" both write the same field, so
										// whichever comes later in the attribute list wins.
										if (attributes.getQName(i).equals("IsNull") && attributes.getValue(i).equals("Yes")){
											this.currentItemValue = "NULL";
										}
										if (attributes.getQName(i).equals("TransactionType")){
											this.currentTransactionType = attributes.getValue(i);
										}				
									}
									
									// Pushed even if unchanged so that endElement can pop exactly
									// one entry for this ItemData.
									this.transactionTypeLevelStack.push(this.currentTransactionType);
								}else{
									
									//The ONLY thing different about the next few state tests is that the item data element can be prefixed with the itemType:,e.g., ItemDataDate,
									//or ItemDataString, RATHER than using an ItemOID to describe the item it is referring to
									if (qName.startsWith("ItemData")){
										// Only names longer than "ItemData" reach this branch,
										// since the exact name is handled above. The value starts
										// as "" so characters can append the element text to it.
										this.currentItemOID = null;
										this.currentAuditRecordID = null;
										this.currentItemValue = "";
										this.currentTransactionType = this.transactionTypeLevelStack.peek();
											
										
										
										for (int i=0; i<attributes.getLength(); i++){
											if (attributes.getQName(i).equals("ItemOID")){
												this.currentItemOID = attributes.getValue(i);
											}
											
											if (attributes.getQName(i).equals("IsNull") && attributes.getValue(i).equals("Yes")){
												this.currentItemValue = "NULL";
											}
											
											// A typed ItemData becomes a record in endElement only
											// if this attribute is present.
											if (attributes.getQName(i).equals("AuditRecordID")){
												this.currentAuditRecordID = attributes.getValue(i);
											}
											
											if (attributes.getQName(i).equals("TransactionType")){
												this.currentTransactionType = attributes.getValue(i);
											}				
										}
										
										this.transactionTypeLevelStack.push(this.currentTransactionType);
									}else{
										// InvestigatorRef and SiteRef are read at any depth; the
										// last one seen before a record is completed is the one
										// stamped on it.
										if (qName.equals("InvestigatorRef")){
											this.currentInvestigatorOID = null;
											
											for (int i=0; i<attributes.getLength(); i++){
												if (attributes.getQName(i).equals("UserOID")){
													this.currentInvestigatorOID = attributes.getValue(i);
												}				
											}
										
										}else{
											if (qName.equals("SiteRef")){
												this.currentSiteOID = null;
												
												for (int i=0; i<attributes.getLength(); i++){
													if (attributes.getQName(i).equals("LocationOID")){
														this.currentSiteOID = attributes.getValue(i);
													}				
												}
											
											}else{
												if (qName.equals("AuditRecord")){
													// Every audit field is cleared first so that values
													// from the previous AuditRecord do not carry into
													// this one when this one lacks them.
													this.currentAuditRecordEditPoint = null;
													this.currentAuditRecordUsedImputationMethod = null;
													this.currentAuditRecordUserOID = null;
													this.currentAuditRecordLocationOID = null;
													this.currentAuditRecordID = null;
													this.currentAuditRecordDateTimeStamp = null;
													this.currentAuditRecordReasonForChange = null;
													this.currentAuditRecordSourceID = null;
													
													for (int i=0; i<attributes.getLength(); i++){
														if (attributes.getQName(i).equals("EditPoint")){
															this.currentAuditRecordEditPoint = attributes.getValue(i);
														}
														
														if (attributes.getQName(i).equals("UsedImputationMethod")){
															this.currentAuditRecordUsedImputationMethod = attributes.getValue(i);
														}
														
														if (attributes.getQName(i).equals("ID")){
															this.currentAuditRecordID = attributes.getValue(i);
														}
														
													}
													
													// The new AuditRecord is on top of elementStack, so
													// size-2 is its parent; this needs an enclosing
													// element. Only the four data levels are counted
													// here, and an AuditRecord directly under ItemData
													// or AuditRecords raises no counter.
													String parentElement = this.elementStack.elementAt(this.elementStack.size()-2);
													System.out.println("Parent element of (start of) AuditRecord = "+parentElement);
													
													if (parentElement.equals("SubjectData")){
														this.numAuditRecordsThisSubjectData++;
													}else{
														if (parentElement.equals("StudyEventData")){
															this.numAuditRecordsThisStudyEventData++;
														}else{
															if (parentElement.equals("FormData")){
																this.numAuditRecordsThisFormData++;
															}else{
																if (parentElement.equals("ItemGroupData")){
																	this.numAuditRecordsThisItemGroupData++;
																}
															}
														}
													}
													
												}else{
													if (qName.equals("UserRef")){
														// UserRef and LocationRef feed the audit fields only
														// when their parent is AuditRecord; elsewhere they
														// are ignored.
														String parentElement = this.elementStack.elementAt(this.elementStack.size()-2);
														
														if (parentElement.equals("AuditRecord")){
															for (int i=0; i<attributes.getLength(); i++){
																if (attributes.getQName(i).equals("UserOID")){
																	this.currentAuditRecordUserOID = attributes.getValue(i);
																}
															}														
														}
													}else{
														if (qName.equals("LocationRef")){
															String parentElement = this.elementStack.elementAt(this.elementStack.size()-2);
															if (parentElement.equals("AuditRecord")){
																for (int i=0; i<attributes.getLength(); i++){
																	if (attributes.getQName(i).equals("LocationOID")){
																		this.currentAuditRecordLocationOID = attributes.getValue(i);
																	}
																}														
															}
														}else{
															if (qName.equals("DateTimeStamp")){
																// The start tag sets the field to "" whatever its
																// parent is; characters then adds text only when the
																// parent is AuditRecord.
																this.currentAuditRecordDateTimeStamp = "";
															}else{
																if (qName.equals("ReasonForChange")){
																	this.currentAuditRecordReasonForChange = "";
																}else{
																	if (qName.equals("SourceID")){
																		this.currentAuditRecordSourceID = "";
																	}	
																}																
															}
														}
													}				
												}
										
											}
										
										}
									}
									
								}
							}
						}
					}
				}
			}
		}
		
	}
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException{
		// Popped before anything else, so every parent lookup below uses size-1.
		this.elementStack.pop();
		// text after a closing tag belongs to no element of its own
		this.currentElement = "";
		
		// Closing a plain ItemData pops its transaction level and emits one inherited copy of each
		// stacked record, tagged with this item's OID and value.
		if (qName.equals("ItemData")){

			this.transactionTypeLevelStack.pop();
			
			if (this.inheritAuditRecords){
				System.out.println("adding "+this.auditRecordStack.size()+" INHERITED AuditRecords for ItemData with OID = "+this.currentItemOID+" - Value = "+this.currentItemValue);
				
				for (int i=0; i<this.auditRecordStack.size(); i++){
					AuditRecord rec = this.auditRecordStack.elementAt(i);
					
					System.out.println("Adding Inherited AuditRecord for ItemData with OID = "+this.currentItemOID);
										
					//NOTE - we want to **clone** any InheritedAuditRecords as they need to persist in the Stack
					AuditRecord newRec = (AuditRecord)rec.clone();
					newRec.setItemOID(this.currentItemOID);
					newRec.setItemValue(this.currentItemValue);
					newRec.setElementLevel("INHERITED");
					
					// Records are added outside ReferenceData, and also inside it when
					// excludeReferenceData is false.
					if (this.isReferenceData == false){
						auditRecordVector.addElement(newRec);
					}else{
						if (this.isReferenceData == true && this.excludeReferenceData == false){
							auditRecordVector.addElement(newRec);
						}
					}
				}
			}
	
	    	//need to reset current ItemOID or it may pollute values for next ItemData element
	    	this.currentItemValue = null;
	    	this.currentItemOID = null;
			
		}else{
			if (qName.equals("ItemGroupData")){

				this.transactionTypeLevelStack.pop();
				
				//need to remove X records from Stack as we are done with them now
				System.out.println("REMOVING "+this.numAuditRecordsThisItemGroupData+" ItemGroupData AuditRecords from Stack");
				
				// Pops only the records this level pushed. Nested levels have already removed
				// their own, so these are on top.
				for (int i=0; i<this.numAuditRecordsThisItemGroupData; i++){
					System.out.println("Removing AuditGroup from Stack at end of ItemGroup");
					
		            this.auditRecordStack.pop();
				}
				
				this.numAuditRecordsThisItemGroupData = 0;
				
            	//need to reset current ItemGroupOIDs or they may pollute values for next ItemGroup
            	this.currentItemGroupOID = null;
            	this.currentItemGroupRepeatKey = null;
			}else{
				if (qName.equals("FormData")){

					this.transactionTypeLevelStack.pop();
					
					//need to remove X records from Stack as we are done with them now
					
					for (int i=0; i<this.numAuditRecordsThisFormData; i++){
						System.out.println("Removing AuditGroup from Stack at end of FormData");
						
			            this.auditRecordStack.pop();
					}
					
					this.numAuditRecordsThisFormData = 0;

					//need to reset current FormOIDs or they may pollute values for next FormData
					this.currentFormOID = null;
					this.currentFormRepeatKey = null;
				}else{
					if (qName.equals("StudyEventData")){

						this.transactionTypeLevelStack.pop();
						
						//need to remove X records from Stack as we are done with them now
						
						for (int i=0; i<this.numAuditRecordsThisStudyEventData; i++){
							System.out.println("Removing AuditGroup from Stack at end of StudyEventData");
							
				            this.auditRecordStack.pop();
						}
						
						this.numAuditRecordsThisStudyEventData = 0;

						
						//need to reset current StudyEventOIDs or they may pollute values for next StudyEventData
						this.currentStudyEventOID = null;
						this.currentStudyEventRepeatKey = null;
					}else{
						if (qName.equals("SubjectData")){

							this.transactionTypeLevelStack.pop();
							
							//need to remove X records from Stack as we are done with them now
	
							for (int i=0; i<this.numAuditRecordsThisSubjectData; i++){
								System.out.println("Removing AuditGroup from Stack at end of SubjectData");
								this.auditRecordStack.pop();
							}
							
							this.numAuditRecordsThisSubjectData = 0;
							
							//need to reset current SubjectKey or it may pollute values for next subject 
							this.currentSubjectKey = null;
						}else{
							// Leaving ReferenceData empties the level stack and lets records be
							// added again under the default settings.
							if (qName.equals("ReferenceData")){
								this.transactionTypeLevelStack.clear();
								this.isReferenceData = false;
							}
						}
					}
				}
			}
		}
		
		// Typed ItemData matches none of the cases above, so its record and its transaction-level
		// pop are handled here instead.
		if (qName.startsWith("ItemData") && qName.equals("ItemData") == false){
			//NOW save as AuditRecord
			if (this.currentAuditRecordID != null){
				System.out.println("Typed ItemData with AuditRecordID = "+this.currentAuditRecordID);
				AuditRecord rec = new AuditRecord();
				rec.setAuditRecordID(this.currentAuditRecordID);
				// Level is the element name itself, for example ItemDataString.
				rec.setElementLevel(qName);
				
				rec.setSubjectKey(this.currentSubjectKey);
				rec.setStudyOID(this.currentStudyOID);
				rec.setMetaDataVersionOID(this.currentMetaDataVersionOID);
				rec.setInvestigatorOID(this.currentInvestigatorOID);
				rec.setSiteOID(this.currentSiteOID);
				rec.setTransactionType(this.currentTransactionType);
				
				rec.setStudyEventOID(this.currentStudyEventOID);
				rec.setStudyEventRepeatKey(this.currentStudyEventRepeatKey);
				
				rec.setFormOID(this.currentFormOID);
				rec.setFormRepeatKey(this.currentFormRepeatKey);
				
				rec.setItemGroupOID(this.currentItemGroupOID);
				rec.setItemGroupRepeatKey(this.currentItemGroupRepeatKey);
				
				rec.setItemOID(this.currentItemOID);
				rec.setItemValue(this.currentItemValue);
				
				if (this.isReferenceData == false){
					auditRecordVector.addElement(rec);
				}else{
					if (this.isReferenceData == true && this.excludeReferenceData == false){
						auditRecordVector.addElement(rec);
					}
				}
				
				
							

			}
			//SO whether or not we have an AuditRecordID available....
			//reset any audit-specific record elements that might hang around
			this.currentAuditRecordID = null;

			// Cleared so the next typed ItemData starts without this item's value.
			this.currentItemValue = null;
			
			this.transactionTypeLevelStack.pop();
			
		}
		
		if (qName.equals("AuditRecord")){
			// After the pop above, the top of elementStack is the AuditRecord's parent.
			String parentElement = this.elementStack.elementAt(this.elementStack.size()-1);
			
			// Under AuditRecords the details are copied onto every record already in
			// auditRecordVector with a matching ID, so only typed ItemData that ended earlier in
			// the document is completed. If two AuditRecords share an ID, the later one overwrites
			// the earlier.
			if (parentElement.equals("AuditRecords")){
				//we need to add the audit record details to all Typed ItemData AuditRecords with a matching ID
				System.out.println("current AuditRecordId = "+this.currentAuditRecordID);
				
				for (AuditRecord rec : this.auditRecordVector){
					
					// The null check skips records that never had an ID, which includes every
					// record built from an AuditRecord element.
					if (rec.getAuditRecordID() != null && rec.getAuditRecordID().equals(this.currentAuditRecordID)){
						rec.setAuditRecordUserOID(this.currentAuditRecordUserOID);
						rec.setAuditRecordLocationOID(this.currentAuditRecordLocationOID);
						rec.setAuditRecordEditPoint(this.currentAuditRecordEditPoint);
						rec.setAuditRecordUsedImputationMethod(this.currentAuditRecordUsedImputationMethod);
						rec.setAuditRecordDateTimeStamp(this.currentAuditRecordDateTimeStamp);
						rec.setAuditRecordReasonForChange(this.currentAuditRecordReasonForChange);
						rec.setAuditRecordSourceID(this.currentAuditRecordSourceID);
						
						
					}					
				}
			}else{
			
				System.out.println("AuditRecord level = "+parentElement);						
				
				//save this AuditRecord
				AuditRecord auditRecord = new AuditRecord();
				
				// Level is the parent's name, for example FormData, so the output shows where the
				// audit was attached.
				auditRecord.setElementLevel(parentElement);
				
				auditRecord.setStudyOID(this.currentStudyOID);
				auditRecord.setMetaDataVersionOID(this.currentMetaDataVersionOID);
				
				//SubjectKey, InvestigatorOID, SiteOID, StudyEventOID, FormOID, ItemGroupOID, ItemOID
				auditRecord.setSubjectKey(this.currentSubjectKey);
				
				auditRecord.setInvestigatorOID(this.currentInvestigatorOID);
				auditRecord.setSiteOID(this.currentSiteOID);
				auditRecord.setTransactionType(this.currentTransactionType);
				auditRecord.setStudyEventOID(this.currentStudyEventOID);
				auditRecord.setStudyEventRepeatKey(this.currentStudyEventRepeatKey);

				auditRecord.setFormOID(this.currentFormOID);
				auditRecord.setFormRepeatKey(this.currentFormRepeatKey);
				
				auditRecord.setItemGroupOID(this.currentItemGroupOID);
				auditRecord.setItemGroupRepeatKey(this.currentItemGroupRepeatKey);
				
				// Item fields are non-null only when the parent is an open ItemData, because the
				// end of a plain ItemData clears them.
				auditRecord.setItemOID(this.currentItemOID);
				auditRecord.setItemValue(this.currentItemValue);
				
				//audit record elements
				auditRecord.setAuditRecordUserOID(this.currentAuditRecordUserOID);
				auditRecord.setAuditRecordLocationOID(this.currentAuditRecordLocationOID);
				auditRecord.setAuditRecordEditPoint(this.currentAuditRecordEditPoint);
				auditRecord.setAuditRecordUsedImputationMethod(this.currentAuditRecordUsedImputationMethod);
				
				auditRecord.setAuditRecordDateTimeStamp(this.currentAuditRecordDateTimeStamp);
				auditRecord.setAuditRecordReasonForChange(this.currentAuditRecordReasonForChange);
				auditRecord.setAuditRecordSourceID(this.currentAuditRecordSourceID);
				

				
				if (this.isReferenceData == false){
					auditRecordVector.addElement(auditRecord);
				}else{
					if (this.isReferenceData == true && this.excludeReferenceData == false){
						auditRecordVector.addElement(auditRecord);
					}
				}			
								
				
				// Cleared so a later AuditRecord without its own DateTimeStamp does not reuse this
				// one.
				this.currentAuditRecordDateTimeStamp = null;

									
				// Records under ItemData are not pushed, so they apply only to that item; records
				// from higher levels are kept for the plain ItemData that end after them within
				// their level.
				if (parentElement.equals("ItemData") == false){
					//Then we need to save the audit in the stack for inheriting by subsequent elements
					System.out.println("Adding AuditRecord to Stack, parent = "+parentElement);
					
					this.auditRecordStack.push(auditRecord);
					
				}
				
				
				
			}

		}
		
		
	}
	@Override
	public void characters(char[] ch, int offset, int len) throws SAXException{
		// SAX may split one text node over several calls, so values are built up by appending.
		// Chunks are kept whole, so spaces next to an entity reference stay; the values are
		// trimmed when written, so indentation between elements adds nothing.
		String s = new String(ch, offset, len);
		
		// currentElement is the element open now; endElement clears it, so text after a closing
		// tag is not routed by that name.
		if (currentElement.startsWith("ItemData") && currentElement.equals("ItemData") == false){
    		// The start tag normally sets "", but null is still handled, for example after
    		// endElement has cleared the value.
    		if (this.currentItemValue == null){
    			this.currentItemValue = "";
    		}
			this.currentItemValue = this.currentItemValue+s;	
		}else{
			if (currentElement.equals("DateTimeStamp")){
				// The DateTimeStamp element is on top of elementStack, so size-2 is its parent;
				// time stamps under any other parent are not collected.
				String parentElement = this.elementStack.elementAt(this.elementStack.size()-2);
				
				if (parentElement.equals("AuditRecord")){
		    		if (this.currentAuditRecordDateTimeStamp == null){
		    			this.currentAuditRecordDateTimeStamp = "";
		    		}
		    		this.currentAuditRecordDateTimeStamp = this.currentAuditRecordDateTimeStamp+s;
		    		
		    		// Trimmed after each appended chunk, so whitespace at a chunk boundary is
		    		// removed too.
		    		this.currentAuditRecordDateTimeStamp = this.currentAuditRecordDateTimeStamp.trim();
		    		
				}

				
			}else{
			
				// Unlike DateTimeStamp, ReasonForChange and SourceID text is collected without
				// checking the parent element.
				if (currentElement.equals("ReasonForChange")){
		    		if (this.currentAuditRecordReasonForChange == null){
		    			this.currentAuditRecordReasonForChange = "";
		    		}
		    		this.currentAuditRecordReasonForChange = this.currentAuditRecordReasonForChange+s;
				}else{
					if (currentElement.equals("SourceID")){
			    		if (this.currentAuditRecordSourceID == null){
			    			this.currentAuditRecordSourceID = "";
			    		}
			    		this.currentAuditRecordSourceID = this.currentAuditRecordSourceID+s;
					}
				}						
			}
		}
	}
	
	/**
	 * Expects the input file path in argv[0]. A missing argument or any parse, configuration or
	 * output error is caught and its stack trace printed.
	 */
	public static void main(String[] argv){
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities from the parsed file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser saxParser = factory.newSAXParser();
			
			// Parsing drives the handler callbacks in document order; endDocument writes
			// AuditRecords.xml once the whole file has been read.
			saxParser.parse( new File(argv[0]), new SAXParserAuditRecordHandler() );
			
		} catch (Throwable err) {
			err.printStackTrace ();
		}		
	}
	
	/**
	 * Counts every record collected so far, including inherited copies and typed ItemData records.
	 */
	public int getNumAuditRecordsTotal(){
		return this.auditRecordVector.size();
	}
}
