/*
 * Shows XHTML in a Flying Saucer panel with a search bar above it, a scroll pane in the center and
 * navigation buttons below. It swaps in fixed status pages from the HTML folder or the generated
 * temp.xhtml. Clicking a link whose URI starts with "find:" runs the XPath after the prefix
 * against xmlFile, falls back to following Include elements, runs two XSLT passes and shows the
 * result in a new instance of this class inside a modal dialog. setXmlFile, setCyneTixObjects and
 * setODMVersion must be called before any such link is clicked, because that path reads all three.
 */
package CyneTix;

import com.lowagie.text.DocumentException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ToPDF;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.FSMouseListener;
import org.xhtmlrenderer.swing.LinkListener;

public class HTMLPaneFlyingSaucer {
	XHTMLPanel xhtmlPanel;
	FSScrollPane sp;
	private boolean printAsPDF = false;
	/**
	 * Vertical scroll positions shared by the adjustment listener and the navigation panel; the
	 * constructor hands both of them this same Vector.
	 */
	private Vector scrollPanePositionVector;
	private JPanel mainPanel;
	private MyScrollBarAdjustmentListener listener;
	private NavigateButtonsPanel navigatePanel;
	private SearchPanel searchPanel;
	private File xmlFile;
	private CyneTixObjects ovo;
	/**
	 * Relative path, resolved against the working directory; this stylesheet turns the extended
	 * query result into temp.xhtml.
	 */
	private String stylesheetfile = "stylesheets/ODMAttributes.xsl";
	/**
	 * Relative path of the stylesheet whose pass runs first, turning resultdoc.xml into
	 * resultdoc_extended.xml.
	 */
	private String resultsExtenderStylesheet = "stylesheets/Results_extender.xsl";
	private String odmVersion;
	private Options options;
	
	/**
	 * Set when loading or transforming hits an OutOfMemoryError; most status-page setters clear
	 * it, but setOutOfMemoryHTML and setHTMLDoc leave it as it is.
	 */
	private boolean isOutOfMemory = false;
	
	public HTMLPaneFlyingSaucer() {
		options = Options.getInstance();
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		xhtmlPanel = new XHTMLPanel();
		sp = new FSScrollPane(xhtmlPanel);
		scrollPanePositionVector = new Vector();
		
		// The listener is created before the navigation panel exists, so the panel is handed to it
		// further down, once both share the Vector and the scroll bar.
		listener = new MyScrollBarAdjustmentListener();
		listener.setScrollPanePositionVector(scrollPanePositionVector);
		JScrollBar sb = sp.getVerticalScrollBar();
		sb.addAdjustmentListener(listener);
		
		// Removes the panel's built-in link listeners so that only the handler added below reacts
		// to link clicks.
		List list = xhtmlPanel.getMouseTrackingListeners();
	    Iterator i = list.iterator();
	    while(i.hasNext()) {
	    	FSMouseListener listener = (FSMouseListener) i.next();
	    	if(listener != null && listener instanceof LinkListener) {
	    		xhtmlPanel.removeMouseTrackingListener(listener);
	    	} 
	    }
		
		xhtmlPanel.addMouseTrackingListener(new LinkListener() {
			public void linkClicked(final BasicPanel panel, final String uri) {
				System.out.println("URI clicked = " + uri);
				// Only "#" anchors reach the default handler; "find:" URIs open a query popup, and
				// any other URI is printed and otherwise ignored.
				if(!uri.startsWith("#")) {
					if(uri.startsWith("find:")) {
						String xpath = uri.substring(5);
						generateNewHTMLPane(xpath);
						// Runs once generateNewHTMLPane returns, which is after its modal popup is
						// closed or after an out-of-memory message.
						ovo.setXhtmlPanelStatus(ovo.PANELFROMTREEORNORMAL);
					}
				}
				else {
					// normal link - internal href inside the HTMLPane
					System.out.println("normal link");
					super.linkClicked(panel, uri);
				}
			}
		});
		
		navigatePanel = new NavigateButtonsPanel();
		navigatePanel.setScrollPanePositionVector(scrollPanePositionVector);
		navigatePanel.setScrollBar(sb);
		navigatePanel.setXHTMLPanel(xhtmlPanel);
		navigatePanel.create();
		
		listener.setNavigateButtonsPanel(navigatePanel);
		
		searchPanel = new SearchPanel();
		searchPanel.setXHTMLPanel(xhtmlPanel);
		searchPanel.setParentPanel(mainPanel);
		
		mainPanel.add(searchPanel,BorderLayout.NORTH);
		mainPanel.add(sp,BorderLayout.CENTER);
		mainPanel.add(navigatePanel, BorderLayout.SOUTH);
		
		
	}
	
