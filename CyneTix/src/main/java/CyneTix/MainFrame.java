/*
 * Drives a desktop viewer for CDISC ODM clinical XML files, turning them into a navigable tree and
 * rendering the selected part as XHTML or PDF. Opening a file runs getXMLFileWithNamespace, which
 * detects the ODM version and may write a namespaced copy, then ODM2ODMViewTree transforms it into
 * temp.xml, ODMTree builds the JTree from it, and initGUI rebuilds the split pane around that
 * tree. Each tree selection starts a HeavyThread that queries the file, extends the results,
 * transforms them into temp.xhtml and then shows or saves HTML or PDF, while a LoadBlinker
 * animates the status bar. The threads share the frame's fields (xmlfile, odmVersion, factory,
 * htmlpane, splitpane, tableLoaded) and fixed file names in the working directory.
 * getXMLFileWithNamespace must run before ODM2ODMViewTree, because the latter reads the odmVersion
 * that the former sets.
 */
package CyneTix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Holds the window's state for one loaded file at a time; loading a new file replaces the tree,
 * panes and listener rather than updating them.
 */
public class MainFrame extends JFrame {

	//defining fields
	private CyneTixObjects ovo;
	/**
	 * Shared with ovo and written by LoadBlinker threads while a selection renders, so its text
	 * reflects the most recent worker.
	 */
	private JLabel statusBar = new JLabel("Status:");

	//-------------------------------------------------------------
	//DEFINING GRAPHICAL USER INTERFACE
	//-------------------------------------------------------------
	private JMenu menuHelp = new JMenu(); //Help menu
	private JMenuItem menuHelpAbout = new JMenuItem();
	private JMenu menuFile = new JMenu(); //File menu
	private JMenuItem menuFileExit = new JMenuItem();
	private JMenuItem menuFileOpen = new JMenuItem();
	/**
	 * Both save items start disabled; a load enables Save HTML, and the settings dialog later
	 * swaps which one is enabled to match the show/save option.
	 */
	private JMenuItem menuFileSaveHTML = new JMenuItem();
	private JMenuItem menuFileSavePDF = new JMenuItem();
	private JMenu menuView = new JMenu(); //View
	private JMenuItem menuViewStudyDesign = new JMenuItem(); 
	private JMenuItem menuHelpLicense = new JMenuItem();
	private JMenu menuOptions = new JMenu(); //Options
	private JMenuItem menuOptionsSettings = new JMenuItem();

	private JMenuBar menuBar1 = new JMenuBar();
	private JPanel jPanel1 = new JPanel();
	/**
	 * Null until the first initGUI, which creates a new panel on every load.
	 */
	private LeftButtonPanel lbp;
	private BorderLayout borderLayout1 = new BorderLayout();
	/**
	 * Null until the first file is loaded; fileOpen uses this to tell a first load from a reload.
	 */
	private HTMLPaneFlyingSaucer htmlpane = null;
	private PDFPanePDFBox pdfpane = null;
	/**
	 * Replaced on each load; TreeListener and HeavyThread read this field each time, so they use
	 * whichever split pane is current.
	 */
	protected JSplitPane splitpane; //the splitpane
	private ODMTree odmtree;
	private TreeListener listener = null;
	private XPathMatcher_VTD xpm;

	/**
	 * Set only by getXMLFileWithNamespace, to "1.2" or "1.3"; ODM2ODMViewTree calls equals on it,
	 * so a file must have gone through that method first.
	 */
	private String odmVersion = null;
	/**
	 * Written by HeavyThread from the selected tree path and read later in the same run to decide
	 * whether CSV export is offered.
	 */
	private boolean isClinicalData = false;

	/**
	 * Resolved relative to this class's package on the classpath.
	 */
	private ImageIcon imageHelp = new ImageIcon(MainFrame.class.getResource("help.gif"));
	private ImageIcon imageClose = new ImageIcon(MainFrame.class.getResource("closefile.gif"));
	private ImageIcon imageOpen = new ImageIcon(MainFrame.class.getResource("openfile.gif"));
	private ImageIcon icon = new ImageIcon(MainFrame.class.getResource("xml4pharma1.gif"));

	private Font myfont = new Font("Arial",Font.BOLD,12);

	/**
	 * Created by ODM2ODMViewTree and getXMLFileWithNamespace, then reused by
	 * getMetaDataVersionStudies and every HeavyThread, so those need a file to have been loaded.
	 */
	TransformerFactory factory;


	//the stylesheet that must be applied for the tree view
	private String transformFile = "stylesheets/ODM2CyneTix.xsl";
	/**
	 * Like the other stylesheet paths, these are relative and resolve against the process's
	 * working directory.
	 */
	private String transformFile_1_3 = "stylesheets/ODM2CyneTix_1_3.xsl";

	//the stylesheet used to get the necessary data to show on the screen
	private String stylesheetfile = "stylesheets/ODMAttributes.xsl";

	//the stylesheet that must be applied when results are requested
	private String resultsExtenderStylesheet = "stylesheets/Results_extender.xsl";

	//the stylesheet that must be applied when an overview of audit records is required
	private String auditRecordsStatistics_stylesheet = "stylesheets/AuditRecords_stats.xsl";

	//defining some messages and texts
	private String aboutMessage = "Example Labs ODM Viewer v.1.6\n" +
	"for CDISC ODM files v.1.1, 1.2 or 1.3/1.3.1\n" +
	"Copyright Example Author, Example Labs, 2005-2014";

	/**
	 * Taken from Options.getInstance, so the settings dialog and the render threads see the same
	 * object.
	 */
	private Options options; //to hold the options
	/**
	 * May differ from xmlfile_orig: when no version is recognized it points to the rewritten
	 * ODM_temp.xml.
	 */
	private File xmlfile; //the clinical file selected by the user
	private File xmlfile_orig;
	/**
	 * True once a selection's output is on screen; the settings dialog uses it to decide whether a
	 * re-render is possible.
	 */
	private boolean tableLoaded = false; //to know if a HTML page is loaded or not

	
	