	/**
	 * Each status setter loads a fixed page from the HTML folder relative to the working
	 * directory; the setters that touch navigatePanel also turn CSV export off.
	 */
	public void setBlankHTML() {
		if(navigatePanel != null)
			navigatePanel.setAllowCSVExport(false);
		isOutOfMemory = false;
		setDocumentAsFile(new File("HTML/blank.xhtml"));
	}
	
	public void setWorkingHTML() {
		isOutOfMemory = false;
		if(navigatePanel != null)
			navigatePanel.setAllowCSVExport(false);
		setDocumentAsFile(new File("HTML/working.xhtml"));
	}
	
	public void setCollectingHTML() {
		isOutOfMemory = false;
		setDocumentAsFile(new File("HTML/collecting.xhtml"));
	}
	
	public void setOutOfMemoryHTML() {
		if(navigatePanel != null)
			navigatePanel.setAllowCSVExport(false);
		setDocumentAsFile(new File("HTML/memory.xhtml"));
	}
	
	public void setHTMLDoc(String xhtmlString) {
		setDocumentAsString(xhtmlString);
	}
	
	/**
	 * In XHTML mode this shows temp.xhtml in this pane; in PDF mode it converts temp.xhtml to
	 * temp.pdf with Flying Saucer's ToPDF and leaves the pane as it is. Both modes expect
	 * temp.xhtml to have been written beforehand.
	 */
	public void createHTML_PDF_Doc() {
		isOutOfMemory = false;
		if(!printAsPDF) {
			System.out.println("now printing as XHTML ...");
			try {
				setDocumentAsFile(new File("temp.xhtml"));
			}
			catch(OutOfMemoryError mem) {
				isOutOfMemory = true;
				System.out.println("OUT OF MEMORY ERROR in createHTML_PDF_Doc");
				setDocumentAsFile(new File("HTML/memory.xhtml"));
			}
		}
		else {
			System.out.println("now printing as PDF ...");
			try {
			       ToPDF.main(new String[]{"temp.xhtml", "temp.pdf"});
			       System.out.println("File size of generated PDF = " + new File("temp.pdf").length());
			} catch (IOException ioe) {
				System.out.println("IOException in HTMLPaneFlyingSaucer");
				ioe.printStackTrace();
				// The dialog attributes any IOException to temp.pdf being held open by another
				// program.
				JOptionPane.showMessageDialog(new JFrame(), "Please close external PDF Viewer first", "Error", JOptionPane.ERROR_MESSAGE);
			} catch (DocumentException de) {
				System.out.println("DocumentException in HTMLPaneFlyingSaucer");
				JOptionPane.showMessageDialog(mainPanel, "The PDF could not be created", "Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(OutOfMemoryError mem) {
				isOutOfMemory = true;
				System.out.println("OUT OF MEMORY ERROR in createHTML_PDF_Doc");
				setDocumentAsFile(new File("HTML/memory.xhtml"));
			}
		}
	}
	
	
	public void setNoDataAvailable() {
		isOutOfMemory = false;
		setDocumentAsFile(new File("HTML/nodataavailable.xhtml"));
	}
	
	public void setDone() {
		isOutOfMemory = false;
		setDocumentAsFile(new File("HTML/done.xhtml"));
	}
	
	public JPanel getHTMLPanel() {
		return mainPanel;
	}
	
	/**
	 * Encodes the string as UTF-8 bytes and loads them with "." as base URI, so relative
	 * references resolve against the working directory; any failure is only logged.
	 */
	private void setDocumentAsString(String xhtml) {
		System.out.println("setting document as String");
		StringBuffer buffer = new StringBuffer(xhtml);
		try {
			 ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer.toString().getBytes("UTF-8"));
			 xhtmlPanel.setDocument(byteStream, ".");
			 // The search panel gets the panel again after each successful load.
			 searchPanel.setXHTMLPanel(xhtmlPanel);
		} 
		catch(Exception e) {
			System.out.println("cannot convert string to HTML document");
		}
	}
	
	public void setDocumentAsFile(File f) {
	  try {
		System.out.println("Looking for file at: " + f.getAbsolutePath());
		xhtmlPanel.setDocument(f.getAbsoluteFile());
		searchPanel.setXHTMLPanel(xhtmlPanel);
	  }
	  catch(OutOfMemoryError m) {
		  isOutOfMemory = true;
		  System.out.println("OUT OF MEMORY during displaying XHTML");
		  ovo.getHTMLPane().setOutOfMemoryHTML();
		  System.gc();
	  }
      catch(Exception e) {
		System.out.println("FlyingSaucer Exception");
		e.printStackTrace();
	  }
	}
	
	/**
	 * Lays out the renderer's document and writes it to the file named pdf. The stream is closed
	 * and nulled inside the try, so the finally block closes it only when layout or writing
	 * failed. A failure while closing there is swallowed so that the original exception
	 * propagates.
	 */
	private static void doRenderToPDF(ITextRenderer renderer, String pdf) throws IOException, DocumentException 
	 {
	       OutputStream os = null;
	       try 
	       {
	            os = new FileOutputStream(pdf);
	            renderer.layout();
	            renderer.createPDF(os);
	            os.close();
	            os = null;
	       }
	       finally 
	       {
	            if (os != null) 
	            {
	                 try
	                 {
	                      os.close();
	                 } 
	                 catch (IOException e) 
	                 { 
	                      // ignore
	                 }
	            }
	       }
	 }
	
	
 /**
  * Picks the query type from the first element-name test found, checking top-down and defaulting
  * to ItemDef, so a path holding both StudyEventDef and ItemDef tests is typed StudyEventDef. The
  * three AdminData types need both the AdminData step and their own step.
  */
 private void generateNewHTMLPane(String xpath) {
	 XPathMatcher_VTD xpm = new XPathMatcher_VTD();
	 xpm.setCyneTixObjects(ovo);
	 String type = "ItemDef";
	 if(xpath.contains("*[name()='StudyEventDef']")) {
		 type = "StudyEventDef";
	 }
	 else if(xpath.contains("*[name()='FormDef']")) {
		 type = "FormDef";
	 }
	 else if(xpath.contains("*[name()='ItemGroupDef']")) {
		 type = "ItemGroupDef";
	 }
	 else if(xpath.contains("*[name()='ItemDef']")) {
		 type = "ItemDef";
	 }
	 else if(xpath.contains("*[name()='CodeList']")) {
		 type = "CodeList";
	 }
	 else if(xpath.contains("*[name()='MethodDef']")) {
		 type = "MethodDef";
	 }
	 else if(xpath.contains("*[name()='ImputationMethod']")) {
		 type = "ImputationMethod";
	 }
	 else if(xpath.contains("*[name()='ConditionDef']")) {
		 type = "ConditionDef";
	 }
	 else if(xpath.contains("*[name()='MeasurementUnit']")) {
		 // MeasurementUnit paths are typed with the plural name MeasurementsUnits.
		 type = "MeasurementsUnits";
	 }
	 else if(xpath.contains("*[name()='Presentation']")) {
		 type = "Presentation";
	 }
	 else if(xpath.contains("*[name()='MetaDataVersion'")) {
		 type = "MetaDataVersion";
	 }
	 else if(xpath.contains("/*[name()='AdminData']") && xpath.contains("/*[name()='User']")) {
		 type = "User";
	 }
	 else if(xpath.contains("/*[name()='AdminData']") && xpath.contains("/*[name()='Location']")) {
		 type = "Location";
	 }
	 else if(xpath.contains("/*[name()='AdminData']") && xpath.contains("/*[name()='SignatureDef']")) {
		 type = "SignatureDef";
	 }
	 System.out.println("HTMLPaneFlyingSaucer - passing file = " + xmlFile + " to XPathMatcher");
	 System.out.println("XPath = " + xpath);
	 System.out.println("Type = " + type);
	 Document resultdoc = xpm.query(xmlFile, xpath, false, type, false);
	 // An out-of-memory state in the matcher shows a message and opens no popup.
	 if(xpm.isOutOfMemory()) {
		 OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
		 d.displayMessage();
		 return;
	 }
	 if(resultdoc == null) {
		 // Only these nine metadata types get the Include fallback; the other types go straight to
		 // the no-data page.
		 if(type.equals("StudyEventDef") || 
				 type.equals("FormDef") || 
				 type.equals("ItemGroupDef") || 
				 type.equals("ItemDef") || 
				 type.equals("CodeList") || 
				 type.equals("MethodDef") || 
				 type.equals("ImputationMethod") || 
				 type.equals("ConditionDef") || 
				 type.equals("Presentation")) {
			 // xpath is something like "/ODM/Study[@OID='ST.01']/MetaDataVersion[@OID='MDV.01']/ItemDef[@OID='IT.SUBJECT.AGE']
			 // maybe ItemDef::IT.SUBJECT.AGE is defined via an Include element
			 // so that's what to check
			 resultdoc = getResultDocFromInclude(xpath,type);
			 
		 }
	 }
	 // The popup is a fresh pane sharing this pane's file, objects and ODM version, so links
	 // inside it can run further queries.
	 HTMLPaneFlyingSaucer htmlpane = new HTMLPaneFlyingSaucer();
	 htmlpane.setXmlFile(xmlFile);
	 htmlpane.setCyneTixObjects(ovo);
	 htmlpane.setODMVersion(odmVersion);
	 if(resultdoc == null) {
		 htmlpane.setNoDataAvailable();
		 
		 
	 }
	 else {
		
		 // The first transform reads resultdoc.xml from the working directory rather than the
		 // in-memory resultdoc, whose reference is cleared before it.
		 StreamSource stylesheet = new StreamSource(new File(resultsExtenderStylesheet));
		 resultdoc = null;
		 System.gc();
		 StreamSource src = new StreamSource("resultdoc.xml");
		 // Setting this system property makes every later TransformerFactory.newInstance call in
		 // the JVM return Saxon's factory, not only the call below.
		 System.setProperty("javax.xml.transform.TransformerFactory",
					"net.sf.saxon.TransformerFactoryImpl");
		StreamResult result = new StreamResult(new File("resultdoc_extended.xml"));
		 
		 System.gc();
		
		TransformerFactory factory = TransformerFactory.newInstance();
		
		try {
			Transformer t = factory.newTransformer(stylesheet);
			// ODMDOC gives the extender stylesheet the source ODM file as a URI.
			t.setParameter("ODMDOC", xmlFile.toURI());
			t.transform(src, result);
		}
		catch(Exception e) {
			e.printStackTrace();
			// no earlier query's extended results may reach the popup: it opens without a document
			new File("resultdoc_extended.xml").delete();
		}
		 
		 // continue with the normal transformation of the extended result
		 stylesheet = new StreamSource(new File(stylesheetfile));
		 // Reads the extender's output file, so this pass depends on the first transform having
		 // written resultdoc_extended.xml.
		 StreamSource extendedSource = new StreamSource(new File("resultdoc_extended.xml"));
		 File htmlFile = new File("temp.xhtml");
		 StreamResult htmlResult = new StreamResult(htmlFile);
	
		 try {
			Transformer t = factory.newTransformer(stylesheet);
			t.setParameter("ODMVERSION", odmVersion);
			// Options are passed as the strings "true" or "false"; the two inherit parameters are
			// set only when true, leaving the stylesheet's own default otherwise.
			String addHyperLinksToMetaDataString = "false";
			if(options.isAddHyperLinkToMetaData()) {
				addHyperLinksToMetaDataString = "true";
			}
			t.setParameter("ADDHYPERLINKSTOMETADATA", addHyperLinksToMetaDataString);
			String addHyperLinksToAdminDataString = "false";
			if(options.isAddHyperLinkToAdminData()) {
				addHyperLinksToAdminDataString = "true";
			}
			t.setParameter("ADDHYPERLINKSTOADMINDATA", addHyperLinksToAdminDataString);
			String dateTimeStampAsTextString = "false";
			if(options.isDateTimeStampAsText()) {
				dateTimeStampAsTextString = "true";
			}
			t.setParameter("DATETIMESTAMPASTEXT", dateTimeStampAsTextString);
			System.out.println("HTMLPaneFlyingSaucer - inheritAuditRecords = " + options.isInheritAuditRecords());
			if(options.isInheritAuditRecords()) {
				t.setParameter("INHERITAUDITRECORDS", "true");
			}
			if(options.isInheritAnnotations()) {
				t.setParameter("INHERITANNOTATIONS", "true");
			}
			t.setParameter("FONTSIZE", options.getFontSize());
			
			t.transform(extendedSource, htmlResult);
			// Shares temp.xhtml with createHTML_PDF_Doc, so a popup overwrites whatever that
			// method would load next.
			htmlpane.setDocumentAsFile(htmlFile);
		 }
		 catch(Exception e) {
			 e.printStackTrace();
		 }
		
	 }
	 // Sizes the popup's scroll pane to the screen minus 100 pixels wide and 200 high, so
	 // 1920x1080 gives 1820x880. The loop finds the scroll pane among the search bar, scroll pane
	 // and navigation panel.
	 Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension fsScrollPaneDim = new Dimension(screenDim.width - 100, screenDim.height - 200);
	 for(int i=0; i < htmlpane.getHTMLPanel().getComponentCount(); i++) {
		Component comp = htmlpane.getHTMLPanel().getComponent(i);  
		if(comp instanceof FSScrollPane) {
			((FSScrollPane)comp).setPreferredSize(fsScrollPaneDim);
		}
	 }
	 // showMessageDialog is modal, so this method returns only after the popup is closed.
	 JOptionPane.showMessageDialog(new MyJFrame(), htmlpane.getHTMLPanel());
 }
	 