	//constructor
	public MainFrame() {
		// The options are fetched before jbInit; any exception from jbInit is only printed, which
		// can leave the frame partly built.
		options = Options.getInstance();
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Builds the helper objects and menus; the central area stays empty until a file is loaded and
	 * initGUI adds the split pane.
	 */
	private void jbInit() throws Exception  {		
		
		// The shared ovo object receives the stylesheet paths and status bar first and is then
		// handed to the XPath matcher, so queries can reach them.
		xpm = new XPathMatcher_VTD();
		
		ovo = new CyneTixObjects();
		ovo.setStylesheetfile(stylesheetfile);
		ovo.setResults_extender_stylesheet(resultsExtenderStylesheet);
		ovo.setAuditRecordsStatistics_stylesheet(auditRecordsStatistics_stylesheet);
		ovo.setStatusBar(statusBar);
		xpm.setCyneTixObjects(ovo);
		
		statusBar.setFont(myfont);
		this.setJMenuBar(menuBar1);
		this.getContentPane().setLayout(borderLayout1);
		jPanel1.setLayout(null);
		this.setSize(new Dimension(400, 300));
	
		//menu and menuitem in the menubar
		menuFile.setText("File");
		menuFileOpen.setText("Open");
		// Ctrl+O; the other items use Ctrl+X, Ctrl+H and Ctrl+P the same way.
		menuFileOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK));
		menuFileOpen.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						fileOpen_ActionPerformed(ae);
					}
				}
		);
		
		menuFileExit.setText("Exit");
		menuFileExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		menuFileExit.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						fileExit_ActionPerformed(ae);
					}
				}
		);
		
		menuFileSaveHTML.setText("Save HTML");
		menuFileSaveHTML.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_MASK));
		// Nothing has been rendered yet, so there is no temp file to save.
		menuFileSaveHTML.setEnabled(false);
		menuFileSaveHTML.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						fileSaveHTML_ActionPerformed(ae);
					}
				}
		);
		
		menuFileSavePDF.setText("Save PDF");
		menuFileSavePDF.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_MASK));
		menuFileSavePDF.setEnabled(false);
		menuFileSavePDF.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						fileSavePDF_ActionPerformed(ae);
					}
				}
		);
		
		menuView.setText("View");
		menuViewStudyDesign.setText("Study Design / eCRFs");
		menuViewStudyDesign.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						viewStudyDesign_ActionPerformed(ae);
					}
				}
		);
		
		menuHelp.setText("Help");
		menuHelpAbout.setText("About");
		menuHelpAbout.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						helpAbout_ActionPerformed(ae);
					}
				}
		);
		
		menuOptions.setText("Options");
		menuOptionsSettings.setText("Settings");
		menuOptionsSettings.addActionListener
		(
				new ActionListener() {
					public void actionPerformed(ActionEvent ae) 
					{
						optionsSettings_ActionPerformed(ae);
					}
				}
		);
		
		//adding the entries to the menu		
		menuFile.add(menuFileOpen);
		// The order of add calls gives the menu order: Open, Exit, Save HTML, Save PDF.
		menuFile.add(menuFileExit);
		menuFile.add(menuFileSaveHTML);
		menuFile.add(menuFileSavePDF);
		menuBar1.add(menuFile);
		
		menuView.add(menuViewStudyDesign);
		menuBar1.add(menuView);
		
		menuOptions.add(menuOptionsSettings);
		menuBar1.add(menuOptions);
		
		menuHelp.add(menuHelpAbout);
		menuBar1.add(menuHelp);

		
		//add status bar
		this.getContentPane().add(statusBar, BorderLayout.SOUTH);

	}

	
	/**
	 * fileExit
	 */
	private void fileExit_ActionPerformed(ActionEvent e) {
		// Exits with status 0 at once, without any confirmation.
		System.exit(0);
	} 

	/**
	 * fileSaveHTML
	 */
	private void fileSaveHTML_ActionPerformed(ActionEvent e) {
		System.out.println("Saving HTML");
		saveFile("HTML");
	} 

	/**
	 * fileSavePDF
	 */
	private void fileSavePDF_ActionPerformed(ActionEvent e) {
		System.out.println("Saving PDF");
		saveFile("PDF");
	} 

	/**
	 * saveFile
	 * 
	 * is applied when the user requests "save HTML" or "save PDF"
	 */
	public void saveFile(String type) {
		// Asks for a target file and copies the last rendered temp file there; type "HTML" copies
		// temp.xhtml and "PDF" copies temp.pdf.
		String[] htmlSuffix = { ".html" , ".HTML" };
		String[] pdfSuffix = { ".pdf" , ".PDF" };
		String[] fileSuffix = htmlSuffix;
		String htmlTitle = "HTML files";
		String pdfTitle = "PDF files";
		String title = htmlTitle;
		// Any other type keeps the HTML filter and title, gets no suffix appended, and still
		// copies temp.xhtml.
		if (type.equals("HTML"))
		{
			fileSuffix = htmlSuffix;
			title = htmlTitle;
		}
		else if (type.equals("PDF"))
		{
			fileSuffix = pdfSuffix;
			title = pdfTitle;
		}
		// The chooser starts at the fixed path "C:\"; the ExtensionFilter is added alongside the
		// default all-files filter.
		JFileChooser fch=new JFileChooser("C:\\");
		FileFilter filefilter = new ExtensionFilter(title,fileSuffix);
		fch.addChoosableFileFilter(filefilter);
		if(fch.showSaveDialog(new MyJFrame())==JFileChooser.APPROVE_OPTION)
		{
			File saveFile=fch.getSelectedFile();

			// Appends the suffix unless the name already ends in one of the two listed cases:
			// "report" becomes "report.html", and "report.Html" becomes "report.Html.html".
			if (type.equals("HTML") && (! saveFile.toString().endsWith(".html") && ! saveFile.toString().endsWith(".HTML")))
			{
				saveFile = new File(saveFile.getAbsoluteFile() + ".html");
			}
			else if (type.equals("PDF") && (! saveFile.toString().endsWith(".pdf") && ! saveFile.toString().endsWith(".PDF")))
			{
				saveFile = new File(saveFile.getAbsoluteFile() + ".pdf");
			}


			// Any answer other than OK, including closing the dialog, abandons the save without
			// writing.
			if(saveFile.exists()){
				String message = "The file " + saveFile.getName() + " already exists. Overwrite ?";
				int option = JOptionPane.showConfirmDialog(new MyJFrame(), message , "Warning", JOptionPane.OK_CANCEL_OPTION);
				if(option != JOptionPane.OK_OPTION)
				{
					return;
				}
			}
			// Both temp files are relative names in the working directory, written by the last
			// render.
			File inputFile = new File("temp.xhtml");
			if (type.equals("PDF"))
			{
				inputFile = new File("temp.pdf");
			}
			try (InputStream in = new FileInputStream(inputFile);
				OutputStream out = new FileOutputStream(saveFile))
			{
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
			catch (Exception e)
			{
				// Any failure, such as a missing temp file, gets the same generic message.
				JOptionPane.showMessageDialog(new MyJFrame(), "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
			}
		}
	}




	/**
	 * fileOpen
	 */
	void fileOpen_ActionPerformed(ActionEvent e) {
		
		// A loaded file already exists: show the working page while the next one is chosen.
		if(htmlpane != null)
		{
			htmlpane.setWorkingHTML();
			tableLoaded = false; //ensure that a new query must be done upon selecting an underlying node
		}
		
		File newfile = null;
		ODMFileReader reader = new ODMFileReader();

		boolean fileLoadingInterrupted = false;
		int option = -1;
		// Repeats the dialog until OK is pressed with a complete reader; only Cancel breaks out,
		// because closing the dialog returns CLOSED_OPTION and shows it again.
		while(option != JOptionPane.OK_OPTION || ! reader.isComplete())
		{
			option = JOptionPane.showConfirmDialog(new MyJFrame(), reader,"Select the ODM file to load",JOptionPane.OK_CANCEL_OPTION); 
			if(option == JOptionPane.CANCEL_OPTION)
			{
				fileLoadingInterrupted = true;
				break;
			}
		}
		if (fileLoadingInterrupted == false) //some file has been selected
		{
			// When the reader returns null, the loading steps are skipped and initGUI rebuilds the
			// panes from the fields already set.
			newfile = reader.getXMLFile();
			if(newfile != null) //some file has been selected
			{

				xmlfile_orig = newfile;//the file name chosen by the user, to be displayed in the title
				// This call also sets odmVersion, which ODM2ODMViewTree reads below.
				xmlfile = getXMLFileWithNamespace(xmlfile_orig);

				if(xmlfile == null)
				{
					JOptionPane.showMessageDialog(new MyJFrame(), "The file does not seem to be a valid XML file", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				ovo.setXMLFile(xmlfile);
				
				System.out.println("loading ODM file " + xmlfile.getAbsolutePath());
				System.out.println("free memory before building DOM = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
				// Writes the tree description to temp.xml; null means the transformation failed.
				File treeview = ODM2ODMViewTree(xmlfile);
				if(treeview == null)
				{
					JOptionPane.showMessageDialog(new MyJFrame(), "The file does not seem to be a valid XML file", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				System.out.println("tree view created for file " + xmlfile);
				System.out.println("free memory before building JTree = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");

				// The tree is built from temp.xml, not from the ODM file itself.
				odmtree = new ODMTree();
				odmtree.setXMLFile(treeview);
				odmtree.transformXML2Tree();
				ovo.setOdmtree(odmtree);
				
				// The old panel gets the new file, but initGUI replaces the panel anyway.
				if(lbp != null)
				{
					lbp.setXMLFile(xmlfile); //only set the name of the ODM XML File
				}

				// Deletes a leftover AuditRecords.xml in the working directory before the new
				// file's panes are built.
				File auditRecordsFile = new File("AuditRecords.xml");
				if(auditRecordsFile.exists())
				{
					auditRecordsFile.delete();
				}
			}
			
			
			initGUI();
			
			System.out.println("free memory after building JTree = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
			htmlpane.setBlankHTML(); //need to have blank screen until the user has selected a node
			tableLoaded = false;
			// Enables Save HTML only when neither save item is enabled, i.e. after the first load;
			// later loads keep whatever the settings dialog chose.
			if(! menuFileSaveHTML.isEnabled() && ! menuFileSavePDF.isEnabled())
			{
				menuFileSaveHTML.setEnabled(true);
			}
			
		}
		
	} 


	/**
	 * viewStudyDesign
	 */
	private void viewStudyDesign_ActionPerformed(ActionEvent e) {
		System.out.println("Viewing Study Design");
		// xmlfile stays null until a file has loaded successfully.
		if(xmlfile == null) //no file has been opened yet
		{
			return;
		}
		// The list is only printed; the viewer below works from the file itself.
		Vector<String[]> metaDataVersionStudyVector = getMetaDataVersionStudies();
		if(metaDataVersionStudyVector != null)
		{
			for(String[] s: metaDataVersionStudyVector)
			{
				System.out.println(s[0] + " - " + s[1]);
			}
		}
		
		// Gets the possibly rewritten, namespaced file rather than the user's original.
		StudyDesignAsHTMLViewer viewer = new StudyDesignAsHTMLViewer(xmlfile);
		viewer.setCyneTixObjects(ovo);
		viewer.view();
		
		
	} 

	
	/**
	 * Requires odmtree and xmlfile_orig to be set; each call discards the previous listener, panes
	 * and split pane and builds new ones.
	 */
	private void initGUI() //just used to re-initiate panels
	{
		this.setTitle("File : " + xmlfile_orig.getAbsolutePath());
		// A new listener is attached to the new tree only; the old tree is dropped along with its
		// listener.
		listener = new TreeListener();
		listener.setParentFrame(this);

		odmtree.addTreeSelectionListener(listener);

		// A new HTML pane is registered in ovo so other components reach the current one; it is
		// given the user's original file.
		htmlpane = new HTMLPaneFlyingSaucer();
		htmlpane.setXmlFile(xmlfile_orig);
		
		htmlpane.setCyneTixObjects(ovo);
		htmlpane.setODMVersion(odmVersion);
		
		ovo.setHTMLPane(htmlpane);
		ovo.setIsSubsetData(false); //if new tree structure is displayed, then we certainly do not have a subset visualization
		
		htmlpane.setBlankHTML();
		tableLoaded = false; //ensure that a new query must be done upon selecting an underlying node (and then, HTML must be shown)

		pdfpane = new PDFPanePDFBox();
		ovo.setPDFpane(pdfpane);
		
		// The old split pane must leave CENTER before the new one is added, or both would be in
		// the content pane.
		if(splitpane != null) //check if the splitpane must be removed
		{
			this.getContentPane().remove(splitpane);
		}
		splitpane = null;
		
		JPanel leftpanel = new JPanel();
		leftpanel.setLayout(new BorderLayout());
		leftpanel.add(new JScrollPane(odmtree), BorderLayout.CENTER);
		
		lbp = new LeftButtonPanel();
		lbp.setXMLFile(xmlfile);
		lbp.setCyneTixObjects(ovo);
		
		leftpanel.add(lbp, BorderLayout.SOUTH);

		// Left side: the tree in a scroll pane above the button panel; right side: the HTML panel,
		// which HeavyThread may later swap for the PDF panel.
		splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftpanel, htmlpane.getHTMLPanel());//there must always be a tree and a HTML-pane
		// Puts the divider 300 pixels from the left; later swaps of the right component restore
		// the position the user set.
		splitpane.setDividerLocation(300);

		splitpane.setVisible(true);
		this.getContentPane().add(splitpane,BorderLayout.CENTER);

		splitpane.setVisible(true);
		this.setVisible(true);
		
		ovo.setSplitPane(splitpane);
	}
	
	
	/**
	 * buildDOMDocumentFromFile
	 * @param xmlfile
	 * @return the document, or null if it could not be parsed
	 */
	private Document buildDOMDocumentFromFile(File xmlfile)
	{
		// Parses into a DOM and, when needed, rebuilds the root under the ODM 1.2 namespace;
		// returns null after showing a dialog on any parse failure.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);
		
		Document doc = null;

		try
		{
			// External general and parameter entities and external DTD loading are turned off; if
			// the parser rejects one of these features, the ParserConfigurationException branch
			// reports it and null is returned.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(xmlfile);
		} 
		catch (ParserConfigurationException pce)
		{
			// Each error dialog gets a fresh JFrame as its owner.
			JOptionPane.showMessageDialog(new JFrame(), "Parser Error", "Parser Configuraion Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException ioe)
		{
			JOptionPane.showMessageDialog(new JFrame(), "File could not be found", "I/O Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (SAXException se)
		{
			JOptionPane.showMessageDialog(new JFrame(), "File is not a valid XML file", "Parser Error", JOptionPane.ERROR_MESSAGE);
		}

		if(doc == null)
		{
			return null;
		}

		//processing namespace - the ODM Node itself must get a namespace
		if(doc.getDocumentElement().getAttribute("xmlns") == "" || doc.getDoctype() != null)
		{
			// The DOCTYPE is removed before the root is swapped.
			if(doc.getDoctype() != null)
			{
				doc.removeChild(doc.getDoctype());
			}
			// The copy is made before the old root is removed, because a document holds only one
			// element child at a time.
			Node node = makeNodeWithNamespace(doc, doc.getDocumentElement());
			doc.removeChild(doc.getDocumentElement());	
			doc.appendChild(node);
		}
		
		return doc;
	}
	


	/**
	 * helpAbout
	 */
	void helpAbout_ActionPerformed(ActionEvent e) {
		// The dialog title is written here, apart from aboutMessage, so each is changed on its
		// own.
		JOptionPane.showMessageDialog(this, aboutMessage, "About " + "CyneTix v.1.4", JOptionPane.PLAIN_MESSAGE);
	} 
	
	
	/**
	 * optionsSettings
	 */
	void optionsSettings_ActionPerformed(ActionEvent e) {

		// Takes a snapshot of the current settings; the Close handler compares Options against it
		// to decide what to redo.
		int itemgrouppresentation = options.getItemGroupPresentation();
		int pdf_presentation_option = options.getShow_Save_Option();
		String fontSize_option = options.getFontSize();
		boolean showInvestigatorInfo_options = options.isShowInvestigatorInfo();
		boolean showSiteInfo_options = options.isShowSiteInfo();
		boolean addHyperLinkToAdminData = options.isAddHyperLinkToAdminData();
		boolean addHyperLinkToMetaData = options.isAddHyperLinkToMetaData();
		boolean dateTimeStampAsText = options.isDateTimeStampAsText();
		boolean inheritAuditRecords = options.isInheritAuditRecords();
		boolean inheritSignatures = options.isInheritSignatures();
		boolean inheritAnnotations = options.isInheritAnnotations();
		
		OptionsTabbedPane otp = new OptionsTabbedPane();
		final JFrame f = new JFrame("Options");
		f.getContentPane().setLayout(new BorderLayout());
		f.setSize(new Dimension(300,200));
		f.setLocation(100,100);
		f.getContentPane().add(otp,BorderLayout.CENTER);
		// The window's close box does nothing; only the Close button disposes the dialog and runs
		// the refresh below.
		f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		JButton closeButton = new JButton("Close");
		closeButton.setFont(myfont);
		closeButton.setBackground(Color.yellow);
		closeButton.addActionListener
		(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				f.dispose();

				// Only a change to the show/save option touches the menu: SHOW_HTML enables Save
				// HTML, and any other value enables Save PDF; switching to SHOW_PDF enables Save
				// PDF and disables Save HTML.
				if( options.getShow_Save_Option() != pdf_presentation_option )
				{
					if(options.getShow_Save_Option() == options.SHOW_HTML) 
					{
						menuFileSaveHTML.setEnabled(true);
						menuFileSavePDF.setEnabled(false);
					}
					else
					{
						menuFileSaveHTML.setEnabled(false);
						menuFileSavePDF.setEnabled(true);
					}
				}


				// The show/save option is not among these ten settings, so changing only that
				// option falls through to the else branch.
				if(! (options.getItemGroupPresentation() == itemgrouppresentation &&
						options.getFontSize().equals(fontSize_option) &&
						options.isShowInvestigatorInfo() == showInvestigatorInfo_options &&
						options.isShowSiteInfo() == showSiteInfo_options &&
						options.isAddHyperLinkToAdminData() == addHyperLinkToAdminData &&
						options.isAddHyperLinkToMetaData() == addHyperLinkToMetaData &&
						options.isDateTimeStampAsText() == dateTimeStampAsText &&
						options.isInheritAuditRecords() == inheritAuditRecords &&
						options.isInheritSignatures() == inheritSignatures &&
						options.isInheritAnnotations() == inheritAnnotations))
				{
					System.out.println("repainting ... - tableLoaded = " + tableLoaded);
					
					// the audit records are extracted again, with or without inherited records
					if(inheritAuditRecords != options.isInheritAuditRecords() && lbp != null)
					{
						htmlpane.setXmlFile(xmlfile);
						lbp.setXMLFile(xmlfile);
					}
					
					if(tableLoaded) //only then, we can generate XHTML
					{
						// Skips the query and regenerates temp.xhtml from the existing
						// resultdoc_extended.xml with the new parameters, then shows or saves it.
						HeavyThread heavy = new HeavyThread();
						heavy.setSkipQuery(true);
						heavy.setSkipHTMLGeneration(false);
						heavy.start();
					}
				}
				else
				{
					if(! tableLoaded) //only if a table is currently loaded
					{
						return;
					}
					
					//only show the existing results again
					HeavyThread heavy = new HeavyThread();
					heavy.setSkipQuery(true);
					heavy.setSkipHTMLGeneration(true);
					heavy.start();
				}
			}
		}
		);
		f.getContentPane().add(closeButton,BorderLayout.SOUTH);
		f.setVisible(true);
	} 

	

	/*
	 * setStartingXMLFile
	 * 
	 * to pass the ClinicalData file name upon starting the application
	 */
	public void setStartingXMLFile(File file)
	{
		
		
		// Loads a file without the open dialog; jbInit must have run, since ovo is used below.
		xmlfile_orig = file;
		xmlfile = getXMLFileWithNamespace(file);
		
		if(xmlfile == null)
		{
			JOptionPane.showMessageDialog(new MyJFrame(), "The file does not seem to be a valid XML file", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		ovo.setXMLFile(xmlfile);
		// Clears the subset flag here because initGUI, called below, only runs after the loading
		// steps succeed.
		ovo.setIsSubsetData(false); //because we certainly do not get a subset as starting XML File...

		System.out.println("free memory before building ODM DOM = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
		System.out.println("free memory after building ODM DOM = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
		File treeview = ODM2ODMViewTree(xmlfile);
		if(treeview == null)
		{
			JOptionPane.showMessageDialog(new MyJFrame(), "The file does not seem to be a valid XML file", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		System.out.println("free memory before building JTree = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
		odmtree = new ODMTree();
		odmtree.setXMLFile(treeview);
		System.out.println("free memory before calling odmtree.transformXML2Tree() = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");

		odmtree.transformXML2Tree();
		ovo.setOdmtree(odmtree);
		System.out.println("free memory just after calling odmtree.transformXML2Tree() = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
		
		if(xmlfile != null)
		{
			initGUI();
			// Unlike fileOpen, this enables Save HTML regardless of the current menu state.
			menuFileSaveHTML.setEnabled(true);
		}
		System.out.println("free memory after building JTree = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
	}

	

	//---------------------------------------------------------------
	//FURTHER METHODS
	//---------------------------------------------------------------

	/**
	 * ODM2ODMViewTree
	 * transforms the ODM file to a tree view
	 * @param xmlfile
	 * @return the file containing the tree view
	 */

	private File ODM2ODMViewTree(File xmlfile)
	{
		// Fixed output name in the working directory; every call overwrites it, and so does
		// getMetaDataVersionStudies.
		File file = new File("temp.xml");

		System.out.println("ODM version when trying to transform to JTree = " + odmVersion);
		
		StreamSource stylesheet;
        String stylesheetLocation;
        
		// "1.3" uses the 1.3 stylesheet and records "1.3"; "1.3.1" or "1.3.2" use the same
		// stylesheet but record "1.3.1"; any other value, such as "1.2", uses ODM2CyneTix.xsl and
		// records "1.2".
		if(odmVersion.equals("1.3"))
		{
			stylesheet = new StreamSource(new File(transformFile_1_3));
			stylesheetLocation = transformFile_1_3;
			ovo.setOdmVersion("1.3");
		}
		else if(odmVersion.equals("1.3.1") || odmVersion.equals("1.3.2"))
		{
			stylesheet = new StreamSource(new File(transformFile_1_3));
			stylesheetLocation = transformFile_1_3;
			ovo.setOdmVersion("1.3.1");
		}
		else
		{
			stylesheet = new StreamSource(new File(transformFile));
			stylesheetLocation = transformFile;
			ovo.setOdmVersion("1.2");
		}
		StreamResult result = new StreamResult(file);
		
		// Setting this system property before newInstance makes the factory a Saxon one, so Saxon
		// must be on the classpath; the property is JVM-wide and affects every later newInstance
		// call.
		System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
		
		factory = TransformerFactory.newInstance();
		try {
			Transformer t = factory.newTransformer(stylesheet);
			// The parameter is passed as the string "1" or "0", not as a boolean.
			if(options.isUseNameAndOIDForODMTree())
			{
				t.setParameter("USEOIDANDNAME", "1"); 
			}
			else
			{
				t.setParameter("USEOIDANDNAME", "0"); 
			}
			// The ODM file is parsed through the reader from createSAXSource, never by the
			// transformer's default parser. On a transform error null is returned, not the
			// temp.xml of an earlier file.
			t.transform(createSAXSource(xmlfile.toURI().toString()), result);
		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
			return null;
		} catch (TransformerException te) {
			te.printStackTrace();
			return null;
		} 

		return file;
	}


	/**
	 * createSAXSource
	 * @param systemId
	 * @return a source whose reader does not load external entities or DTDs
	 */
	private SAXSource createSAXSource(String systemId) throws TransformerException
	{
		try
		{
			// Namespace awareness is needed so the stylesheets can match elements in the ODM
			// namespace.
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			// With external general and parameter entities off and external DTDs not loaded, a
			// DOCTYPE does not make the parser fetch anything.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			// The system ID is a URI string, so relative references inside the document resolve
			// against it.
			return new SAXSource(xmlReader, new InputSource(systemId));
		}
		catch (ParserConfigurationException pce)
		{
			// Parser setup errors are wrapped so callers handle them together with transformation
			// errors.
			throw new TransformerException(pce);
		}
		catch (SAXException se)
		{
			throw new TransformerException(se);
		}
	}


	/**
	 * DOM2String
	 * @param doc
	 * @return the serialized document
	 */
	private String DOM2String(Document doc)
	{
		// Serializes through the DOM Load and Save registry; returns null when the registry or its
		// implementation cannot be created.
		String xmlstring = null;
		try {
			DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
			DOMImplementationLS impl = 
				(DOMImplementationLS) registry.getDOMImplementation("LS");
			LSSerializer writer = impl.createLSSerializer();
			xmlstring = writer.writeToString(doc);
		}
		catch (ClassNotFoundException cnfe){
			System.out.println("class MainFrame: class DOMImplementatioRegistry not found");
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
		}
		catch (InstantiationException ie)
		{
			ie.printStackTrace();
		}

		return xmlstring;
	}


	//make a new Node with namespace
	private Node makeNodeWithNamespace(Document doc, Node node)
	{
		// Recursively copies elements into doc under the ODM 1.2 namespace; only element children
		// are copied, so text content, comments and processing instructions do not carry over.
		if(node.getNodeType() == Node.ELEMENT_NODE)
		{
			// Every element gets the 1.2 namespace URI and keeps its original qualified name,
			// whatever version it came from.
			Element el = doc.createElementNS("http://www.cdisc.org/ns/odm/v1.2", node.getNodeName());
			//note: impossible to change Document, so need to change its root
			NamedNodeMap attrs = node.getAttributes();

			// The ODM root also gets an explicit xmlns attribute so the namespace appears when
			// serialized.
			if(node.getNodeName().equals("ODM"))
			{
				//set default namespace as attribute
				el.setAttribute("xmlns", "http://www.cdisc.org/ns/odm/v1.2");
			}

			// Attributes are copied by name and value, so an xmlns attribute on the original
			// overwrites the one set above.
			for(int i = 0; i < attrs.getLength(); i++)
			{
				Node att = attrs.item(i);
				el.setAttribute(att.getNodeName(), att.getNodeValue());
			}
			NodeList nl = node.getChildNodes();

			for(int i = 0; i < nl.getLength(); i++)
			{
				if(nl.item(i).getNodeType() == Node.ELEMENT_NODE)
				{
					Node newnode = makeNodeWithNamespace(doc, nl.item(i));
					el.appendChild(newnode);
				}
			}
			return el;
		}
		else
		{
			// Non-element nodes are returned as they are, without being copied.
			return node;
		}
	}

	
	
	/**
	 * get a File object that has the standard ODMV1.2 namespace 
	 * 
	 * @param xmlfile_orig
	 * @return the file with namespace, or null if it could not be read
	 */
	private File getXMLFileWithNamespace(File xmlfile_orig)
	{
		
		// Returns the original file when a 1.2 or 1.3 namespace is found, otherwise a rewritten
		// ODM_temp.xml; sets odmVersion in both cases and returns null when version detection
		// fails.
		File xmlfile = xmlfile_orig; //should have ODM namespace, if not, then it needs to be added ...
		
		String namespaceStringV2 = "xmlns=\"http://www.cdisc.org/ns/odm/v1.2\"";
		String namespaceStringV3 = "xmlns=\"http://www.cdisc.org/ns/odm/v1.3\"";

		String odmVersionString = null;
		
		factory = TransformerFactory.newInstance();
		
		//check if there is a namespace and if we recognize a version
        System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		// The stylesheet writes only the detected version text, which is captured in the
		// StringWriter.
		StreamSource stylesheet = new StreamSource(new File("stylesheets/GetODMNamespaceVersion.xsl"));
		
		try {
			Transformer t = factory.newTransformer(stylesheet);
    		t.transform(createSAXSource(xmlfile.toURI().toString()), result);
    		odmVersionString = sw.toString();
        }
        catch(Exception e)
        {
        	System.out.println("error during transformation using GetODMNamespaceVersion.xsl ");
			e.printStackTrace();
			return null;
        }
        catch(OutOfMemoryError m)
        {
            String message = "<html>Could not load file due to memory problems<br/>" +
            "Please increase the heap space if possible";
            JOptionPane.showMessageDialog(new MyJFrame(), message, "Error", JOptionPane.ERROR_MESSAGE);
			return null;
        }
            
		System.out.println("odmVersionString = " + odmVersionString);
		
		// Matched by prefix: "1.2" gives "1.2", and "1.3" or "1.3.1" both give "1.3".
		if(odmVersionString != null && odmVersionString.startsWith("1.2"))
		{
			odmVersion = "1.2";
			return xmlfile_orig;
		}
		else if(odmVersionString != null && odmVersionString.startsWith("1.3"))
		{
			odmVersion = "1.3";
			return xmlfile_orig;
		}

		//no recognized version: add the ODM 1.2 namespace to the ODM element and drop the DOCTYPE
		BufferedReader input =  null;
		StringBuffer contents = new StringBuffer();
		
		try {
			input = new BufferedReader( new FileReader(xmlfile_orig) );
			String line = null; //not declared within while loop
			while (( line = input.readLine()) != null)
			{
				// Every line whose trimmed text starts with "<ODM " gets the namespace inserted
				// after the tag name; "<ODM FileOID=...>" becomes "<ODM xmlns=\"...v1.2\"
				// FileOID=...>", while a bare "<ODM>" is not matched.
				if(line.trim().startsWith("<ODM "))
				{
					line = line.replaceFirst("<ODM ", "<ODM " + namespaceStringV2 + " ");
					contents.append(line);
				}
				else if(line.trim().startsWith("<!DOCTYPE "))
				{
					// a DOCTYPE over several lines, such as one with an internal subset, is skipped to its end
					String end = line.contains("[") ? "]" : ">";
					while(! line.contains(end))
					{
						line = input.readLine();
					}
					// Nothing of the DOCTYPE is appended; only the line separator below is written
					// in its place.
					int pos = line.indexOf(">");
					line = line.substring(pos);
				}
				else
				{
					contents.append(line);
				}
				// Lines are joined with the platform line separator, so line endings may differ
				// from the source.
				contents.append(System.getProperty("line.separator"));
			}
			input.close();
		} 
		catch (FileNotFoundException ex) 
		{
			// Read errors are only printed; whatever was read so far is still written to
			// ODM_temp.xml.
			ex.printStackTrace();
		}
		catch (IOException ex) 
		{
			ex.printStackTrace();
		}    

		// Fixed name in the working directory, overwritten by each load that needs a rewrite.
		xmlfile = new File("ODM_temp.xml");
		try
		{
			FileWriter out = new FileWriter(xmlfile);
			out.write(contents.toString());
			out.close();
		}
		catch (IOException ioe)
		{
			System.out.println("IO Exception during adding namespace to ODM file");
		}

		// After the rewrite the file is treated as version 1.2.
		odmVersion = "1.2";
		System.out.println("Converted ODM file with ODM file with ODM namespace");
		return xmlfile.getAbsoluteFile();
	}

	
	/**
	 * getMetaDataVersionStudies
	 * @return OID and StudyOID pairs, or null on failure
	 */
	private Vector<String[]> getMetaDataVersionStudies()
	{
		// The list is only logged by viewStudyDesign. A null return means out of memory, a failed
		// transformation or an unparsable result.
		Vector<String[]> v = new Vector<String[]>();
		
		// The result goes to temp.xml, the same file that holds the tree view; the JTree was
		// already built from it, so overwriting it here does not change the tree.
		StreamSource stylesheet = new StreamSource(new File("stylesheets/GetMetaDataVersionStudies.xsl"));
        File tempFile = new File("temp.xml");
        StreamResult result = new StreamResult(tempFile);
        try
        {
            // Reuses the factory created during the last file load.
            Transformer t = factory.newTransformer(stylesheet);
            t.transform(createSAXSource(xmlfile.toURI().toString()), result);
        }
        catch(OutOfMemoryError oome)
        {
            String message = "<html>Could not load file due to memory problems<br/>" +
            "Please increase the heap space if possible";
            JOptionPane.showMessageDialog(new MyJFrame(), message, "Error", JOptionPane.ERROR_MESSAGE);
			return null;
        }
        catch (TransformerConfigurationException tce)
        {
        	tce.printStackTrace();
        	return null; //temp.xml still holds the tree view
        } 
        catch (TransformerException te)
        {
        	te.printStackTrace();
        	return null;
        }
    	
        //get results into a NodeList and iterate through it
        
        Document resultDoc = buildDOMDocumentFromFile(tempFile);
		// buildDOMDocumentFromFile has already shown an error dialog when it returns null.
		if(resultDoc == null)
		{
			return null;
		}
		
        Node root = resultDoc.getDocumentElement();
        NodeList nodes = root.getChildNodes();
        
        // Each child node of the result root gives one pair; <MetaDataVersion OID="MDV.1"
        // StudyOID="S.1"/> gives {"MDV.1", "S.1"}, and a missing attribute leaves its slot null.
        for(int i = 0; i < nodes.getLength(); i ++)
        {
        	Node n = nodes.item(i);
        	if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("MetaDataVersion"))
        	{
        	}
        	
        	String[] s = new String[2];
        	s[0] = null;
        	s[1] = null;
        	
        	if(n.getAttributes().getNamedItem("OID") != null)
        	{
        		s[0] = n.getAttributes().getNamedItem("OID").getNodeValue();
        	}
        	if(n.getAttributes().getNamedItem("StudyOID") != null)
        	{
        		s[1] = n.getAttributes().getNamedItem("StudyOID").getNodeValue();
        	}
        	
        	
        	v.add(s);
        }
        
        return v;
	}
	
	
	/**
	 * Turns each tree selection into a new HeavyThread chained to the previous one, so renders for
	 * one tree run one after another.
	 */
	protected class TreeListener implements TreeSelectionListener
	{
		private Document xmldoc;
		private JFrame parentFrame;
		//making sure we only use the attribute stylesheets
		private String stylesheetfile = "ODMAttributes.xsl";
		private HeavyThread heavy;
		private SimpleThread simple;
		/**
		 * Kept so the latest selection can be retrieved later through getLastEvent.
		 */
		private TreeSelectionEvent lastTreeSelectionEvent = null;
		
		public TreeListener()
		{
		}

		public void setParentFrame(JFrame parentFrame)
		{
			this.parentFrame = parentFrame;
		}

		/**
		 * Runs on the Swing event thread; the pane reset below happens even when the event carries
		 * no usable node.
		 */
		public void valueChanged(TreeSelectionEvent tse)
		{

			System.out.println("value changed");
			htmlpane.setBlankHTML();
			ovo.setIsSubsetData(false); //if that was the case, it is taken back to false
			tableLoaded = false;
			int dividerLocation = splitpane.getDividerLocation();
			// Puts the HTML panel back on the right, since a PDF render may have replaced it, and
			// restores the divider the user set.
			splitpane.setRightComponent(htmlpane.getHTMLPanel());
			splitpane.setDividerLocation(dividerLocation);
			tableLoaded = true;

			System.out.println("free memory at tree selection event = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");

			if (tse == null) return;
			lastTreeSelectionEvent = tse;
			
			JTree thisTree = (JTree)tse.getSource();
			TreePath treePath = tse.getNewLeadSelectionPath();
			if(treePath == null) return;
			
			Object[] objarry = treePath.getPath();
			if(treePath == null || thisTree == null) return; 

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)thisTree.getLastSelectedPathComponent();

			if (node == null) return;

			if(node.isLeaf())
			{
				//show the "working" page before the heavy thread starts, so it never follows the result
				simple = null;
				simple = new SimpleThread();
				// run is invoked directly rather than through start, so the working page is set on
				// this thread and no second thread is created.
				simple.run();
			}

			// The old thread is passed to the new one, which joins it before doing any work.
			HeavyThread previous = heavy;
			if(heavy != null)//close previous heavy thread
			{
				// killThread does not interrupt the earlier thread. It only marks it ready, which
				// ends its LoadBlinker loop, and clears its event and result, so a run that has not
				// started yet stops at once. A run under way goes on; the new thread waits for it
				// before it writes the same temp files.
				heavy.killThread();
				heavy = null;
			}

			// Non-leaf selections also start a thread; it blanks the pane and returns without
			// querying.
			heavy = new HeavyThread();
			heavy.previous = previous;
			heavy.setTreeSelectionEvent( tse ); 
			heavy.start();
			tse = null;
		}
		
		
		public TreeSelectionEvent getLastEvent()
		{
			return lastTreeSelectionEvent;
		}
	}


	/**
	 * Renders one selection in stages: query, extend the results into resultdoc_extended.xml,
	 * transform that into temp.xhtml, then show or save; skipQuery and skipHTMLGeneration let the
	 * settings dialog rerun only the later stages.
	 */
	protected class HeavyThread extends Thread
	{
		private TreeSelectionEvent tse;
		/**
		 * Polled by LoadBlinker from its own thread; true means this run has finished or was
		 * killed.
		 */
		private boolean isReady = false;
		/**
		 * True only during the show/save stage, when LoadBlinker switches to the loading message.
		 */
		private boolean isLoading = false;
		private Document resultdoc;
		private StreamSource stylesheet;
		private boolean skipQuery = false;
		private boolean skipHTMLGeneration = false;
		private HeavyThread previous; // the thread this one replaces; it must end first
		/**
		 * Set only by showPDFExternal; the next run destroys the process it started.
		 */
		Process p;

		public HeavyThread()
		{			
		}
		
		public void killThread()
		{
			tse = null;
			isReady = true;
			resultdoc = null;
		}

		public void setSkipQuery(boolean skipQuery)
		{
			this.skipQuery = skipQuery;
		}

		public void setSkipHTMLGeneration(boolean skipHTMLGeneration)
		{
			this.skipHTMLGeneration = skipHTMLGeneration;
		}
		
		public void setTreeSelectionEvent( TreeSelectionEvent tse )
		{
			this.tse = tse;
		}

		public void run()
		{
			// An interrupt while waiting for the previous thread ends this one without rendering
			// anything.
			if(previous != null)
			{
				try {
					previous.join();
				} catch (InterruptedException ie) {
					return;
				}
				previous = null;
			}

			if(p != null)
			{
				p.destroy();
				p = null;
			}
			// Flags are reset at the start of each run, since killThread may have set isReady
			// earlier.
			isReady = false;
			isLoading = false;

			if(! skipQuery)
			{
				TreeSelectionEvent tse = this.tse; //read once, as killThread clears the field
				if(tse == null) return; //killed before it started
				
				JTree thisTree = (JTree)tse.getSource();
				TreePath treePath = tse.getNewLeadSelectionPath();
				if(treePath == null) return;

				// The default panel status; other code may change it before the XHTML stage
				// chooses its stylesheet.
				ovo.setXhtmlPanelStatus(ovo.PANELFROMTREEORNORMAL); //as first hypothesis - later, this can still be different.

				Object[] objarry = treePath.getPath();

				if(treePath == null || thisTree == null) return; 

				DefaultMutableTreeNode node = (DefaultMutableTreeNode)thisTree.getLastSelectedPathComponent();

				System.out.println("node = " + node);
				
				if(node == null)
				{
					return;
				}

				NodeObject no = (NodeObject)node.getUserObject();

				// Non-leaf nodes have no query: row 0, the root, leaves tableLoaded as it is, and
				// any other row clears it.
				if(! node.isLeaf()) //the user has selected a node that does not have a query
				{
					htmlpane.setBlankHTML();
					if(odmtree.getSelectionRows()[0] != 0)
					{
						tableLoaded = false; //not for the root
					}
					isReady = true;
					return;
				}

				// Every return after this point sets isReady first, which ends the blinker's loop.
				LoadBlinker blinker = new LoadBlinker(this);
				blinker.start();

				String forEach = "";

				//path of the parent nodes, without the selected node
				for(int i = 0; i< objarry.length-1; i++)
				{
					if(i > 0)
					{
						forEach += "/";
					}

					forEach += objarry[i].toString();
				}
				String nodeName = no.getLabel();

				String xpath = no.getXpath();

				String type = no.getType();
				boolean additionalinfo = false;

				// Extra information is requested, and the data is treated as clinical, only when
				// the joined path starts with "/Clinical".
				if(forEach.startsWith("/Clinical"))
				{
					additionalinfo = true;
				}

				if(forEach.startsWith("/Clinical"))
				{
					isClinicalData = true;
				}
				else
				{
					isClinicalData = false;
				}

				System.out.println("free memory just before creating resultdoc = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
				System.out.println("searching file " + xmlfile.getName() + " XPath = " + xpath);

				boolean isAttributeXPathExpression = false;
				// An XPath containing "/@" selects an attribute, e.g. ".../ItemData/@Value".
				if(xpath.contains("/@"))
				{
					isAttributeXPathExpression = true;
				}
				resultdoc = xpm.query(xmlfile, xpath, additionalinfo, type, isAttributeXPathExpression );

				System.out.println("free memory just after creating resultdoc = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
				
				// A null result either means no data or, when xpm reports it, that memory ran out.
				if(resultdoc == null)
				{
					if(! xpm.isOutOfMemory())
					{
						htmlpane.setNoDataAvailable();
						tableLoaded = true;
						isReady = true;
						return;
					}
					else
					{
						htmlpane.setOutOfMemoryHTML();
						tableLoaded = false;
						OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
						d.displayMessage();
						isReady = true;
						System.gc(); //to ensure that all memory can be cleared
						return;
					}
				}

				//read the stylesheet
				stylesheet = new StreamSource(new File(resultsExtenderStylesheet));
				
				//release the result document
				resultdoc = null;
				System.gc(); //to ensure that all memory can be cleared
				
				/*
				 * then, transform the results with Results_extender.xsl
				 */
				StreamSource src = new StreamSource("resultdoc.xml");
	    
				//use Saxon as the XSLT processor
				System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
				
				StreamResult result = new StreamResult(new File("resultdoc_extended.xml")); 

				System.gc(); //to ensure that all memory can be cleared
				
				try
				{
					Transformer t = factory.newTransformer(stylesheet);
					
					//pass the URI of the ODM file as parameter
					t.setParameter("ODMDOC", xmlfile.toURI()); 
					// Any document the stylesheet loads goes through createSAXSource; href
					// resolves against base, e.g. base "file:/d/a.xsl" with href "odm.xml" gives
					// "file:/d/odm.xml", and an empty or null base uses href alone.
					t.setURIResolver(new URIResolver() {
						public Source resolve(String href, String base) throws TransformerException
						{
							try
							{
								URI uri = (base == null || base.length() == 0) ? new URI(href) : new URI(base).resolve(href);
								return createSAXSource(uri.toString());
							}
							catch (URISyntaxException use)
							{
								throw new TransformerException(use);
							}
						}
					});

					t.transform(src, result);
				}
				catch(OutOfMemoryError m)
				{
					System.out.println("OUT OF MEMORY during results extender transformation parsing");
					htmlpane.setOutOfMemoryHTML(); 
					tableLoaded = false;
					showOutOfMemoryMessage(null);
					isReady = true;
					System.gc(); //to ensure that all memory can be cleared
					return;
				}
				catch(Exception e)
				{
					// the next step would show the results of an earlier selection
					System.out.println("error during transformation using resultsExtenderStylesheet ");
					e.printStackTrace();
					htmlpane.setNoDataAvailable();
					tableLoaded = false;
					isReady = true;
					return;
				}
				resultdoc = null;
				System.gc(); //to ensure that all memory can be cleared
			}
			
			if(! skipHTMLGeneration)
			{
				
				//REAL XHTML GENERATION
				stylesheet = new StreamSource(new File(stylesheetfile));
				
				if(ovo.getXhtmlPanelStatus() == ovo.PANELAUDITRECORDSSIMPLESTATS)
				{
					//feed the transform with AuditRecordsStatistics_stylesheet.xsl instead
					stylesheet = new StreamSource(ovo.getAuditRecordsStatistics_stylesheet());
				}
	
				System.out.println("using stylesheet = " + stylesheetfile);
				
				StreamSource src2 = new StreamSource(new File("resultdoc_extended.xml")); 
	
				File htmlFile = new File("temp.xhtml");
				StreamResult result2 = new StreamResult(htmlFile); 
	
				try
				{
					Transformer t = factory.newTransformer(stylesheet);
					
					// Only the value passed to the stylesheet is adjusted; Options keeps the
					// user's choice.
					int itemGroupPresentation = options.getItemGroupPresentation();
					
					if(itemGroupPresentation == 1 && ovo.isSubsetData()) //subset & split by Page not allowed
					{
						itemGroupPresentation = 2; //transpose
					}
					t.setParameter("ITEMGROUPPRESENTATION", new Integer(itemGroupPresentation));
					
					t.setParameter("ODMVERSION", odmVersion);
					
					// Boolean settings reach the stylesheet as the strings "true" or "false".
					String showInvestigatorInfoString = "false";
					if(options.isShowInvestigatorInfo())
					{
						showInvestigatorInfoString = "true";
					}
					t.setParameter("SHOWINVESTIGATORINFO", showInvestigatorInfoString);
					
					String showSiteInfoString = "false";
					if(options.isShowSiteInfo())
					{
						showSiteInfoString = "true";
					}
					t.setParameter("SHOWSITEINFO", showSiteInfoString);
					
					if(options.getFontSize() != null)
					{
						t.setParameter("FONTSIZE", options.getFontSize());
					}
	
					String addHyperLinksToMetaDataString = "false";
					if(options.isAddHyperLinkToMetaData())
					{
						addHyperLinksToMetaDataString = "true";
					}
					t.setParameter("ADDHYPERLINKSTOMETADATA", addHyperLinksToMetaDataString);
					
					String addHyperLinksToAdminDataString = "false";
					if(options.isAddHyperLinkToAdminData())
					{
						addHyperLinksToAdminDataString = "true";
					}
					t.setParameter("ADDHYPERLINKSTOADMINDATA", addHyperLinksToAdminDataString);
					
					String dateTimeStampAsTextString = "false";
					if(options.isDateTimeStampAsText())
					{
						dateTimeStampAsTextString = "true";
					}
					t.setParameter("DATETIMESTAMPASTEXT", dateTimeStampAsTextString);
					
					// The three inheritance parameters are set only when true; otherwise they are
					// absent and the stylesheet's defaults apply.
					if(options.isInheritAuditRecords())
					{
						t.setParameter("INHERITAUDITRECORDS", "true");
					}
					
					if (options.isInheritSignatures()) {
						t.setParameter("INHERITSIGNATURES", "true");
					}
					
					if (options.isInheritAnnotations()) {
						t.setParameter("INHERITANNOTATIONS", "true");
					}
					
					t.transform(src2, result2);
				}
				catch(OutOfMemoryError m)
				{
					System.out.println("OUT OF MEMORY during transformation to XHTML");
					htmlpane.setOutOfMemoryHTML(); 
					tableLoaded = false;
					showOutOfMemoryMessage(null);
					isReady = true;
					System.gc(); //to ensure that all memory can be cleared
					return;
				}
				// a failed transformation leaves an earlier temp.xhtml, which is neither shown nor saved
				catch (TransformerConfigurationException tce){
					tce.printStackTrace();
					htmlpane.setNoDataAvailable();
					tableLoaded = false;
					isReady = true;
					return;
				} 
				catch (TransformerException te){
					te.printStackTrace();
					htmlpane.setNoDataAvailable();
					tableLoaded = false;
					isReady = true;
					return;
				}
				
			}

			//show or save the results
			isLoading = true;

			System.out.println("XX: free memory before displaying HTML = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");

			File fileToShow = null;

			try
			{
				System.out.println("free memory after removing previous HTML = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");

				// Four show/save options are handled; any other value skips this stage but still
				// marks the run finished.
				if(options.getShow_Save_Option() == options.SHOW_HTML)
				{
					fileToShow = new File("temp.xhtml");
					// Checks the stored presentation option, not the value adjusted for subset
					// data above.
					if(isClinicalData && options.getItemGroupPresentation() == 1) //only in case of split/by page of subject/epoch values, the CSV export button is allowed
					{
						htmlpane.setAllowCSVExport(true);
					}
					else
					{
						htmlpane.setAllowCSVExport(false);
					}
					
					htmlpane.setPrintAsPDF(false);
					htmlpane.createHTML_PDF_Doc();

					// Swapping the right component would reset the divider, so its position is
					// read first and restored after.
					int dividerLocation = splitpane.getDividerLocation(); 
					splitpane.setRightComponent(htmlpane.getHTMLPanel());
					splitpane.setDividerLocation(dividerLocation);

					tableLoaded = true;
					if(htmlpane.isOutOfMemory())
					{
						showOutOfMemoryMessage(fileToShow);
					}
				}
				else if(options.getShow_Save_Option() == options.SHOW_PDF)
				{
					fileToShow = new File("temp.pdf");
					System.out.println("user selected to show as PDF");
					
					htmlpane.setPrintAsPDF(true);
					htmlpane.createHTML_PDF_Doc();
					pdfpane.setPDFDoc("temp.pdf"); //note that this must be set AFTER calling "createHTML_PDF_Doc()" !
					
					int dividerLocation = splitpane.getDividerLocation(); 
					splitpane.setRightComponent(pdfpane.getPDFPanel());
					splitpane.setDividerLocation(dividerLocation);

					tableLoaded = true;
					if(htmlpane.isOutOfMemory())
					{
						showOutOfMemoryMessage(fileToShow);
					}
				}
				else if(options.getShow_Save_Option() == options.SAVE_HTML)
				{
					// The save dialog is opened from this worker thread, and the user chooses
					// where temp.xhtml is copied.
					saveFile("HTML");
					htmlpane.setDone();
				}
				else if(options.getShow_Save_Option() == options.SAVE_PDF)
				{
					// The PDF document is created first, and then the user chooses where temp.pdf
					// is copied.
					htmlpane.setPrintAsPDF(true);
					htmlpane.createHTML_PDF_Doc();
					saveFile("PDF");
					htmlpane.setDone();
				}
			}
			catch(OutOfMemoryError oome)
			{
				System.out.println("OUT OF MEMORY during showing HTML/PDF");
				htmlpane.setOutOfMemoryHTML();
				tableLoaded = false;
				showOutOfMemoryMessage(fileToShow);
				isReady = true;
				System.gc(); //to ensure that all memory can be cleared
			}
			
			
			System.out.println("free memory after displaying HTML = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
			// Normal completion clears isLoading and sets isReady, which stops the blinker.
			isLoading = false;
			isReady = true;
			return;
		}

		/**
		 * Returns true once run has finished or killThread has been called.
		 */
		public boolean isReady() //"is Done" instead of "isReady"
		{
			return isReady;
		}

		public boolean isLoading()
		{
			return isLoading;
		}

		/**
		 * showOutOfMemoryMessage
		 *
		 */
		private void showOutOfMemoryMessage(File f)
		{
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(f);
			d.displayMessage();

		}
		
		/**
		 * saveFile
		 */
		private void saveFile(String type)
		{
			String[] htmlSuffix = { ".html" , ".HTML" };
			String[] pdfSuffix = { ".pdf" , ".PDF" };
			String[] fileSuffix = htmlSuffix;
			String htmlTitle = "HTML files";
			String pdfTitle = "PDF files";
			String title = htmlTitle;
			if (type.equals("HTML"))
			{
				fileSuffix = htmlSuffix;
				title = htmlTitle;
			}
			else if (type.equals("PDF"))
			{
				fileSuffix = pdfSuffix;
				title = pdfTitle;
			}
			JFileChooser fch=new JFileChooser("C:\\");
			FileFilter filefilter = new ExtensionFilter(title,fileSuffix);
			fch.addChoosableFileFilter(filefilter);
			if(fch.showSaveDialog(new MyJFrame())==JFileChooser.APPROVE_OPTION)
			{
				File saveFile=fch.getSelectedFile();

				if (type.equals("HTML") && (! saveFile.toString().endsWith(".html") && ! saveFile.toString().endsWith(".HTML")))
				{
					saveFile = new File(saveFile.getAbsoluteFile() + ".html");
				}
				else if (type.equals("PDF") && (! saveFile.toString().endsWith(".pdf") && ! saveFile.toString().endsWith(".PDF")))
				{
					saveFile = new File(saveFile.getAbsoluteFile() + ".pdf");
				}


				if(saveFile.exists()){
					String message = "The file " + saveFile.getName() + " already exists. Overwrite ?";
					int option = JOptionPane.showConfirmDialog(new MyJFrame(), message , "Warning", JOptionPane.OK_CANCEL_OPTION);
					if(option != JOptionPane.OK_OPTION)
					{
						return;
					}
				}
				File inputFile = new File("temp.xhtml");
				if (type.equals("PDF"))
				{
					inputFile = new File("temp.pdf");
				}
				try (InputStream in = new FileInputStream(inputFile);
					OutputStream out = new FileOutputStream(saveFile))
				{
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(new MyJFrame(), "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		


		/**
		 * Starts an external viewer from a fixed executable path plus the file location, keeping
		 * the process in p so the next run can destroy it; a failure to start is only printed.
		 */
		private void showPDFExternal(String fileLocation)
		{
			System.out.println("trying to run external PDF Viewer");
			try {  
				Runtime rt = Runtime.getRuntime();
				p = rt.exec("C:\\Program Files\\Adobe\\Acrobat 7.0\\Reader\\AcroRd32.exe " + fileLocation);
				InputStream is = p.getInputStream();
				OutputStream os = p.getOutputStream();
				InputStream err = p.getErrorStream(); 
			}
			catch(Exception exc)
			{
				System.out.println("Acrobat exception");

			}

		}



	}

	
	/**
	 * Its only task is to show the working page and clear tableLoaded; TreeListener calls run
	 * directly.
	 */
	protected class SimpleThread extends Thread
	{		
		public SimpleThread()
		{

		}

		public void run()
		{
			htmlpane.setWorkingHTML();
			tableLoaded = false;
		}
	}

	/**
	 * Flips the status bar between a red and a plain message every 500 ms, a one-second cycle,
	 * until its HeavyThread reports ready, then shows "Status: Done".
	 */
	protected class LoadBlinker extends Thread
	{
		HeavyThread thr;
		String workingString = "Status: Working";
		String workingStringRed = "<html><font color=\"red\">Status: Working</font></html>";

		String loadingString = "Status: Loading HTML - just a moment please ...";
		String loadingHTMLString = "Status: Loading HTML - just a moment please ...";
		String loadingPDFString = "Status: Loading PDF - just a moment please ...";
		public LoadBlinker(HeavyThread thr)
		{
			this.thr = thr;
		}

		public void run()
		{
			// && binds tighter than ||, so this reads as (options non-null and SHOW_PDF) or
			// SAVE_PDF; either PDF mode gives the PDF loading text.
			if(options != null && options.getShow_Save_Option() == options.SHOW_PDF || options.getShow_Save_Option() == options.SAVE_PDF )
			{
				loadingString = loadingPDFString;
			}

			while(!thr.isReady())
			{
				try
				{
					statusBar.setText(workingStringRed);
					sleep(500);
					// Reads the field directly; once loading starts, the plain half of each cycle
					// shows the loading text.
					if(!thr.isLoading)
					{
						statusBar.setText(workingString);
					}
					else
					{
						statusBar.setText(loadingString);
					}
					sleep(500);
				}
				catch(InterruptedException ie){
					// An interrupt is only printed, and the loop keeps polling.
					ie.printStackTrace();
				}
				catch(OutOfMemoryError oome)
				{
					System.out.println("out of memory in class LoadBlinker");
				}
			}
			statusBar.setText("Status: Done");
			System.gc(); //to ensure that all memory can be cleared
			System.out.println("free memory when done = " + Runtime.getRuntime().freeMemory()/1000000 + " MB");
		}

	}

	
}