 /**
  * Finds the Include under the same MetaDataVersion, rewrites the Study and MetaDataVersion OIDs
  * in the XPath to the ones it names, and queries again. A miss recurses with the rewritten path,
  * so chains of Includes are followed; the result is null when no Include is found.
  */
 private Document getResultDocFromInclude(String xpath, String type) {
	 XPathMatcher_VTD xpm = new XPathMatcher_VTD();
	 xpm.setCyneTixObjects(ovo);
	 
	 // xpath is something like "/ODM/Study[@OID='ST.01']/MetaDataVersion[@OID='MDV.01']/ItemDef[@OID='IT.SUBJECT.AGE']
	 // maybe ItemDef::IT.SUBJECT.AGE is defined via an Include element
	 // so that's what to check
	// get now StudyOID and MetaDataVersionOID from xpath via substring matching
		// then look for the Include in the MetaDataVersion trimming Item or ItemGroup from xpath
		int index = xpath.lastIndexOf("/*[name()=");
		// xpath = "/ODM/Study[@OID='ST.01']/MetaDataVersion[@OID='MDV.01']
		String xpathInclude = xpath.substring(0,index);
		// Cutting the last step and appending this makes the Include query target the parent of
		// the requested element.
		xpathInclude += "/*[name()='Include']";
		// xpath = "/ODM/Study[@OID='ST.01']/MetaDataVersion[@OID='MDV.01']/*[name()='Include']
		System.out.println("nothing found for type = " + type + " - trying XPath = " + xpathInclude);
		Document includeResultdoc = xpm.query(xmlFile, xpathInclude, false, "Include", false);
		if(includeResultdoc != null) {
			 
			 if(includeResultdoc.getDocumentElement().getElementsByTagName("Include").getLength() > 0) {
			 // now search the attributes for StudyOID and MetaDataVersionOID
				
				
			 String includeStudyOID = null;
			 String includeMetaDataVersionOID = null;
			 
			 // Only the first Include is used; an absent attribute leaves its OID null.
			 if(includeResultdoc.getDocumentElement().getElementsByTagName("Include").item(0).getAttributes().getNamedItem("StudyOID") != null) {
				 includeStudyOID = includeResultdoc.getDocumentElement().getElementsByTagName("Include").item(0).getAttributes().getNamedItem("StudyOID").getNodeValue();
			}
			 if(includeResultdoc.getDocumentElement().getElementsByTagName("Include").item(0).getAttributes().getNamedItem("MetaDataVersionOID") != null) {
				 includeMetaDataVersionOID = includeResultdoc.getDocumentElement().getElementsByTagName("Include").item(0).getAttributes().getNamedItem("MetaDataVersionOID").getNodeValue();
			 }
			 System.out.println("includeStudyOID = " + includeStudyOID + " - includeMetaDataVersionOID = " + includeMetaDataVersionOID);
			 // change StudyOID and MetaDataVersionOID
			 int indexToChange1 = xpath.indexOf("/*[name()='Study'][@OID='");
			 int indexToChange2 = xpath.indexOf("/*[name()='MetaDataVersion'][@OID='");
			 int indexToChange3 = xpath.lastIndexOf("/*[name()='");
			 String newXPath = xpath.substring(0,indexToChange1+25) + includeStudyOID + "']";
			 newXPath = newXPath + xpath.substring(indexToChange2,indexToChange2+35) + includeMetaDataVersionOID + "']";
			 newXPath = newXPath + xpath.substring(indexToChange3);
			 System.out.println("newXPath = " + newXPath);
			 // now look up the include search
			 
			 Document resultdoc = xpm.query(xmlFile, newXPath, false, type, false);
			 if(resultdoc != null) {
				 return resultdoc;
			 }
			 else {
				 return getResultDocFromInclude(newXPath,type);
			 }
			 
			
			}
			 }
			 // Reached when no Include was found; a matcher out-of-memory state is reported here,
			 // and either way the method returns null.
			 if(xpm.isOutOfMemory()) {
				 OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				 d.displayMessage();
				 return null;
			 }
			 return null;
			
	 }
 
 public boolean isPrintAsPDF() {
	 return printAsPDF;
 }

 public void setPrintAsPDF(boolean printAsPDF) {
	 this.printAsPDF = printAsPDF;
 }

public void setXmlFile(File xmlFile) {
	this.xmlFile = xmlFile;
}

public void setCyneTixObjects(CyneTixObjects ovo) {
	this.ovo = ovo;
}

public void setODMVersion(String odmVersion) {
	
	this.odmVersion = odmVersion;
}

public boolean isOutOfMemory() {
	return isOutOfMemory;
}

public void setAllowCSVExport(boolean allowCSVExport) {
	if(navigatePanel != null)
		navigatePanel.setAllowCSVExport(allowCSVExport);
}
 
}
