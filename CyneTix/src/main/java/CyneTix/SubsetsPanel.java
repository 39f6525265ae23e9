package CyneTix;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Panel of selection lists for building a subset of an ODM file. It runs in one of two modes,
 * clinical data or audit records, and the mode must be set before init.
 */
public class SubsetsPanel extends JPanel {

	private Font myfont = new Font("Arial", Font.BOLD, 12);
	private File xmlfile = null;
	
	/** indicates that panel is for viewing the clinical data subset */
	protected int CLINICALDATASUBSET = 0;
	/** indicates that panel is for viewing the audit records subset */
	protected int AUDITRECORDSSUBSET = 1;
	
	/** indicates the type of this subset panel (clinical or audit records) */
	private int subsetPanelType = CLINICALDATASUBSET;
	
	private String[] studies;
	private String[] metadataversions;
	private String[] metadataversions_names;
	// set while a repopulation refills a list, whose cleared selection is no change of the user's
	private boolean ignoreSelectionChanges = false;
	private String[] sites;
	private String[] sites_names;
	private String[] investigators;
	private String[] investigators_names;
	private String[] subjects;
	private String[] studyevents;
	private String[] studyevents_names;
	private String[] forms;
	private String[] forms_names;
	private String[] itemgroups;
	private String[] itemgroups_names;
	private String[] items;
	private String[] item_names;
	
	// auditrecords subset fields
	private String[] auditors;
	private String[] auditors_names;
	private String[] auditlocations;
	private String[] auditlocations_names;
	
	/** studies panel */
	private SingleSubsetPanel ssp_studies;
	/** metadataversions panel */
	private SingleSubsetPanel ssp_metadataversions;
	/** sites panel */
	private SingleSubsetPanel ssp_sites;
	/** investigators panel */
	private SingleSubsetPanel ssp_investigators;
	/** subjects panel */
	private SingleSubsetPanel ssp_subjects;
	/** studyevents panel */
	private SingleSubsetPanel ssp_studyevents;
	/** forms panel */
	private SingleSubsetPanel ssp_forms;
	/** itemgroups panel */
	private SingleSubsetPanel ssp_itemgroups;
	/** items panel */
	private SingleSubsetPanel ssp_items;
	
	// panels belonging to the Audit Records Subset

	/** auditors panel */
	private SingleSubsetPanel ssp_auditors;
	
	/** auditlocations panel */
	private SingleSubsetPanel ssp_auditlocations;

	
	private File currentStylesheetfile;
	
	private CyneTixObjects ovo;
	private JButton displayButton;
	/** button to reset value in lists */
	private JButton resetButton;
	/** button to display simple stats related with audit records */
	private JButton simpleStatsButton;
	private Color displayButtonColor = Color.cyan;
	private Color resetButtonColor = Color.yellow;
	private Color simpleStatsButtonColor = Color.green;
	private Color disabledColor = Color.red;
	// status bar taken from ovo
	private JLabel statusBar;
	
	private XPathMatcher_VTD matcher;
	
	/** Audit Records Subset XPathMatcher */
	private XPathMatcher_VTD auditMatcher;
	
	private Options options = Options.getInstance();

	JFrame frame; // variable declares a frame
	TransformerFactory factory;

	public void init() {
		// Preconditions: setCyneTixObjects and setSubsetPanelType must be called before init,
		// because ovo is read here and the panel type is read by inventorize and createPanel.
		xmlfile = ovo.getXMLFile();
		
		statusBar = ovo.getStatusBar();

		matcher = new XPathMatcher_VTD(xmlfile);
		
		// add match to ovo in order to control memory usage
		matcher.setCyneTixObjects(ovo);
		
		// init audit records XPathMatcher
		auditMatcher = new XPathMatcher_VTD(new File("AuditRecords.xml"));
		// AuditRecords.xml is a fixed name resolved against the working directory. It is opened
		// even for the clinical panel type.
		auditMatcher.setCyneTixObjects(ovo);
		
		// inventorize must run before createPanel, which builds each list from the arrays
		// inventorize fills.
		inventorize();
		createPanel();

		// an anonymous class is created to catch the JList events.
		MyJList studyList = ssp_studies.getList();
		// The list name is the key that listValueChanged, RepopulateListThread and getOIDsSelected
		// use to find the matching OID array. Renaming a list breaks those lookups.
		studyList.setName("Study");
		studyList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, studyList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList metaDataVersionList = ssp_metadataversions.getList();
		metaDataVersionList.setName("MetaDataVersion");
		metaDataVersionList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, metaDataVersionList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList siteList = ssp_sites.getList();
		siteList.setName("Site");
		siteList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, siteList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList investigatorList = ssp_investigators.getList();
		investigatorList.setName("Investigator");
		investigatorList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, investigatorList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList subjectList = ssp_subjects.getList();
		subjectList.setName("Subject");
		subjectList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, subjectList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList studyEventList = ssp_studyevents.getList();
		studyEventList.setName("StudyEvent");
		studyEventList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, studyEventList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList formList = ssp_forms.getList();
		formList.setName("Form");
		formList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, formList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList itemGroupList = ssp_itemgroups.getList();
		itemGroupList.setName("ItemGroup");
		itemGroupList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, itemGroupList);
			}
		});
		// an anonymous class is created to catch the JList events.
		MyJList itemList = ssp_items.getList();
		itemList.setName("Item");
		itemList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent le) {
				listValueChanged(le, itemList);
			}
		});

		// Selecting the first study fires the Study listener attached above, which narrows the
		// dependent lists to that study. The listeners must therefore be attached before this
		// line.
		ssp_studies.getList().setSelectedIndex(0);
	}


	/**
	 * get info about all permutations of Site, Investigator.
	 * Study, MetaDataVersion, Subject, StudyEvent Form, ItemGroup and Item
	 * in this instance of ClinicalData, then build several lists 
	 * that will be used to display subsets
	 */
	private void inventorize() {

		// this query gets all StudyOIDs
		String xpath = "/*[name()='ODM']/*[name()='ClinicalData']/@StudyOID";

		// Fills every OID array and its parallel names array. OIDs come from the ClinicalData part
		// of the file; names come from the Study/MetaDataVersion defs or from AdminData. On out of
		// memory it shows a message and returns, leaving the remaining arrays as they were.
		Document doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			 
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		
		// getListFromDOM makes the OIDs unique, so each array lists an OID once, however many
		// ClinicalData elements use it.
		studies = getListFromDOM(doc, "StudyOID");

		// this query gets all metadataversionOIDs
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/@MetaDataVersionOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		
		metadataversions = getListFromDOM(doc, "MetaDataVersionOID");

		// now get the names of all metadataversions from the study
		// initialize with the names from the OIDs
		// then, replace the names by the actual names if some can be found
		metadataversions_names = new String[metadataversions.length];
		// Names start as copies of the OIDs, and index i of a names array always pairs with index
		// i of its OID array. An OID with no def, or with an empty Name, keeps its OID as the
		// displayed text.
		for (int i = 0; i < metadataversions.length; i++)
			metadataversions_names[i] = metadataversions[i];
		for (int i = 0; i < metadataversions_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']"
					+ "[@OID='"
					+ metadataversions[i]
					+ "']" + "/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			// Only the first Name is used if several defs share the OID.
			if (results.length > 0 && !results[0].equals(""))
				metadataversions_names[i]= results[0];
		}


		// this query gets all sites OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']"
			+ "/*[name()='SiteRef']/@LocationOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		sites = getListFromDOM(doc, "LocationOID");
		// now get the names of all sites from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		sites_names = new String[sites.length];
		for (int i = 0; i < sites.length; i++)
			sites_names[i] = sites[i];
		for (int i = 0; i < sites_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='AdminData']/*[name()='Location']"
					+ "[@OID='" + sites[i] + "']/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			if (results.length > 0 && !results[0].equals(""))
				sites_names[i] = results[0];
		}

		// this query gets all investigators OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']"
			+ "/*[name()='InvestigatorRef']/@UserOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		
		investigators = getListFromDOM(doc, "UserOID");
		// now get the names of all investigators from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		investigators_names = new String[investigators.length];
		for (int i = 0; i < investigators.length; i++)
			investigators_names[i] = investigators[i];
		for (int i = 0; i < investigators_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='AdminData']/*[name()='User']"
					+ "[@OID='" + investigators[i] + "']/*[name()='FullName']";
			// FullName is a child element, not an attribute, so this query selects elements and
			// getListFromDOM reads their text.
			doc = matcher.query(xpath, true, false);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "FullName");
			if (results.length > 0 && !results[0].equals(""))
				investigators_names[i] = results[0];
		}

		// the query gets all subjects
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/"
			+ "*[name()='SubjectData']/@SubjectKey";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		// Subjects have no names array; the SubjectKey is shown as it is.
		subjects = getListFromDOM(doc, "SubjectKey");

		// this query gets all studyevents OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']/*[name()='StudyEventData']"
			+ "/@StudyEventOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		studyevents = getListFromDOM(doc, "StudyEventOID");
		// now get the names of all studyevents from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		studyevents_names = new String[studyevents.length];
		for (int i = 0; i < studyevents.length; i++)
			studyevents_names[i] = studyevents[i];
		for (int i = 0; i < studyevents_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']"
					+ "/*[name()='StudyEventDef']" + "[@OID='"
					+ studyevents[i] + "']" + "/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			if (results.length > 0 && !results[0].equals(""))
				studyevents_names[i] = results[0];
		}

		// this query gets all forms OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']/*[name()='StudyEventData']"
			+ "/*[name()='FormData']/@FormOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		forms = getListFromDOM(doc, "FormOID");
		// now get the names of all forms from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		forms_names = new String[forms.length];
		for (int i = 0; i < forms.length; i++)
			forms_names[i] = forms[i];
		for (int i = 0; i < forms_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']"
					+ "/*[name()='FormDef']" + "[@OID='" + forms[i] + "']"
					+ "/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			if (results.length > 0 && !results[0].equals(""))
				forms_names[i] = results[0];
		}

		// this query gets all itemgroups OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']"
			+ "/*[name()='StudyEventData']" 
			+ "/*[name()='FormData']/*[name()='ItemGroupData']"
			+ "/@ItemGroupOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		itemgroups = getListFromDOM(doc, "ItemGroupOID");
		// now get the names of all itemgroups from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		itemgroups_names = new String[itemgroups.length];
		for (int i = 0; i < itemgroups.length; i++)
			itemgroups_names[i] = itemgroups[i];
		for (int i = 0; i < itemgroups_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']"
					+ "/*[name()='ItemGroupDef']" + "[@OID='"
					+ itemgroups[i] + "']" + "/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			if (results.length > 0 && !results[0].equals(""))
				itemgroups_names[i] = results[0];
		}

		// this query gets all items OID
		xpath = "/*[name()='ODM']/*[name()='ClinicalData']/*[name()='SubjectData']"
			+ "/*[name()='StudyEventData']" 
			+ "/*[name()='FormData']/*[name()='ItemGroupData']/*[name()='ItemData']"
			+ "/@ItemOID";
		doc = matcher.query(xpath, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return;
		}
		items = getListFromDOM(doc, "ItemOID");
		// now get the names of all items from the study
		// initialize with the names from the OIDs
		// then, replace the names by the real names if any name can be found
		item_names = new String[items.length];
		for (int i = 0; i < items.length; i++)
			item_names[i] = items[i];
		for (int i = 0; i < item_names.length; i++) {
			xpath = "/*[name()='ODM']/*[name()='Study']/*[name()='MetaDataVersion']"
					+ "/*[name()='ItemDef']" + "[@OID='"
					+ items[i] + "']" + "/@Name";
			doc = matcher.query(xpath, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			String[] results = getListFromDOM(doc, "Name");
			if (results.length > 0 && !results[0].equals(""))
				item_names[i] = results[0];
		}

		//////////////////////////////////////////////////////////////////////////////////////
		// start audit record subset fields
		//////////////////////////////////////////////////////////////////////////////////////
		
		if (subsetPanelType == AUDITRECORDSSUBSET) {
			// this query gets the OIDs of the users who have made changes to data
			xpath = "/AuditRecords/AuditRecord/UserOID";
			// The audit lists are read from AuditRecords.xml through auditMatcher. Their display
			// names are still resolved against AdminData in the ODM file through matcher.
			doc = auditMatcher.query(xpath, true, false);
			// OODM - it is also necessary to check for out of memory
			if (auditMatcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			// When the audit file yields no document, auditors is left unset and no names are
			// looked up.
			if (doc != null) {
				auditors = getListFromDOM(doc, "UserOID");
				// now get the names of all auditors from the study
				// initialize with the names from the OIDs
				// then, replace the names by the real names if any name can be found
				auditors_names = new String[auditors.length];
				for (int i = 0; i < auditors_names.length; i++) {
					auditors_names[i] = auditors[i];

					xpath = "/*[name()='ODM']/*[name()='AdminData']/*[name()='User']"
						+ "[@OID='" + auditors[i] + "']/*[name()='FullName']";
					System.out.println("XPATH = "+xpath);
					doc = matcher.query(xpath, true, false);
					// OODM - it is also necessary to check for out of memory
					if (matcher.isOutOfMemory()) {
						OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
						d.displayMessage();
						return;
					}
					String[] results = getListFromDOM(doc, "FullName");
					if (results.length > 0 && !results[0].equals(""))
						auditors_names[i] = results[0];
				}
			} else {
				System.out.println("no auditors");
			}
			
			// this query gets the locations where the AuditRecords took place
			xpath = "/AuditRecords/AuditRecord/LocationOID";
			doc = auditMatcher.query(xpath, true, false);
			// OODM - it is also necessary to check for out of memory
			if (auditMatcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			if (doc != null) {
				auditlocations = getListFromDOM(doc, "LocationOID");
				// now get the names of all auditlocations from the study
				// initialize with the names from the OIDs
				// then, replace the names by the real names if any name can be found
				auditlocations_names = new String[auditlocations.length];
				for (int i = 0; i < auditlocations_names.length; i++) {
					auditlocations_names[i] = auditlocations[i];

					xpath = "/*[name()='ODM']/*[name()='AdminData']/*[name()='Location']"
						+ "[@OID='" + auditlocations[i] + "']/@Name";
					doc = matcher.query(xpath, true, true);
					// OODM - it is also necessary to check for out of memory
					if (matcher.isOutOfMemory()) {
						OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
						d.displayMessage();
						return;
					}
					String[] results = getListFromDOM(doc, "Name");
					if (results.length > 0 && !results[0].equals(""))
						auditlocations_names[i] = results[0];
				}
			} else {
				System.out.println("no audit locations");
			}
		}
		//////////////////////////////////////////////////////////////////////////////////////
		// end audit record subset fields
		//////////////////////////////////////////////////////////////////////////////////////
		
	}

	/**
	 * builds the lists and buttons of the panel
	 */
	private void createPanel() {
		GridBagLayout gb;
		GridBagConstraints gbc;

		// Grid layout. Row 0 holds Studies, Metadata Versions, Sites and Investigators in columns
		// 0-3, plus Auditors and Audit Locations in columns 4-5 for audit records. Row 1 holds
		// Subjects, Study Events, Forms, Item Groups and Items in columns 0-4. Row 2 holds the
		// display button spanning columns 0-3, Reset in column 4 and Simple Stats in column 5.
		gb = new GridBagLayout();
		gbc = new GridBagConstraints();
		this.setLayout(gb);
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 5, 5);

		// studies
		ssp_studies = new SingleSubsetPanel(studies);
		ssp_studies.setTitle("Studies");
		// Studies allow one selection; RepopulateListThread uses only the first selected study.
		ssp_studies.setSingleSelect(true);

		// metadataversions
		ssp_metadataversions = new SingleSubsetPanel(
				metadataversions_names);
		ssp_metadataversions.setTitle("Metadata Versions");
		// The lists show names while their tooltips show the OIDs, so the two arrays must stay in
		// the same order.
		ssp_metadataversions.getList().setTooltips(metadataversions);
		// sites
		ssp_sites = new SingleSubsetPanel(sites_names);
		ssp_sites.setTitle("Sites");
		ssp_sites.getList().setTooltips(sites);
		// investigators
		ssp_investigators = new SingleSubsetPanel(investigators_names);
		ssp_investigators.setTitle("Investigators");
		ssp_investigators.getList().setTooltips(investigators);

		// AuditRecords Subset fields
		if (subsetPanelType == AUDITRECORDSSUBSET) {
			// auditors
			ssp_auditors = new SingleSubsetPanel(auditors_names);
			ssp_auditors.setTitle("Auditors");
			ssp_auditors.getList().setTooltips(auditors);
			// auditlocations
			ssp_auditlocations = new SingleSubsetPanel(auditlocations_names);
			// The HTML line break splits the title over two lines.
			ssp_auditlocations.setTitle("<html>Audit<br/>Locations</html>");
			ssp_auditlocations.getList().setTooltips(auditlocations);
		}

		// subjects
		ssp_subjects = new SingleSubsetPanel(subjects);
		ssp_subjects.setTitle("Subjects");
		// studyevents
		ssp_studyevents = new SingleSubsetPanel(studyevents_names);
		ssp_studyevents.setTitle("Study Events");
		ssp_studyevents.getList().setTooltips(studyevents);
		// forms
		ssp_forms = new SingleSubsetPanel(forms_names);
		ssp_forms.setTitle("Forms");
		ssp_forms.getList().setTooltips(forms);
		// itemgroups
		ssp_itemgroups = new SingleSubsetPanel(itemgroups_names);
		ssp_itemgroups.setTitle("Item Groups");
		ssp_itemgroups.getList().setTooltips(itemgroups);
		// items
		ssp_items = new SingleSubsetPanel(item_names);
		ssp_items.setTitle("Items");
		ssp_items.getList().setTooltips(items);

		add(ssp_studies, gbc);
		gbc.gridx++;
		add(ssp_metadataversions, gbc);
		gbc.gridx++;
		add(ssp_sites, gbc);
		gbc.gridx++;
		add(ssp_investigators, gbc);

		// auditrecords subset
		if (subsetPanelType == AUDITRECORDSSUBSET) {
			// start audit record fields
			gbc.gridx++;
			add(ssp_auditors, gbc);
			gbc.gridx++;
			add(ssp_auditlocations, gbc);
		}
		
		gbc.gridx = 0;
		gbc.gridy++;
		add(ssp_subjects, gbc);
		gbc.gridx++;
		add(ssp_studyevents, gbc);
		gbc.gridx++;
		add(ssp_forms, gbc);
		gbc.gridx++;
		add(ssp_itemgroups, gbc);
		gbc.gridx++;
		add(ssp_items, gbc);
		gbc.gridx = 0;
		gbc.gridy++;
		
		displayButton = new JButton("Display Subset");
		if (subsetPanelType == AUDITRECORDSSUBSET) {
			displayButton.setText("Display AuditRecords");
		}
			
		displayButton.setBackground(Color.cyan);
		displayButton.setFont(myfont);
		// the display button spans four columns
		gbc.gridwidth = 4;
		add(displayButton, gbc);
		displayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayButton_actionPerformed(e);
			}
		});

		
		//Reset Button
		gbc.gridwidth = 1;
		// Reset goes in column 4, right after the four columns the display button spans.
		gbc.gridx = 4;
		resetButton = new JButton("Reset choices");
		resetButton.setBackground(resetButtonColor);
		resetButton.setFont(myfont);
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetButton_actionPerformed(e);
			}
		});
		add(resetButton, gbc);
		
		// simple stats button
		if (subsetPanelType == AUDITRECORDSSUBSET) {
			simpleStatsButton = new JButton("Simple Stats");
			simpleStatsButton.setToolTipText("Simple Statistics for Selection");
			simpleStatsButton.setBackground(Color.yellow);
			simpleStatsButton.setFont(myfont);
			simpleStatsButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					simpleStatsButton_actionPerformed(e);
				}
			});
			gbc.gridx++;
			add(simpleStatsButton, gbc);
		}
	}

	private void displayButton_actionPerformed(ActionEvent e) {

		// In each branch SimpleThread first switches the UI to its busy state, then the heavy
		// thread runs the query and both transforms, so the busy page never follows the result.
		if (subsetPanelType == CLINICALDATASUBSET) {
			//Status of the display tab will ready for switching to the subset tab
			ovo.setXhtmlPanelStatus(ovo.PANELCLINICALDATASUBSET);
			//Setting Status Bar to Working and changing background to red
			SimpleThread simple = new SimpleThread();
			simple.run();// the busy state is set before the heavy thread starts
			// the transformation itself runs in its own thread
			HeavyThreadClinicalData heavy = new HeavyThreadClinicalData();
			heavy.start();
		} else if (subsetPanelType == AUDITRECORDSSUBSET) {
			//Status of the display tab will ready for switching to the subset tab
			ovo.setXhtmlPanelStatus(ovo.PANELAUDITRECORDSSUBSET);
			//Setting Status Bar to Working and changing background to red
			SimpleThread simple = new SimpleThread();
			simple.run();// the busy state is set before the heavy thread starts
			// the transformation itself runs in its own thread
			HeavyThreadAuditRecords rec = new HeavyThreadAuditRecords();
			rec.start();
		}
	}

	// this method rebuilds all of the J-lists
	private void resetButton_actionPerformed(ActionEvent e) {
		// The lists are locked before the rebuild thread starts, so the user cannot change a
		// selection while the lists are being cleared.
		setListsEnabled(false);
		RebuildThread rb = new RebuildThread();
		rb.start();
	}

	// AuditRecords Subset SimpleStats button
	private void simpleStatsButton_actionPerformed(ActionEvent e) {

		if (subsetPanelType == AUDITRECORDSSUBSET) {
			//Status of the display tab will ready for switching to the subset tab
			ovo.setXhtmlPanelStatus(ovo.PANELAUDITRECORDSSIMPLESTATS);
			//Setting Status Bar to Working and changing background to red
			SimpleThread simple = new SimpleThread();
			simple.run();// the busy state is set before the heavy thread starts
			// the transformation itself runs in its own thread
			HeavyThreadAuditRecords rec = new HeavyThreadAuditRecords();
			rec.setShowAuditRecordsStatistics(true);
			rec.start();
		}
	}

	
	
	/**
	 * Rebuild thread.
	 */
	private class RebuildThread extends Thread {
		public RebuildThread() {
		}

		/**
		 * Only the arrays are recomputed here. The dependent lists are refilled when the study
		 * selection below fires the Study listener, and that path also re-enables the lists.
		 */
		public void run() {
			// clear all JList
			ssp_investigators.clear();
			ssp_sites.clear();
			ssp_studies.clear();
			ssp_subjects.clear();
			ssp_metadataversions.clear();
			ssp_studyevents.clear();
			ssp_forms.clear();
			ssp_itemgroups.clear();
			ssp_items.clear();
			
			// recompute the values
			inventorize();

			// set first study as the default selected list
			ssp_studies.getList().setSelectedIndex(0);
		}
	}
	
	/** set CyneTixObjects reference for finer control of
	 *  memory and other major resources
	 * 
	 * @param ovo - object with other main CyneTix objects
	 */
	public void setCyneTixObjects(CyneTixObjects ovo) {
		this.ovo = ovo;
	}

	/**
	 * get a list of unique strings from the text of the elements
	 * with a given name in a DOM document.
	 * 
	 * @param doc -
	 *            the DOM document
	 * @param elementname -
	 *            the name of the element
	 * 
	 * @return the list of strings
	 */
	private String[] getListFromDOM(Document doc, String elementname) {
		// Reads the text content of every element with the given name anywhere in doc and makes
		// the result unique. A null doc yields an empty array, never null.
		String[] s_array;

		if (doc != null) {
			NodeList nodes = doc.getElementsByTagName(elementname);
			s_array = new String[nodes.getLength()];
			for (int i = 0; i < nodes.getLength(); i++) {

				Node n = nodes.item(i);

				s_array[i] = n.getTextContent();
			}
			Utilities utils = new Utilities();
			s_array = utils.getUniqueStrings(s_array);
		} else
			s_array = new String[0];
		return s_array;
	}

	//Class to change the status bar to working and change background to red.
	private class SimpleThread extends Thread {

		public SimpleThread() {
		}

		public void run() {
			//Disables buttons and changes background to red
			displayButton.setBackground(disabledColor);// sets display button background to color red
			displayButton.setEnabled(false);// disables display button
			resetButton.setBackground(disabledColor);// sets reset button background to color red
			resetButton.setEnabled(false);// disables reset button
			
			// simpleStatsButton is null for the clinical panel type, hence the check.
			if (simpleStatsButton != null)
			{
				simpleStatsButton.setBackground(disabledColor);// sets simpleStats button background to color red
				simpleStatsButton.setEnabled(false);// disables simpleStats button
			}
			
			// HTML display updated to working html.  Calls this method in HTMLPane
			ovo.getHTMLPane().setWorkingHTML();
			// Sets the text of the status bar JLabel to Working
			statusBar.setText("Status: Working");
			// Sets status bar visible to true
			statusBar.setVisible(true);
		}
	}

	// builds the xpath from the selections and displays the resulting clinical data subset
	private class HeavyThreadClinicalData extends Thread {

		public HeavyThreadClinicalData() {
		}

		public void run() {
				
			// Selected indices are read once, at start, and they index the OID arrays as those
			// arrays stand at that moment.
			int[] studies_selected = ssp_studies.getSelectedIndices();
			int[] metadataversions_selected = ssp_metadataversions
					.getSelectedIndices();
			int[] sites_selected = ssp_sites.getSelectedIndices();
			int[] investigators_selected = ssp_investigators
					.getSelectedIndices();
			int[] subjects_selected = ssp_subjects.getSelectedIndices();
			int[] studyevents_selected = ssp_studyevents.getSelectedIndices();
			int[] forms_selected = ssp_forms.getSelectedIndices();
			int[] itemgroups_selected = ssp_itemgroups.getSelectedIndices();
			int[] items_selected = ssp_items.getSelectedIndices();

			String xpath = "/*[name()='ODM']/*[name()='ClinicalData']";

			
//			StudyOID SECTION
			if (studies_selected.length != 0
					&& studies_selected.length != studies.length) {
				xpath = xpath + "[";
				for (int i = 0; i < studies_selected.length - 1; i++)
					xpath = xpath + "@StudyOID='" + studies[studies_selected[i]] + "' or ";
				xpath = xpath + "@StudyOID='"+ studies[studies_selected[studies_selected.length - 1]]+ "']";
			} else {
				/**
				 * no studies were selected in the GUI, then use them all
				 */
				xpath = xpath + "[";
				// studies must be non-empty here: with zero studies, studies.length - 1 is -1 and
				// the index throws.
				for (int i = 0; i < studies.length - 1; i++)
					xpath = xpath + "@StudyOID='" + studies[i] + "' or ";
				xpath = xpath + "@StudyOID='"+ studies[studies.length - 1]+ "']";
			}

			
//			MetaDataVersionOID SECTION	
			if (metadataversions_selected.length != 0
					&& metadataversions_selected.length != metadataversions.length) {
				// This bracket directly follows the study bracket, so the two act as AND: a
				// ClinicalData element must match one selected study and one selected version.
				xpath = xpath + "[";
				for (int i = 0; i < metadataversions_selected.length - 1; i++)
					xpath = xpath+ "@MetaDataVersionOID='"+ metadataversions[metadataversions_selected[i]] + "' or ";
				xpath = xpath+ "@MetaDataVersionOID='"+ metadataversions[metadataversions_selected[metadataversions_selected.length - 1]]+ "']";
			} else {
				/**
				 * no metadataversions were selected in the GUI, then use them all
				 */
				xpath = xpath + "[";
				for (int i = 0; i < metadataversions.length - 1; i++)
					xpath = xpath + "@MetaDataVersionOID='"+ metadataversions[i] + "' or ";
				xpath = xpath + "@MetaDataVersionOID='"+ metadataversions[metadataversions.length - 1]+ "']";
			}

			
//			SubjectData SECTION
			xpath = xpath + "/*[name()='SubjectData']";
			// From here on, a list with none or all entries selected adds no predicate at all, so
			// every element of that level passes.
			if (subjects_selected.length != 0
					&& subjects_selected.length != subjects.length) {
				xpath = xpath + "[";
				for (int i = 0; i < subjects_selected.length - 1; i++)
					xpath = xpath + "@SubjectKey = '" + subjects[subjects_selected[i]]+ "' or ";
				xpath = xpath + "@SubjectKey = '"+ subjects[subjects_selected[subjects_selected.length - 1]] + "']";
			} 

			
//			InvestigatorRef SECTION
//	filters the SubjectData elements by their InvestigatorRef child
			if (investigators_selected.length != 0
					&& investigators_selected.length != investigators.length) {
				// InvestigatorRef and SiteRef are children of SubjectData, so their tests are
				// nested. For example, SubjectData[*[name()='InvestigatorRef'][@UserOID='U1' or
				// @UserOID='U2']] keeps a SubjectData that has at least one matching
				// InvestigatorRef child.
				xpath = xpath + "[*[name()='InvestigatorRef'][";
				for (int i = 0; i < investigators_selected.length - 1; i++)
					xpath = xpath+ "@UserOID='"+ investigators[investigators_selected[i]] + "' or ";
				xpath = xpath+ "@UserOID='"+ investigators[investigators_selected[investigators_selected.length - 1]]+ "']]";
			}

			
//			SiteRef SECTION
			if (sites_selected.length != 0
					&& sites_selected.length != sites.length) {
				xpath = xpath + "[*[name()='SiteRef'][";
					for (int i = 0; i < sites_selected.length - 1; i++)
					xpath = xpath + "@LocationOID='"+ sites[sites_selected[i]] + "' or ";
				xpath = xpath + "@LocationOID='"+ sites[sites_selected[sites_selected.length - 1]]+ "']]";
			} 

			
//			STUDYEVENTDATA SECTION
			xpath = xpath + "/*[name()='StudyEventData']";
			if (studyevents_selected.length != 0
					&& studyevents_selected.length != studyevents.length) {
				xpath = xpath + "[";
				for (int i = 0; i < studyevents_selected.length - 1; i++)
					xpath = xpath+ "@StudyEventOID = '"+ studyevents[studyevents_selected[i]] + "' or ";
				xpath = xpath+ "@StudyEventOID = '"+ studyevents[studyevents_selected[studyevents_selected.length - 1]]+ "']";
			} 

			
//			FormData SECTION
			xpath = xpath + "/*[name()='FormData']";
			if (forms_selected.length != 0
					&& forms_selected.length != forms.length) {
				xpath = xpath + "[";
				for (int i = 0; i < forms_selected.length - 1; i++)
					xpath = xpath + "@FormOID = '" + forms[forms_selected[i]]	+ "' or ";
				xpath = xpath + "@FormOID = '"+ forms[forms_selected[forms_selected.length - 1]]+ "']";
			}

			
//				ITEMGROUPDATA SECTION
			xpath = xpath + "/*[name()='ItemGroupData']";
			if (itemgroups_selected.length != 0
					&& itemgroups_selected.length != itemgroups.length) {
				xpath = xpath + "[";
				for (int i = 0; i < itemgroups_selected.length - 1; i++) {
				xpath = xpath + "@ItemGroupOID = '"+itemgroups[itemgroups_selected[i]] + "'";
				xpath = xpath + " or ";
				}
				xpath = xpath + "@ItemGroupOID = '"+ itemgroups[itemgroups_selected[itemgroups_selected.length - 1]] + "']";
			}
			
			System.out.println("xpath = \n" + xpath);
			// A new matcher is built for each run and is given the file in the query call itself,
			// unlike the field matcher, which was bound to xmlfile in init.
			XPathMatcher_VTD matcher = new XPathMatcher_VTD();
			//add reference to CyneTixObjects for finer memory control
			matcher.setCyneTixObjects(ovo);

			Document resultdoc = matcher.query(xmlfile, xpath,
											true, "ClinicalData", false);

			if (matcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}
			// ItemData elements are not part of the xpath, so the ones
			// whose ItemOID was not selected are removed from the document here
			if (resultdoc != null) {
				// Items are not part of the xpath, so they are filtered here. Filtering applies
				// only when some but not all items are selected; none selected and all selected
				// both keep every ItemData.
				if (items_selected.length != 0 && items_selected.length != items.length) 
				{
					Node root = resultdoc.getDocumentElement();
					NodeList children = root.getChildNodes();
					// Only children of the document element's children are examined, so ItemData
					// is filtered only at exactly two levels below the root. ItemData at any other
					// depth is kept.
					for (int i=0; i<children.getLength(); i++)
					{
						Node node = children.item(i);
						// Removals are collected first and applied after the scan because
						// getChildNodes returns a live list. Removing inside the loop would shift
						// later siblings down one index, and the loop would skip them.
						Vector nodesToRemove = new Vector();
						NodeList subchildren = node.getChildNodes();
						for (int j=0; j<subchildren.getLength(); j++)
						{
							Node subnode = subchildren.item(j);
							boolean doKeep = false;
							// Nodes other than ItemData, including whitespace text nodes, are
							// always kept.
							if (subnode.getNodeName().equals("ItemData")) 
							{
								NamedNodeMap atts = subnode.getAttributes();
								// Every ItemData at this level must carry an ItemOID attribute;
								// otherwise getNamedItem returns null and getNodeValue throws.
								String itemOID = atts.getNamedItem("ItemOID").getNodeValue();
								// search items for that itemOID
								for (int k=0; k<items_selected.length; k++)
								{
									int seq = items_selected[k];
									if (itemOID != null && items[seq].equals(itemOID))
									{	
										doKeep = true;
										break;
									}
								}
							}
							else
								doKeep = true;
							if (!doKeep)
								nodesToRemove.add(subnode);
						}

						// removes the irregular nodes only in the doc
						for (int j=0; j<nodesToRemove.size(); j++)
						{
							Node subnode = (Node) nodesToRemove.elementAt(j);
							node.removeChild(subnode);
						}
					}			
				}
			}


			// Builds the no-match page. studies_selected[0] assumes at least one study is
			// selected; init selects index 0 for this.
			if (resultdoc == null) {

				// display no match
				String result = "Subset Data - Study "
					+ studies[studies_selected[0]];
				// display metadataversions
				if (metadataversions_selected.length == 1)
					result = result
					+ " - MetaDataVersion "
					+ metadataversions[metadataversions_selected[0]];
				else if (metadataversions_selected.length > 1) {
					result = result + "<br/> MetaDataVersions:";
					for (int i = 0; i < metadataversions_selected.length; i++) {
						String s = metadataversions[metadataversions_selected[i]];
						result = result + "<br/> - " + s;
					}
				} else { // no metaversion selected
					result = result + " - all MetaDataVersions";
				}

				result = result
				+ "<p><h2><font color=\"blue\">No matches for the specified subset</font></h2></p>";

				String html = "<html><body><h2>" + result
				+ "</h2></body></html>";
				// store html to temp file
				File outFile = new File("temp.xhtml");
				try (FileWriter out = new FileWriter(outFile)) {
					out.write(html);
					out.close();

				} catch (IOException ioe) {
					System.out.println("ERROR: could not write to file temp.xhtml");
				}
				// On this path the page is handed over as a string, and neither the split pane nor
				// the PDF pane is replaced.
				ovo.getHTMLPane().setHTMLDoc(html);

				statusBar.setText("Status: Done");
				// this 'enables' the buttons
				enableButtons();
				if (frame != null)
					frame.toBack();

				// Exit routine
				return;
			}

			// attribute with value Type is added to resultdoc in document
			// element.  Selections are appended to resultdoc.
			resultdoc.getDocumentElement().setAttribute("Type", "ClinicalData");
			// add selections block
			addSelectionsToResultDoc(resultdoc);
			// print out results extender
			DOMPrinter pr = new DOMPrinter(resultdoc, new File("resultdoc.xml"));
			pr.printDomDocument();
			// The DOM is dropped and collected before the transforms so its memory is free for the
			// stylesheet engine. From here on the subset exists only in resultdoc.xml.
			resultdoc = null;
			System.gc();

			// step 1, filter through to results extender stylesheet
			// accepts input and output file
			StreamSource src = new StreamSource(new File("resultdoc.xml"));
			currentStylesheetfile = new File(ovo.getResults_extender_stylesheet());
			
			StreamSource stylesheet = new StreamSource(currentStylesheetfile);
			// Saxon is specified as stylesheet engine
			System.setProperty("javax.xml.transform.TransformerFactory",
			"net.sf.saxon.TransformerFactoryImpl");
			factory = TransformerFactory.newInstance();

			StreamResult result = new StreamResult(
					new File("resultdoc_extended.xml"));
			System.gc();
			try {
				// Creating a transformer for the results extender.
				Transformer t = factory.newTransformer(stylesheet);
				// the URI of the ODM file is passed as a parameter,
				// so that the stylesheet can refer to it
				t.setParameter("ODMDOC",xmlfile.toURI());

				t.transform(src, result);                        
			}

			catch(OutOfMemoryError m) {
				System.out.println("OUT OF MEMORY during results extender transformation parsing");
				//release memory
				ovo.getHTMLPane().setOutOfMemoryHTML();
				System.gc();
				return;
			} catch (Exception e) {
				// Step 2 would run on an earlier resultdoc_extended.xml: the no-data page is shown.
				System.out.println("error during transformation using resultsExtenderStylesheet ");
				e.printStackTrace();
				showNoResult();
				return;
			}

			// step 2 filters the output of step 1 through standard viewer stylesheet
			currentStylesheetfile = new File(ovo.getStylesheetfile());
			stylesheet = new StreamSource(currentStylesheetfile);
			
			// Create a stream source representing resultdoc_extended.xml
			src = new StreamSource(new File("resultdoc_extended.xml"));
			// This file is the output from the result extender pass
			
			// Create a stream result.    an object representing temp.xhtml
			File htmlFile = new File("temp.xhtml");
			result = new StreamResult(htmlFile);
			
			factory = TransformerFactory.newInstance();

			// For ITEMGROUPPRESENTATION, an option value of 1 is passed to the stylesheet as 2,
			// and every other value is passed unchanged: 0 stays 0, 1 becomes 2, 3 stays 3.
			int itemGroupPresentation = options.getItemGroupPresentation();
			
			try {
				Transformer t = factory.newTransformer(stylesheet);
				// Set the option parameter in the stylesheet.  FONTSIZE
				t.setParameter("FONTSIZE", options.getFontSize());
				// set ITEMGROUPPRESENTATION
				if (itemGroupPresentation == 1) 
					t.setParameter("ITEMGROUPPRESENTATION", new Integer(2));
				else 
					t.setParameter("ITEMGROUPPRESENTATION", new Integer(itemGroupPresentation));
				// set ADDHYPERLINKSTOMETADATA
				String addHyperLinksToMetaDataString = "false";
				// The hyperlink and date flags are passed as the strings "true" and "false", not
				// as Boolean values.
				if (options.isAddHyperLinkToMetaData())
					addHyperLinksToMetaDataString = "true";
				t.setParameter("ADDHYPERLINKSTOMETADATA", addHyperLinksToMetaDataString);
				// set ADDHYPERLINKSTOADMINDATA
				String addHyperLinksToAdminDataString = "false";
				if (options.isAddHyperLinkToAdminData())
					addHyperLinksToAdminDataString = "true";
				t.setParameter("ADDHYPERLINKSTOADMINDATA", addHyperLinksToAdminDataString);
				// Set 'Display date/timestamp as text' user option
				String dateTimeStampAsTextString = "false";
				if (options.isDateTimeStampAsText())
					dateTimeStampAsTextString = "true";
				t.setParameter("DATETIMESTAMPASTEXT", dateTimeStampAsTextString);
					
				// set inherit flags
				if (options.isInheritAuditRecords())
					t.setParameter("INHERITAUDITRECORDS", "true");
				// The inherit parameters are set only when their option is on. When it is off, the
				// parameter stays unset and the stylesheet's own default applies.
				if (options.isInheritSignatures())
					t.setParameter("INHERITSIGNATURES", "true");
				if (options.isInheritAnnotations())
					t.setParameter("INHERITANNOTATIONS", "true");
				
				t.transform(src, result);
			}
			
			catch(OutOfMemoryError m) {
				System.out.println("OUT OF MEMORY during generation of XHTML");
				//release memory
				ovo.getHTMLPane().setOutOfMemoryHTML(); //replaces transformation
				System.gc();
				return;

			}                       
			catch (TransformerConfigurationException tce) {
			    tce.printStackTrace();
			    showNoResult();
			    return;
			} catch (TransformerException te) {
				te.printStackTrace();
				showNoResult();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				showNoResult();
				return;
			}


			// The status bar goes Working, then Loading once the XHTML is written, then Done once
			// a pane is shown.
			statusBar.setText("Status: Loading");

			HTMLPaneFlyingSaucer htmlpane = ovo.getHTMLPane();

			// Show HTML report 
			if (options.getShow_Save_Option() == options.SHOW_HTML) {
				// For HTML, the rendered panel replaces the right side of the main split pane. The
				// divider position is read before the swap and set again after it, so the user's
				// layout is kept.
				htmlpane.setPrintAsPDF(false);
				// create htmldoc
				htmlpane.createHTML_PDF_Doc();

				// get main split pane
				JSplitPane splitpane = ovo.getSplitPane();
				// get divider location
				int dividerLocation = splitpane.getDividerLocation();
				// update split pane with new component
				splitpane.setRightComponent(htmlpane.getHTMLPanel());
				// restore the divider location
				splitpane.setDividerLocation(dividerLocation);
			}
			// otherwise, display in PDF format
			else if (options.getShow_Save_Option() == options.SHOW_PDF) {
				System.out.println("user selected to show as PDF");
				htmlpane.setPrintAsPDF(true);
				htmlpane.createHTML_PDF_Doc();
				
				PDFPanePDFBox pdfpane = ovo.getPDFPane();
				
				// The PDF pane loads temp.pdf by that fixed name, so createHTML_PDF_Doc must have
				// run with setPrintAsPDF(true) just before.
				pdfpane.setPDFDoc("temp.pdf");
				
				// get main split pane
				JSplitPane splitpane = ovo.getSplitPane();
				// get divider location
				int dividerLocation = splitpane.getDividerLocation();
				// update split pane with new component
				splitpane.setRightComponent(pdfpane.getPDFPanel());
				// restore the divider location
				splitpane.setDividerLocation(dividerLocation);
			}
			
			// When the show option is neither SHOW_HTML nor SHOW_PDF, no pane is replaced, but the
			// run still counts as subset data and ends as Done.
			ovo.setIsSubsetData(true);


			statusBar.setText("Status: Done");
			enableButtons();
			// frame is optional. Once a subset is shown, the frame given to setFrameContainer is
			// sent behind other windows.
			if (frame != null)
				frame.toBack();
		}
	}
	
	/** adds the selected studies, metadataversions, etc. 
	 *  to the resultdoc by iterating through
	 *  each SingleSubsetPanel; the selections are put into a
	 *  Selections element inserted as first child of the document element
	 */
	public void addSelectionsToResultDoc(Document resultdoc) {
		// add <Selections> tag and set as first tag in document
		Element selectionsElement = resultdoc.createElement("Selections");
		// The document element must have at least one child node, and a whitespace text node
		// counts. With none, firstNode is null and getParentNode throws. Selections becomes the
		// first child.
		Node firstNode = resultdoc.getDocumentElement().getFirstChild();
	    firstNode.getParentNode().insertBefore(selectionsElement, firstNode);
	    
		// The Selection_ groups are appended in a fixed order: Studies, MetaDataVersions,
		// StudyEvents, Forms, ItemGroups, Items, Sites, Investigators, Subjects, then Auditors and
		// AuditLocations. A group is skipped when its panel was never built.
		if (ssp_studies != null) {
			// get selected studies from GUI
			int[] studies_selected = ssp_studies.getSelectedIndices();

			//study selections - add user selections from GUI
			Element selectionStudiesElement = resultdoc.createElement("Selection_Studies"); 
			// None selected and all selected both give All="Yes" with one Selection per entry,
			// matching how the clinical xpath treats them. Studies and subjects carry no Name.
			if (studies_selected.length != 0 && studies_selected.length != studies.length) {
				for (int i=0; i<studies_selected.length; i++) {
					int selectedIndex = studies_selected[i];
					createSelectionElement(selectionStudiesElement, studies[selectedIndex], null);
				}
			} else {
				// no studies were selected in the GUI, then use them all
				selectionStudiesElement.setAttribute("All", "Yes");
				for (int i=0; i<studies.length; i++) {
					createSelectionElement(selectionStudiesElement, studies[i], null);					
				}
			}
			selectionsElement.appendChild(selectionStudiesElement);
		}
		
		if (ssp_metadataversions != null) {
			// metadataversion selections - add user selections from GUI
			int[] metadataversions_selected = ssp_metadataversions.getSelectedIndices();
			Element selectionMetaDataVersionsElement = resultdoc.createElement("Selection_MetaDataVersions");
			if (metadataversions_selected.length != 0 && 
					metadataversions_selected.length != metadataversions.length) {
				for (int i=0; i<metadataversions_selected.length; i++) {
					int selectedIndex = metadataversions_selected[i];
					createSelectionElement(
							selectionMetaDataVersionsElement, 
							metadataversions[selectedIndex], 
							metadataversions_names[selectedIndex]);
				}
			} else {
				// no metadataversions were selected in the GUI, then use them all
				selectionMetaDataVersionsElement.setAttribute("All", "Yes");
				for (int i=0; i<metadataversions.length; i++) {
					createSelectionElement(selectionMetaDataVersionsElement, metadataversions[i], metadataversions_names[i]);					
				}
			}

			selectionsElement.appendChild(selectionMetaDataVersionsElement);
		}
		
		if (ssp_studyevents != null ) {
			// studyevent selections - add user selections from GUI
			int[] studyevents_selected = ssp_studyevents.getSelectedIndices();
			Element selectionStudyEventsElement = resultdoc.createElement("Selection_StudyEvents");
			if (studyevents_selected.length != 0 && 
					studyevents_selected.length != studyevents.length) {
				for (int i=0; i<studyevents_selected.length; i++) {
					int selectedIndex = studyevents_selected[i];
					createSelectionElement(
							selectionStudyEventsElement, 
							studyevents[selectedIndex], 
							studyevents_names[selectedIndex]);
				}
			} else {
				// no studyevents were selected in the GUI, then use them all
				selectionStudyEventsElement.setAttribute("All", "Yes");
				for (int i=0; i<studyevents.length; i++) {
					createSelectionElement(selectionStudyEventsElement, studyevents[i], studyevents_names[i]);					
				}
			}

			selectionsElement.appendChild(selectionStudyEventsElement);
		}
		
		if (ssp_forms != null) {
			// form selections - add user selections from GUI
			int[] forms_selected = ssp_forms.getSelectedIndices();
			Element selectionFormsElement = resultdoc.createElement("Selection_Forms");
			if (forms_selected.length != 0 && 
					forms_selected.length != forms.length) {
				for (int i=0; i<forms_selected.length; i++) {
					int selectedIndex = forms_selected[i];
					
					createSelectionElement(
							selectionFormsElement, 
							forms[selectedIndex], 
							forms_names[selectedIndex]);
				}
			} else {
				// no forms were selected in the GUI, then use them all
				selectionFormsElement.setAttribute("All", "Yes");
				for (int i=0; i<forms.length; i++) {
					createSelectionElement(selectionFormsElement, forms[i], forms_names[i]);					
				}
			}
			

			selectionsElement.appendChild(selectionFormsElement);
		}

		if (ssp_itemgroups != null) {
			// itemgroup selections - add user selections from GUI
			int[] itemgroups_selected = ssp_itemgroups.getSelectedIndices();
			Element selectionItemGroupsElement = resultdoc.createElement("Selection_ItemGroups");
			if (itemgroups_selected.length != 0 && 
					itemgroups_selected.length != itemgroups.length) {
				for (int i=0; i<itemgroups_selected.length; i++) {
					int selectedIndex = itemgroups_selected[i];
					createSelectionElement(selectionItemGroupsElement, 
							itemgroups[selectedIndex], itemgroups_names[selectedIndex]);
				}
			} else {
				// no itemgroups were selected in the GUI, then use them all
				selectionItemGroupsElement.setAttribute("All", "Yes");
				for (int i=0; i<itemgroups.length; i++) {
					createSelectionElement(selectionItemGroupsElement, itemgroups[i], itemgroups_names[i]);					
				}
			}

			selectionsElement.appendChild(selectionItemGroupsElement);
		}
		
		if (ssp_items != null) {
			// item selections - add user selections from GUI
			int[] items_selected = ssp_items.getSelectedIndices();
			Element selectionItemsElement = resultdoc.createElement("Selection_Items");
			if (items_selected.length != 0 && 
					items_selected.length != items.length) {
				for (int i=0; i<items_selected.length; i++) {
					int selectedIndex = items_selected[i];
					createSelectionElement(selectionItemsElement, 
							items[selectedIndex], item_names[selectedIndex]);
				}
			} else {
				// no items were selected in the GUI, then use them all
				selectionItemsElement.setAttribute("All", "Yes");
				for (int i=0; i<items.length; i++) {
					createSelectionElement(selectionItemsElement, items[i], item_names[i]);					
				}
			}
			
			
			selectionsElement.appendChild(selectionItemsElement);
		}

		if (ssp_sites != null) {
			// site selections - add user selections from GUI
			int[] sites_selected = ssp_sites.getSelectedIndices();
			Element selectionSitesElement = resultdoc.createElement("Selection_Sites");
			if (sites_selected.length != 0 && 
					sites_selected.length != sites.length) {
				for (int i=0; i<sites_selected.length; i++) {
					int selectedIndex = sites_selected[i];
					createSelectionElement(selectionSitesElement, 
							sites[selectedIndex], sites_names[selectedIndex]);
				}
			} else  {
				// no sites were selected in the GUI, then use them all
				selectionSitesElement.setAttribute("All", "Yes");
				for (int i=0; i<sites.length; i++) {
					createSelectionElement(selectionSitesElement, sites[i], sites_names[i]);					
				}
			}
			
			
			selectionsElement.appendChild(selectionSitesElement);
		}

		if (ssp_investigators != null) {
			// investigator selections - add user selections from GUI
			int[] investigators_selected = ssp_investigators.getSelectedIndices();
			Element selectionInvestigatorsElement = resultdoc.createElement("Selection_Investigators");
			if (investigators_selected.length != 0 && 
					investigators_selected.length != investigators.length) {
				for (int i=0; i<investigators_selected.length; i++) {
					int selectedIndex = investigators_selected[i];
					createSelectionElement(selectionInvestigatorsElement, 
							investigators[selectedIndex], investigators_names[selectedIndex]);
				}
			} else {
				// no investigators were selected in the GUI, then use them all
				selectionInvestigatorsElement.setAttribute("All", "Yes");
				for (int i=0; i<investigators.length; i++) {
					createSelectionElement(selectionInvestigatorsElement, investigators[i], investigators_names[i]);					
				}
			}
			
			
			selectionsElement.appendChild(selectionInvestigatorsElement);
		}

		if (ssp_subjects != null) {
			// subject selections - add user selections from GUI
			int[] subjects_selected = ssp_subjects.getSelectedIndices();
			Element selectionSubjectsElement = resultdoc.createElement("Selection_Subjects");
			if (subjects_selected.length != 0 && 
					subjects_selected.length != subjects.length) {
				for (int i=0; i<subjects_selected.length; i++) {
					int selectedIndex = subjects_selected[i];
					createSelectionElement(selectionSubjectsElement, 
							subjects[selectedIndex], null);
				}
			} else {
				// no subjects were selected in the GUI, then use them all
				selectionSubjectsElement.setAttribute("All", "Yes");
				for (int i=0; i<subjects.length; i++) {
					createSelectionElement(selectionSubjectsElement, subjects[i], null);					
				}
			}
			

			selectionsElement.appendChild(selectionSubjectsElement);
		}
		
		// ssp_auditors is built only for the audit records panel type, so clinical results never
		// get these last two groups.
		if (ssp_auditors != null) {
			// auditor selections - add user selections from GUI
			int[] selectedAuditors = ssp_auditors.getSelectedIndices();
			
			Element selectionAuditorsElement = resultdoc.createElement("Selection_Auditors");
			if (selectedAuditors.length != 0 && 
					selectedAuditors.length != auditors.length) {
				for (int i=0; i<selectedAuditors.length; i++) {
					int selectedIndex = selectedAuditors[i];
					createSelectionElement(selectionAuditorsElement, 
							auditors[selectedIndex], auditors_names[selectedIndex]);
				}
			} else {
				// no auditors were selected in the GUI, then use them all
				selectionAuditorsElement.setAttribute("All", "Yes");
				for (int i=0; auditors != null && i<auditors.length; i++) {
					createSelectionElement(selectionAuditorsElement, auditors[i], auditors_names[i]);					
				}
			}
			
			
			selectionsElement.appendChild(selectionAuditorsElement);
		}
		
		if (ssp_auditlocations != null) {
			// audit location selections - add user selections from GUI
			int[] selectedAuditLocations = ssp_auditlocations.getSelectedIndices();
			
			Element selectionAuditLocations = resultdoc.createElement("Selection_AuditLocations");
			if (selectedAuditLocations.length != 0 && 
					selectedAuditLocations.length != auditlocations.length) {
				for (int i=0; i<selectedAuditLocations.length; i++) {
					int selectedIndex = selectedAuditLocations[i];
					createSelectionElement(selectionAuditLocations, 
							auditlocations[selectedIndex], auditlocations_names[selectedIndex]);
				}
			} else {
				// no auditlocations were selected in the GUI, then use them all
				selectionAuditLocations.setAttribute("All", "Yes");
				for (int i=0; auditlocations != null && i<auditlocations.length; i++) {
					createSelectionElement(selectionAuditLocations, auditlocations[i], auditlocations_names[i]);					
				}
			}
			
			
			selectionsElement.appendChild(selectionAuditLocations);
		}
	}

	/** creates a generic Selection element
	 *  @param parentNode - node to which the Selection element is appended
	 *  @param oid - OID of the selection
	 *  @param name - Name of the selection
	 */
	private void createSelectionElement(Node parentNode, String oid, String name) {
		// Name is left out when it is null. Studies and subjects pass null, and getXXXDefNames can
		// leave an entry null when no name is found in any version or include.
		Element selectionElement = parentNode.getOwnerDocument().createElement("Selection");
		selectionElement.setAttribute("OID", oid);
		if (name != null) {
			selectionElement.setAttribute("Name", name);
		}
		
		parentNode.appendChild(selectionElement);
	}
	
	private class HeavyThreadAuditRecords extends Thread {
		
		private boolean showAuditRecordsStatistics = false;
		
		public void setShowAuditRecordsStatistics(
				boolean showAuditRecordsStatistics) {
			this.showAuditRecordsStatistics = showAuditRecordsStatistics;
		}

		public HeavyThreadAuditRecords() {
		}

		public void run() {
				
			int[] studies_selected = ssp_studies.getSelectedIndices();
			int[] metadataversions_selected = ssp_metadataversions
					.getSelectedIndices();
			int[] sites_selected = ssp_sites.getSelectedIndices();
			int[] investigators_selected = ssp_investigators
					.getSelectedIndices();
			int[] subjects_selected = ssp_subjects.getSelectedIndices();
			int[] studyevents_selected = ssp_studyevents.getSelectedIndices();
			int[] forms_selected = ssp_forms.getSelectedIndices();
			int[] itemgroups_selected = ssp_itemgroups.getSelectedIndices();
			int[] items_selected = ssp_items.getSelectedIndices();
			// additional selectors for audit records subset
			int[] auditors_selected = ssp_auditors.getSelectedIndices();
			int[] auditlocations_selected = ssp_auditlocations.getSelectedIndices();
			
			// MAKING AN XPATH - one predicate per list with a selection
			String xpath = "/AuditRecords/AuditRecord";

//			StudyOID SECTION
			if (studies_selected.length > 0) {
				// Unlike the clinical xpath, any selection adds a predicate here, including
				// selecting every entry, while no selection adds none, so all audit records pass
				// that list. Each OID gets a trailing " or ", and the 4 characters of the last one
				// are cut off. For example, [@StudyOID='S1' or @StudyOID='S2' or  becomes
				// [@StudyOID='S1' or @StudyOID='S2' before the closing bracket.
				xpath += "[";
				for (int i=0; i<studies_selected.length; i++) {
					int selectedIndex = studies_selected[i];
					String studyOID = studies[selectedIndex];
					xpath += "@StudyOID='" + studyOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
//			MetaDataVersionOID SECTION
			if (metadataversions_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<metadataversions_selected.length; i++) {
					int selectedIndex = metadataversions_selected[i];
					String metaDataVersionOID = metadataversions[selectedIndex];
					xpath += "@MetaDataVersionOID='" + metaDataVersionOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 

//			SiteOID SECTION
			if (sites_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<sites_selected.length; i++) {
					int selectedIndex = sites_selected[i];
					String siteOID = sites[selectedIndex];
					// Sites and investigators are matched against the SiteOID and InvestigatorOID
					// attributes of AuditRecord, although their OIDs were read from
					// SiteRef/@LocationOID and InvestigatorRef/@UserOID in the ODM file.
					xpath += "@SiteOID='" + siteOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 

//			InvestigatorOID Section
			if (investigators_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<investigators_selected.length; i++) {
					int selectedIndex = investigators_selected[i];
					String investigatorOID = investigators[selectedIndex];
					xpath += "@InvestigatorOID='" + investigatorOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
//			SubjectKey Section
			if (subjects_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<subjects_selected.length; i++) {
					int selectedIndex = subjects_selected[i];
					String subjectKey = subjects[selectedIndex];
					xpath += "@SubjectKey='" + subjectKey + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
// 			StudyEventOID Section
			if (studyevents_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<studyevents_selected.length; i++) {
					int selectedIndex = studyevents_selected[i];
					String studyEventOID = studyevents[selectedIndex];
					xpath += "@StudyEventOID='" + studyEventOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
// 			FormOID Section
			if (forms_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<forms_selected.length; i++) {
					int selectedIndex = forms_selected[i];
					String formOID = forms[selectedIndex];
					xpath += "@FormOID='" + formOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
//			ItemGroupOID Section
			if (itemgroups_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<itemgroups_selected.length; i++) {
					int selectedIndex = itemgroups_selected[i];
					String itemGroupOID = itemgroups[selectedIndex];
					xpath += "@ItemGroupOID='" + itemGroupOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 

//			ItemOID Section
			if (items_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<items_selected.length; i++) {
					int selectedIndex = items_selected[i];
					String itemOID = items[selectedIndex];
					xpath += "@ItemOID='" + itemOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 

			
//			AuditorUserOID Section
			if (auditors_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<auditors_selected.length; i++) {
					int selectedIndex = auditors_selected[i];
					String auditorOID = auditors[selectedIndex];
					// Auditors and audit locations are tested as child elements, without @,
					// matching the /AuditRecords/AuditRecord/UserOID and /LocationOID paths used
					// in inventorize.
					xpath += "UserOID='" + auditorOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 

//			AuditLocationsOID Section
			if (auditlocations_selected.length > 0) {
				xpath += "[";
				for (int i=0; i<auditlocations_selected.length; i++) {
					int selectedIndex = auditlocations_selected[i];
					String locationOID = auditlocations[selectedIndex];
					xpath += "LocationOID='" + locationOID + "' or ";
				}
				xpath = xpath.substring(0, xpath.length() - 4); // strips off last ' or '
				xpath += "]";
			} 
			
			System.out.println("XPATH = "+xpath);
			
			// The query runs on auditMatcher, which reads AuditRecords.xml, not the ODM file.
			Document resultdoc = auditMatcher.query(xpath, true, false);

			if (auditMatcher.isOutOfMemory()) {
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return;
			}

			// As in the clinical thread, the no-match page assumes at least one study is selected.
			if (resultdoc == null) {
				// display that no audit records match the selection
				String result = "Subset Data - Study "
					+ studies[studies_selected[0]];
				// display metadataversions
				if (metadataversions_selected.length == 1)
					result = result
					+ " - MetaDataVersion "
					+ metadataversions[metadataversions_selected[0]];
				else if (metadataversions_selected.length > 1) {
					result = result + "<br/> MetaDataVersions:";
					for (int i = 0; i < metadataversions_selected.length; i++) {
						String s = metadataversions[metadataversions_selected[i]];
						result = result + "<br/> - " + s;
					}
				} else { // no metaversion selected
					result = result + " - all MetaDataVersions";
				}

				result = result
				+ "<p><h2><font color=\"blue\">No AuditRecords for the specified subset</font></h2></p>";

				String html = "<html><body><h2>" + result
				+ "</h2></body></html>";
				// store html to temp file
				File outFile = new File("temp.xhtml");
				try (FileWriter out = new FileWriter(outFile)) {
					out.write(html);
					out.close();

				} catch (IOException ioe) {
					System.out.println("ERROR: could not write to file temp.xhtml");
				}
				ovo.getHTMLPane().setHTMLDoc(html);

				statusBar.setText("Status: Done");
				// this 'enables' the buttons
				enableButtons();
				if (frame != null)
					frame.toBack();

				// Exit routine
				return;
			}

			resultdoc.getDocumentElement().setAttribute("Type", "AuditRecordsSubset");
			addSelectionsToResultDoc(resultdoc);
			
			
			// print out results extender
			DOMPrinter pr = new DOMPrinter(resultdoc, new File("resultdoc.xml"));
			pr.printDomDocument();
			resultdoc = null;
			System.gc();

			// step 1, filter through to results extender stylesheet
			// accepts input and output file
			StreamSource src = new StreamSource(new File("resultdoc.xml"));
			currentStylesheetfile = new File(ovo.getResults_extender_stylesheet());
			
			StreamSource stylesheet = new StreamSource(currentStylesheetfile);
			// Saxon is specified as stylesheet engine
			System.setProperty("javax.xml.transform.TransformerFactory",
			"net.sf.saxon.TransformerFactoryImpl");
			factory = TransformerFactory.newInstance();

			StreamResult result = new StreamResult(
					new File("resultdoc_extended.xml"));
			System.gc();
			try {
				// Creating a transformer for the results extender.
				Transformer t = factory.newTransformer(stylesheet);
				// the URI of the ODM file is passed as a parameter,
				// so that the stylesheet can refer to it
				t.setParameter("ODMDOC",xmlfile.toURI());

				t.transform(src, result);                        
			}

			catch(OutOfMemoryError m) {
				System.out.println("OUT OF MEMORY during results extender transformation parsing");
				//release memory
				ovo.getHTMLPane().setOutOfMemoryHTML();
				System.gc();
				return;
			} catch (Exception e) {
				System.out.println("error during transformation using resultsExtenderStylesheet ");
				e.printStackTrace();
				showNoResult();
				return;
			}

			// step 2 filters the output of step 1 through standard viewer stylesheet
			currentStylesheetfile = new File(ovo.getStylesheetfile());
			stylesheet = new StreamSource(currentStylesheetfile);
			
			// For Simple Stats, the step-2 stylesheet is swapped for the statistics stylesheet;
			// step 1 and all parameters stay the same.
			if (showAuditRecordsStatistics) {
				// use the statistics stylesheet instead
				currentStylesheetfile = new File(ovo.getAuditRecordsStatistics_stylesheet());
				stylesheet = new StreamSource(currentStylesheetfile);
			}
			// Create a stream source representing resultdoc_extended.xml
			src = new StreamSource(new File("resultdoc_extended.xml"));
			// This file is the output from the result extender pass
			
			// Create a stream result.    an object representing temp.xhtml
			File htmlFile = new File("temp.xhtml");
			result = new StreamResult(htmlFile);
			
			factory = TransformerFactory.newInstance();

			int itemGroupPresentation = options.getItemGroupPresentation();
			
			try {
				Transformer t = factory.newTransformer(stylesheet);
				// Set the option parameter in the stylesheet.  FONTSIZE
				t.setParameter("FONTSIZE", options.getFontSize());
				// set ITEMGROUPPRESENTATION
				if (itemGroupPresentation == 1) 
					t.setParameter("ITEMGROUPPRESENTATION", new Integer(2));
				else 
					t.setParameter("ITEMGROUPPRESENTATION", new Integer(itemGroupPresentation));
				// set ADDHYPERLINKSTOMETADATA
				String addHyperLinksToMetaDataString = "false";
				if (options.isAddHyperLinkToMetaData())
					addHyperLinksToMetaDataString = "true";
				t.setParameter("ADDHYPERLINKSTOMETADATA", addHyperLinksToMetaDataString);
				// set ADDHYPERLINKSTOADMINDATA
				String addHyperLinksToAdminDataString = "false";
				if (options.isAddHyperLinkToAdminData())
					addHyperLinksToAdminDataString = "true";
				t.setParameter("ADDHYPERLINKSTOADMINDATA", addHyperLinksToAdminDataString);
				// Set 'Display date/timestamp as text' user option
				String dateTimeStampAsTextString = "false";
				if (options.isDateTimeStampAsText())
					dateTimeStampAsTextString = "true";
				t.setParameter("DATETIMESTAMPASTEXT", dateTimeStampAsTextString);
					
				// set inherit flags
				if (options.isInheritAuditRecords())
					t.setParameter("INHERITAUDITRECORDS", "true");
				if (options.isInheritSignatures())
					t.setParameter("INHERITSIGNATURES", "true");
				if (options.isInheritAnnotations())
					t.setParameter("INHERITANNOTATIONS", "true");
				
				t.transform(src, result);
			}
			
			catch(OutOfMemoryError m) {
				System.out.println("OUT OF MEMORY during generation of XHTML");
				ovo.getHTMLPane().setOutOfMemoryHTML();
				System.gc();
				statusBar.setText("Status: Done");
				enableButtons();
				return;
			}
			catch (TransformerConfigurationException tce) {
			    tce.printStackTrace();
			    showNoResult();
			    return;
			} catch (TransformerException te) {
				te.printStackTrace();
				showNoResult();
				return;
			} catch (Exception e) {
				e.printStackTrace();
				showNoResult();
				return;
			}


			statusBar.setText("Status: Loading");

			HTMLPaneFlyingSaucer htmlpane = ovo.getHTMLPane();

			// Show HTML report 
			if (options.getShow_Save_Option() == options.SHOW_HTML) {
				htmlpane.setPrintAsPDF(false);
				// create htmldoc
				htmlpane.createHTML_PDF_Doc();

				// get main split pane
				JSplitPane splitpane = ovo.getSplitPane();
				// get divider location
				int dividerLocation = splitpane.getDividerLocation();
				// update split pane with new component
				splitpane.setRightComponent(htmlpane.getHTMLPanel());
				// restore the divider location
				splitpane.setDividerLocation(dividerLocation);
			}
			// otherwise, display in PDF format
			else if (options.getShow_Save_Option() == options.SHOW_PDF) {
				System.out.println("user selected to show as PDF");
				htmlpane.setPrintAsPDF(true);
				htmlpane.createHTML_PDF_Doc();
				
				PDFPanePDFBox pdfpane = ovo.getPDFPane();
				
				pdfpane.setPDFDoc("temp.pdf");
				
				// get main split pane
				JSplitPane splitpane = ovo.getSplitPane();
				// get divider location
				int dividerLocation = splitpane.getDividerLocation();
				// update split pane with new component
				splitpane.setRightComponent(pdfpane.getPDFPanel());
				// restore the divider location
				splitpane.setDividerLocation(dividerLocation);
			}
			
			ovo.setIsSubsetData(true);


			statusBar.setText("Status: Done");
			enableButtons();
			if (frame != null)
				frame.toBack();
		}
	}


	
	/** set frameContainer, the frame that is sent to the back
	* once a subset has been displayed
	*/
	public void setFrameContainer (JFrame frame) {
		this.frame=frame;
	}

	private void listValueChanged (ListSelectionEvent evt, MyJList list) {
		// we repopulate the listboxes only when the index change event
		// happens and when it's NOT taking place while dragging the mouse to
		// make a multiple selection.
		if (!evt.getValueIsAdjusting() && !ignoreSelectionChanges &&
				(list.getName().equals("Study") 
					|| list.getName().equals("MetaDataVersion") 
					|| list.getName().equals("StudyEvent")
					|| list.getName().equals("Form")
					|| list.getName().equals("ItemGroup"))) {
			
			// disable buttons first, then re-enable later
			disableButtons();
			
			// Buttons and lists are disabled on the calling thread before the repopulating thread
			// starts. The lists are re-enabled by setListsEnabled(true) at the end of
			// RepopulateListThread.
			EnableDisableThread thr = new EnableDisableThread();
			thr.setEnabledDisabled(false);
			thr.run(); // in place, so it cannot come after the re-enabling
			RepopulateListThread rpthr = new RepopulateListThread();
			rpthr.setList(list);
			rpthr.start();
		}
	}

	/** this thread class is used to repopulate list that
	 *  depends on the value selected in the listValueChangedevent
	 * 
	 *
	 */
	private class RepopulateListThread extends Thread {

		private MyJList list;
		
		public RepopulateListThread() {
			
		}
		
		public void setList(MyJList list) {
			this.list = list;
		}
		
		/**
		 * A change refreshes every level below it. A study change rebuilds MetaDataVersions, then
		 * StudyEvents together with Subjects, then Forms, ItemGroups and Items; an ItemGroup
		 * change rebuilds only Items. Each block reads the arrays the block above has just
		 * replaced, so the order of the blocks matters.
		 */
		public void run() {
			System.out.println("Repopulating lists");
			Object[] values = list.getSelectedValues();
			System.out.println("Selected list name = "+list.getName());
			int[] indexes = list.getSelectedIndices();
			String[] oids = null;
			String[] oidsSelected = null;
			if (list.getName().equals("Study"))
				oids = studies;
			else if (list.getName().equals("MetaDataVersion"))
				oids = metadataversions;
			else if (list.getName().equals("Site"))
				oids = sites;
			else if (list.getName().equals("Investigator"))
				oids = investigators;
			else if (list.getName().equals("Subject"))
				oids = subjects;
			else if (list.getName().equals("StudyEvent"))
				oids = studyevents;
			else if (list.getName().equals("Form"))
				oids = forms;
			else if (list.getName().equals("ItemGroup"))
				oids = itemgroups;
			else if (list.getName().equals("Item"))
				oids = items;
			System.out.println("Number of selected value = "+values.length);
			if (values != null) {
				oidsSelected = new String[indexes.length];
				for (int i=0; i<indexes.length; i++)
					oidsSelected[i] = oids[indexes[i]];

				// The selections of the five driving lists are read before any list is rebuilt.
				// Each block below rereads the ones it needs after the blocks above have replaced
				// their arrays.
				String[] selectedStudiesOIDs = getOIDsSelected(ssp_studies.getList());
				String[] selectedMetadataVersionOIDs = getOIDsSelected(ssp_metadataversions.getList());
				String[] selectedStudyEventOIDs = getOIDsSelected(ssp_studyevents.getList());
				String[] selectedFormOIDs = getOIDsSelected(ssp_forms.getList());
				String[] selectedItemGroupOIDs = getOIDsSelected(ssp_itemgroups.getList());
				
				System.out.println("Number of selected studies = "+selectedStudiesOIDs.length);
				System.out.println("Number of selected MVs = "+selectedMetadataVersionOIDs.length);
				System.out.println("Number of selected StudyEvents = "+selectedStudyEventOIDs.length);
				System.out.println("Number of selected Forms = "+selectedFormOIDs.length);
				System.out.println("Number of selected ItemGroups = "+selectedItemGroupOIDs.length);

				// when the study changes, metadataversions, studyevents, forms,
				// itemgroups and items also change
				if (selectedStudiesOIDs != null && selectedStudiesOIDs.length >= 1) {
					// Only the first selected study is used; the Studies list is single-select.
					String selectedStudyOID = selectedStudiesOIDs[0];
					if (list.getName().equals("Study")) {
						// refresh list of metadataversions
						System.out.println("Updating list of MetaDataVersions ...");
						String xpathExpression = "/*[name()='ODM']/*[name()='Study']"
							+ "[@OID='"+selectedStudyOID+"']/*[name()='MetaDataVersion']"
							+ "/@OID";
						Document doc = matcher.query(xpathExpression, true, true);
						if (matcher.isOutOfMemory()) {
							 
							OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
							d.displayMessage();
							setListsEnabled(true);
							return;
						}
						
						String[] newMetaDataVersions = getListFromDOM(doc, "OID");
						// One name per OID, at the same index; a version without a Name shows its OID.
						String[] newMetaDataVersionNames = new String[newMetaDataVersions.length];
						for (int i = 0; i < newMetaDataVersions.length; i++) {
							xpathExpression = "/*[name()='ODM']/*[name()='Study']"
								+ "[@OID='"+selectedStudyOID+"']/*[name()='MetaDataVersion']"
								+ "[@OID='"+newMetaDataVersions[i]+"']/@Name";
							doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
							 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
							String[] names = getListFromDOM(doc, "Name");
							newMetaDataVersionNames[i] = names.length > 0 && !names[0].equals("") ? names[0] : newMetaDataVersions[i];
						}
						// in case there are no metadataversions
						// for the study selected, then you need to simply get the
						// metadataversion used
						if (newMetaDataVersions == null || newMetaDataVersions.length == 0 
							|| (newMetaDataVersions.length == 1 && newMetaDataVersions[0].equals(""))) {
							// Fallback when the study defines no MetaDataVersion: take the
							// versions its ClinicalData elements refer to, and show their OIDs as
							// names.
							xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
								+ "[@StudyOID='"+selectedStudyOID+"']"
								+ "/@MetaDataVersionOID"
								;
							doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
								 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
														
							newMetaDataVersions = getListFromDOM(doc, "MetaDataVersionOID");
							newMetaDataVersionNames = newMetaDataVersions;
						}

						
						metadataversions = newMetaDataVersions;
						metadataversions_names = newMetaDataVersionNames;
						// the selection that setListData clears must not start another repopulation
						ignoreSelectionChanges = true;
						ssp_metadataversions.getList().setListData(metadataversions_names);
						ignoreSelectionChanges = false;
						ssp_metadataversions.getList().setTooltips(metadataversions);
					
						// and selectedmetadataversions are now those
						selectedMetadataVersionOIDs = metadataversions;
					}
					
					if (list.getName().equals("MetaDataVersion") ||
							list.getName().equals("Study")) {
						// refresh list of studyevents
						System.out.println("Updating StudyEvents ...");
						// An explicit version selection, if there is one, overrides that default.
						if (ssp_metadataversions.getList().getSelectedIndices().length > 0)
							selectedMetadataVersionOIDs = getOIDsSelected(ssp_metadataversions.getList());
						System.out.println("Number of selected MetaDataVersions = "+selectedMetadataVersionOIDs.length);
						String xpathExpression = "";
						// StudyEventDef OIDs come from the chosen versions and, through Include,
						// from the versions those include. Names are looked up only when some OIDs
						// were found.
						String[] newStudyEvents = getXXXDefOIDs("StudyEventDef", selectedStudyOID, selectedMetadataVersionOIDs);
						String[] newStudyEventsNames = null;
						if (newStudyEvents != null && newStudyEvents.length > 0) {
							newStudyEventsNames = getXXXDefNames("StudyEventDef", selectedStudyOID, selectedMetadataVersionOIDs, newStudyEvents);
						}
						if (newStudyEvents != null && newStudyEventsNames != null)
							System.out.println("New number of StudyEvents = "+newStudyEvents.length+" - Number of Names = "+newStudyEventsNames.length);
						// in case no studyevent definitions are found,
						// take the studyevents from the clinical data
						if (newStudyEvents == null || newStudyEvents.length == 0) {
							// Fallback when no StudyEventDef is found: collect StudyEventOIDs from
							// the study's ClinicalData, limited to the chosen versions. The OIDs
							// double as names.
							xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
								+ "[@StudyOID='"+selectedStudyOID+"']";
							if (selectedMetadataVersionOIDs.length > 0) {
								xpathExpression += "[";
								for (String mv:selectedMetadataVersionOIDs)
									xpathExpression += "@MetaDataVersionOID='"+mv+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='SubjectData']/*[name()='StudyEventData']/@StudyEventOID";
							
							Document doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
								 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
							
							
							newStudyEvents = getListFromDOM(doc, "StudyEventOID");
							newStudyEventsNames = newStudyEvents;
						}

						studyevents = newStudyEvents;
						studyevents_names = newStudyEventsNames;
						// studyevents and studyevents_names are replaced together with the list
						// data, so the indices stay aligned.
						ignoreSelectionChanges = true;
						ssp_studyevents.getList().setListData(studyevents_names);
						ignoreSelectionChanges = false;
						ssp_studyevents.getList().setTooltips(studyevents);

						// when studyevents are changed, they are set as selected by default
						selectedStudyEventOIDs = studyevents;

						// when studyevents change, subjects also change
						System.out.println("Updating list of subjects ...");
						// Subjects follow the study and the versions, not the study events. The
						// subjects list gets no tooltips, since a SubjectKey is shown as it is.
						subjects = getSubjects(selectedStudyOID, selectedMetadataVersionOIDs);
						ssp_subjects.getList().setListData(subjects);
					}

					if (list.getName().equals("StudyEvent") ||
							list.getName().equals("MetaDataVersion") ||
							list.getName().equals("Study")) {
						// refresh list of forms
						System.out.println("Updating list of Forms ...");
						// when no studyevents are selected, use all of them
						if (ssp_studyevents.getList().getSelectedIndices().length > 0)
							selectedStudyEventOIDs = getOIDsSelected(ssp_studyevents.getList());
						else
							selectedStudyEventOIDs = studyevents;

						System.out.println("Number of selected StudyEvents = "+selectedStudyEventOIDs.length);
						for (String selStudyEventOID:selectedStudyEventOIDs) {
							System.out.println("selected StudyEventOID = "+ selStudyEventOID);
						}
						
						if (ssp_metadataversions.getList().getSelectedIndices().length > 0)
							selectedMetadataVersionOIDs = getOIDsSelected(ssp_metadataversions.getList());
						else
							selectedMetadataVersionOIDs = metadataversions;
						System.out.println("# of selected MetaDataVersion = "+selectedMetadataVersionOIDs.length);
						
						// Forms are the FormRefs of every chosen StudyEventDef, across the chosen
						// versions and their includes. They are merged and made unique before
						// their names are looked up.
						Vector<String> newFormsVector = new Vector<String>();
						for (String studyEvent:selectedStudyEventOIDs) {
							String[] newForms = getXXXRef("StudyEventDef", selectedStudyOID, selectedMetadataVersionOIDs, studyEvent);
							if (newForms != null)
								for (String s:newForms) {
									System.out.println("adding Form with OID = "+s+" to vector");
									newFormsVector.add(s);
								}
						}
						System.out.println("Number of Forms before getting unique ones = "+newFormsVector.size());
						String[] newforms = new String[newFormsVector.size()];
						for (int i=0; i<newFormsVector.size(); i++)
							newforms[i] = newFormsVector.elementAt(i);
						
						Utilities utils = new Utilities();
						newforms = utils.getUniqueStrings(newforms);
						// Names are looked up before the empty check. For an empty OID list
						// getXXXDefNames returns an empty array, which the fallback below
						// replaces.
						String[] newforms_names = getXXXDefNames("FormDef", selectedStudyOID, selectedMetadataVersionOIDs, newforms);
						System.out.println("Number of forms after getting unique ones = "+newforms.length);
						System.out.println("Number of forms Names after getting unique forms = "+newforms_names.length);
						// in case no form definitions are found,
						// take the forms from the clinical data
						if (newforms == null || newforms.length == 0) {
							// Fallback when no FormRef is found: collect FormOIDs from
							// ClinicalData, narrowed by study, versions and study events.
							String xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
								+ "[@StudyOID='"+selectedStudyOID+"']";
							if (selectedMetadataVersionOIDs.length > 0) {
								xpathExpression += "[";
								for (String mv:selectedMetadataVersionOIDs)
									xpathExpression += "@MetaDataVersionOID='"+mv+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='SubjectData']/*[name()='StudyEventData']";
							if (selectedStudyEventOIDs.length > 0) {
								xpathExpression += "[";
								for (String se:selectedStudyEventOIDs)
									xpathExpression += "@StudyEventOID='"+se+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='FormData']/@FormOID";
							
							Document doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
								 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
							
							newforms = getListFromDOM(doc, "FormOID");
							newforms_names = newforms;
						}

						// The new forms count as selected for the levels below, unless the user
						// has selected some in the list.
						forms = newforms;
						forms_names = newforms_names;
						selectedFormOIDs = newforms;
						ignoreSelectionChanges = true;
						ssp_forms.getList().setListData(forms_names);
						ignoreSelectionChanges = false;
						ssp_forms.getList().setTooltips(forms);
						
					}
					
					if (list.getName().equals("Form") ||
							list.getName().equals("StudyEvent") ||
							list.getName().equals("MetaDataVersion") ||
							list.getName().equals("Study")) {
						// refresh list of itemgroups
						System.out.println("Updating list of ItemGroups ...");
						if (ssp_metadataversions.getList().getSelectedIndices().length > 0)
							selectedMetadataVersionOIDs = getOIDsSelected(ssp_metadataversions.getList());
						else
							selectedMetadataVersionOIDs = metadataversions;
						System.out.println("# of selected MetaDataVersions = "+selectedMetadataVersionOIDs.length);
						
						if (ssp_studyevents.getList().getSelectedIndices().length > 0)
							selectedStudyEventOIDs = getOIDsSelected(ssp_studyevents.getList());
						else
							selectedStudyEventOIDs = studyevents;
						System.out.println("# of selected StudyEvents = "+selectedStudyEventOIDs.length);
						
						if (ssp_forms.getList().getSelectedIndices().length > 0)
							selectedFormOIDs = getOIDsSelected(ssp_forms.getList());
						else
							selectedFormOIDs = forms;
						System.out.println("# of selected Forms = "+selectedFormOIDs.length);
						
						Vector<String> newItemgroupsVector = new Vector<String>();
						for (String form:selectedFormOIDs) {
							String[] newItemGroups = getXXXRef("FormDef", selectedStudyOID, selectedMetadataVersionOIDs, form);
							if (newItemGroups != null)
								for (String s:newItemGroups)
									newItemgroupsVector.add(s);
						}
						String[] newitemgroups = new String[newItemgroupsVector.size()];
						for (int i=0; i<newItemgroupsVector.size(); i++)
							newitemgroups[i] = newItemgroupsVector.elementAt(i);
						
						Utilities utils = new Utilities();
						newitemgroups = utils.getUniqueStrings(newitemgroups);
						String[] newitemgroups_names = getXXXDefNames("ItemGroupDef", selectedStudyOID, selectedMetadataVersionOIDs, newitemgroups);
						// in case no itemgroup definitions are found,
						// take the itemgroups from the clinical data
						if (newitemgroups == null || newitemgroups.length == 0) {
							String xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
								+ "[@StudyOID='"+selectedStudyOID+"']";
							if (selectedMetadataVersionOIDs.length > 0) {
								xpathExpression += "[";
								for (String mv:selectedMetadataVersionOIDs)
									xpathExpression += "@MetaDataVersionOID='"+mv+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='SubjectData']/*[name()='StudyEventData']";
							if (selectedStudyEventOIDs.length > 0) {
								xpathExpression += "[";
								for (String se:selectedStudyEventOIDs)
									xpathExpression += "@StudyEventOID='"+se+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='FormData']";
							if (selectedFormOIDs.length > 0) {
								xpathExpression += "[";
								for (String f:selectedFormOIDs)
									xpathExpression += "@FormOID='"+f+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='ItemGroupData']/@ItemGroupOID";
							Document doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
								 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
							
							newitemgroups = getListFromDOM(doc, "ItemGroupOID");
							newitemgroups_names = newitemgroups;
						}

						itemgroups = newitemgroups;
						itemgroups_names = newitemgroups_names;
						// The new item groups count as selected for the Items step, unless the
						// user has selected some.
						selectedItemGroupOIDs = newitemgroups;
						ignoreSelectionChanges = true;
						ssp_itemgroups.getList().setListData(itemgroups_names);
						ignoreSelectionChanges = false;
						ssp_itemgroups.getList().setTooltips(itemgroups);
						
					} 
					
					if (list.getName().equals("ItemGroup") ||
							list.getName().equals("Form") ||
							list.getName().equals("StudyEvent") ||
							list.getName().equals("MetaDataVersion") ||
							list.getName().equals("Study")) {
						// refresh list of items
						System.out.println("Updating list of Items ...");
						if (ssp_metadataversions.getList().getSelectedIndices().length > 0)
							selectedMetadataVersionOIDs = getOIDsSelected(ssp_metadataversions.getList());
						else
							selectedMetadataVersionOIDs = metadataversions;
						System.out.println("# of selected MetaDataVersions = "+selectedMetadataVersionOIDs.length);
						
						if (ssp_studyevents.getList().getSelectedIndices().length > 0)
							selectedStudyEventOIDs = getOIDsSelected(ssp_studyevents.getList());
						else
							selectedStudyEventOIDs = studyevents;
						System.out.println("# of selected StudyEvents = "+selectedStudyEventOIDs.length);
						
						if (ssp_forms.getList().getSelectedIndices().length > 0)
							selectedFormOIDs = getOIDsSelected(ssp_forms.getList());
						else
							selectedFormOIDs = forms;
						
						if (ssp_itemgroups.getList().getSelectedIndices().length > 0)
							selectedItemGroupOIDs = getOIDsSelected(ssp_itemgroups.getList());
						else
							selectedItemGroupOIDs = itemgroups;
						
						System.out.println("# of selected ItemGroups = "+selectedItemGroupOIDs.length);
						
						Vector<String> newItemsVector = new Vector<String>();
						for (String ig:selectedItemGroupOIDs) {
							System.out.println("selectedStudyOID = "+selectedStudyOID
									+" - selectedMetadataVersionOIDs = "+selectedMetadataVersionOIDs
									+" ig = "+ig);
							System.out.println("selectedMetadataVersionOIDs.length = "+selectedMetadataVersionOIDs.length);
							String[] newItems = getXXXRef("ItemGroupDef", selectedStudyOID, selectedMetadataVersionOIDs, ig);
							if (newItems != null)
								for (String s:newItems)
									newItemsVector.add(s);
						}
						String[] newitems = new String[newItemsVector.size()];
						for (int i=0; i<newItemsVector.size(); i++)
							newitems[i] = newItemsVector.elementAt(i);
						
						Utilities utils = new Utilities();
						newitems = utils.getUniqueStrings(newitems);
						String[] newitems_names = getXXXDefNames("ItemDef", selectedStudyOID, selectedMetadataVersionOIDs, newitems);
						
						// in case no item definitions are found,
						// take the items from the clinical data
						if (newitems == null || newitems.length == 0) {
							String xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
								+ "[@StudyOID='"+selectedStudyOID+"']";
							if (selectedMetadataVersionOIDs.length > 0) {
								xpathExpression += "[";
								for (String mv:selectedMetadataVersionOIDs)
									xpathExpression += "@MetaDataVersionOID='"+mv+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='SubjectData']/*[name()='StudyEventData']";
							if (selectedStudyEventOIDs.length > 0) {
								xpathExpression += "[";
								for (String se:selectedStudyEventOIDs)
									xpathExpression += "@StudyEventOID='"+se+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='FormData']";
							if (selectedFormOIDs.length > 0) {
								xpathExpression += "[";
								for (String f:selectedFormOIDs)
									xpathExpression += "@FormOID='"+f+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							xpathExpression += "/*[name()='ItemGroupData']";
							if (selectedItemGroupOIDs.length > 0) {
								xpathExpression += "[";
								for (String ig:selectedItemGroupOIDs)
									xpathExpression += "@ItemGroupOID='"+ig+"' or ";
								xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
								xpathExpression += "]";
							}
							// ItemData
							xpathExpression += "/*[starts-with(name(),'ItemData')]/@ItemOID";
							// starts-with(name(),'ItemData') also takes elements whose names only
							// begin with ItemData, not just ItemData itself.
							Document doc = matcher.query(xpathExpression, true, true);
							// OODM - it is also necessary to check for out of memory
							if (matcher.isOutOfMemory()) {
								 
								OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
								d.displayMessage();
								setListsEnabled(true);
								return;
							}
							
							newitems = getListFromDOM(doc, "ItemOID");
							newitems_names = newitems;
						}

						// items and item_names replace the arrays as a pair; indices selected in
						// the Items list address both.
						items = newitems;
						item_names = newitems_names;
						ssp_items.getList().setListData(item_names);
						ssp_items.getList().setTooltips(items);
						
					}
					
					// Here, and before each out-of-memory exit above, the lists and buttons
					// locked by listValueChanged are re-enabled.
					setListsEnabled(true);
				} else
					setListsEnabled(true); // no study chosen: nothing to repopulate

			} else
				System.out.println("WARNING: values is null");
		}
	}


	/**
	 * get the OIDs of all xxxDef elements of a study in the given
	 * metadataversions, including those from included metadataversions
	 */
	private String[] getXXXDefOIDs (String xxxDef, String studyOID, String[] metaDataVersionOIDs) {
		// Collects the OIDs of all xxxDef elements in each given version of a study. For each
		// version, the defs of the version named by its first Include are gathered first,
		// recursively, then the version's own defs. The union is made unique. Returns null when a
		// query runs out of memory.
		String[] oids = null;
		String attribute = "StudyEventOID";
		if (xxxDef.equals("FormDef"))
			attribute = "FormOID";
		else if (xxxDef.equals("ItemGroupDef"))
			attribute = "ItemGroupOID";
		else if (xxxDef.equals("ItemDef"))
			attribute = "ItemOID";
		
		Vector<String> oidsVector = new Vector<String>();
		
		for (String mvOID:metaDataVersionOIDs) {
			// 1) check in included MetaDataVersions 2) check in found metadataversion
			String xpath = "/*[name()='ODM']/*[name()='Study'][@OID='"+studyOID+"']"
			+ "/*[name()='MetaDataVersion'][@OID='"+mvOID+"']";
			String xpathInclude = xpath + "/*[name()='Include']";
			Document insertDoc = matcher.query(xpathInclude, true, false);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				 
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return null;
			}
			
			if (insertDoc != null) {
				System.out.println("Insert doc = ");
				String insertStudyOID = null;
				if (insertDoc.getElementsByTagName("Include").getLength() > 0 
						&& insertDoc.getElementsByTagName("Include").item(0).getAttributes().getNamedItem("StudyOID") != null)
					insertStudyOID = insertDoc.getElementsByTagName("Include").item(0).getAttributes().getNamedItem("StudyOID").getNodeValue();
				String insertMetaDataVersionOID = null;
				if (insertDoc.getElementsByTagName("Include").getLength() > 0 
					&& insertDoc.getElementsByTagName("Include").item(0).getAttributes().getNamedItem("MetaDataVersionOID") != null) {
					insertMetaDataVersionOID = insertDoc.getElementsByTagName("Include").item(0).getAttributes().getNamedItem("MetaDataVersionOID").getNodeValue();
				}
				// only follow the Include if both StudyOID and MetaDataVersionOID are given
				if (insertStudyOID != null && insertStudyOID.length() > 0 
						&& insertMetaDataVersionOID != null && insertMetaDataVersionOID.length() > 0) {
					// The Include is followed only when it names both a StudyOID and a
					// MetaDataVersionOID, and only the first Include element is read.
					String[] insertMetaDataVersionOIDs = new String[1];
					insertMetaDataVersionOIDs[0] = insertMetaDataVersionOID;
					String[] xxxDefInclude = getXXXDefOIDs(xxxDef, insertStudyOID, insertMetaDataVersionOIDs);
					// add returned values to oids vector
					if (xxxDefInclude != null && xxxDefInclude.length > 0)
						for (String inc:xxxDefInclude) {
							oidsVector.add(inc);	
						}
				}
			}
			
			// 2) check metadataversion
			xpath += "/*[name()='"+xxxDef+"']";
			
			Document doc = matcher.query(xpath, true, false);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				 
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return null;
			}
			
			if (doc != null) {
				NodeList nodes = doc.getElementsByTagName(xxxDef);
				oids = new String[nodes.getLength()];
				for (int i = 0; i < nodes.getLength(); i++) {
					// Every def returned must have an OID attribute.
					oids[i] = nodes.item(i).getAttributes()
					.getNamedItem("OID").getNodeValue();
					oidsVector.add(oids[i]);
				}
			}	
		}
		
		oids = new String[oidsVector.size()];
		for (int i=0; i<oidsVector.size(); i++)
			oids[i] = oidsVector.elementAt(i);
		
		Utilities utils = new Utilities();
		oids = utils.getUniqueStrings(oids);
		
		return oids;
	}


	/**
	 * get the names for a given list of XXXDef
	 * 
	 * @param xxxDef
	 * @param studyOID
	 * @param metaDataVersionOIDs
	 * @param oids
	 * 
	 * @return names of the given xxxDef
	 */
	public String[] getXXXDefNames(String xxxDef, String studyOID, String[] metaDataVersionOIDs, String[] oids) { 
		// Resolves one name per OID, in the same order as oids. For each OID the versions are
		// tried in order, and the first version where the def exists gives the name; a def without
		// a Name yields its OID. If no version has the def, the first Include of each version is
		// followed recursively with that single OID. That loop does not stop early, so a later
		// version's include result replaces an earlier one. An OID still unresolved stays null.
		// Returns null on out of memory.
		String[] names = new String[oids.length];
		String xpathExpressionBase = "/*[name()='ODM']/*[name()='Study']"
			+ "[@OID='"+studyOID+"']";
		
		for (int i = 0; i < oids.length; i++) {
			for (String mv:metaDataVersionOIDs) {
				String xpathExpression = xpathExpressionBase
					+ "/*[name()='MetaDataVersion'][@OID='"+mv+"']";
				
				xpathExpression += "/*[name()='"+xxxDef+"']"
					+ "[@OID='"+oids[i]+"']/@Name";
				Document doc = matcher.query(xpathExpression, true, true);
				// OODM - it is also necessary to check for out of memory
				if (matcher.isOutOfMemory()) {
					 
					OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
					d.displayMessage();
					return null;
				}
				
				// if we cannot find the name with the current mv, try another one
				if (doc == null)
					continue;
				if (getListFromDOM(doc, "Name") != null 
						&& getListFromDOM(doc, "Name").length > 0)
					names[i] = getListFromDOM(doc, "Name")[0];
				else {
					System.out.println("WARNING: Name problem for MetaDataVersion");
					names[i] = oids[i];
				}
				
				// we can stop at the first name found
				break;
			}
			
			// this means that the name could not be found in the current
			// indicated metadataversions, so perhaps it's in one of the
			// mv that was included
			if (names[i] == null) {
			
				for (String mv:metaDataVersionOIDs) {
					
					
					String xpathExpressionInclude = "/*[name()='ODM']/*[name()='Study']"
						+ "[@OID='"+studyOID+"']";
					xpathExpressionInclude += "/*[name()='MetaDataVersion']"
						+ "[@OID='"+mv+"']/*[name()='Include']";
					
					
					Document doc = matcher.query(xpathExpressionInclude, true, false);
					// OODM - it is also necessary to check for out of memory
					if (matcher.isOutOfMemory()) {
						 
						OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
						d.displayMessage();
						return null;
					}
					
					// this is if there are no includes
					if (doc == null)
						continue;
					else {
						String metaDataVersionInclude = null;
						String studyOIDInclude = null;
						if (doc.getElementsByTagName("Include").getLength() > 0 && 
								doc.getElementsByTagName("Include")
								.item(0).getAttributes().getNamedItem("MetaDataVersionOID") != null)
							metaDataVersionInclude = doc.getElementsByTagName("Include")
							.item(0).getAttributes().getNamedItem("MetaDataVersionOID").getNodeValue();
						if (doc.getElementsByTagName("Include").getLength() > 0 && 
							doc.getElementsByTagName("Include")
							.item(0).getAttributes().getNamedItem("StudyOID") != null)
							studyOIDInclude = doc.getElementsByTagName("Include")
							.item(0).getAttributes().getNamedItem("StudyOID").getNodeValue();
						String[] metaDataVersionIncludes = new String[1];
						metaDataVersionIncludes[0] = metaDataVersionInclude;
						
						String[] oidsInclude = new String[1];
						oidsInclude[0] = oids[i];
						
						// we want the names of the current oid, not its associated
						// metadataversions, hence we send the same oid !
						String[] namesInclude = getXXXDefNames(xxxDef, studyOIDInclude, metaDataVersionIncludes, oidsInclude);
						if (namesInclude != null && namesInclude.length > 0) {
							names[i] = namesInclude[0];
						}
					}
				}
			}
			
		}
		
		return names;
	}

	
	
	/**
	 * get the Refs (refs to lower levels)
	 *  from a given list of xxx
	 * 
	 * 	@param xxxDef that has a ref to lower level
	 * 	@param studyOID
	 * 	@param metaDataVersionOIDs
	 *  @param xxxOID the xxx id
	 * 
	 * @return the refs
	 */
	private String[] getXXXRef(String xxxDef, String studyOID, String[] metaDataVersionOIDs, String xxxOID) {
		// Returns the unique ref OIDs under one def across the given versions. StudyEventDef maps
		// to FormRef/@FormOID, FormDef to ItemGroupRef/@ItemGroupOID and ItemGroupDef to
		// ItemRef/@ItemOID; any other xxxDef is read as StudyEventRef/@StudyEventOID. The refs of
		// each version's first Include are merged in recursively. Returns null on out of memory.
		String[] refs = null;
		
		// 1) get the refs from the metadataversion itself; 2) also
		// add the refs from the included metadataversion, if any
		
		Vector<String> refsVector = new Vector<String>();
		for (String mvOID:metaDataVersionOIDs) {
			
			String xpathExpression = "/*[name()='ODM']/*[name()='Study']"
				+ "[@OID='"+studyOID+"']";
			xpathExpression += "/*[name()='MetaDataVersion']"
				+ "[@OID='"+mvOID+"']";
			xpathExpression += "/*[name()='"+xxxDef+"']";
			xpathExpression += "[@OID='"+xxxOID+"']";
			String element = "StudyEventRef";
			String attribute = "StudyEventOID";
			if (xxxDef.equals("StudyEventDef")) {
				element = "FormRef";
				attribute = "FormOID";
			} else if (xxxDef.equals("FormDef")) {
				element = "ItemGroupRef";
				attribute = "ItemGroupOID";
			} else if (xxxDef.equals("ItemGroupDef")) {
				element = "ItemRef";
				attribute = "ItemOID";
			}
			xpathExpression += "/*[name()='"+element+"']"
				+ "/@"+attribute; 
			Document doc = matcher.query(xpathExpression, true, true);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				 
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return null;
			}
			
			if (doc != null) {
				refs = getListFromDOM(doc, attribute);
				// add to vector
				for (String ref:refs) {
					refsVector.add(ref);
				}
			}
			
			// NOW ALSO BE SURE TO ADD IN INCLUDED SECTIONS, IF ANY
			String xpathExpressionInclude = "/*[name()='ODM']/*[name()='Study']"
				+ "[@OID='"+studyOID+"']";
			xpathExpressionInclude += "/*[name()='MetaDataVersion']"
				+ "[@OID='"+mvOID+"']/*[name()='Include']";
			
			doc = matcher.query(xpathExpressionInclude, true, false);
			// OODM - it is also necessary to check for out of memory
			if (matcher.isOutOfMemory()) {
				 
				OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
				d.displayMessage();
				return null;
			}
			
			if (doc != null) {
				String metaDataVersionInclude = null;
				String studyOIDInclude = null;
				if (doc.getElementsByTagName("Include").getLength() > 0 && 
						doc.getElementsByTagName("Include")
						.item(0).getAttributes().getNamedItem("MetaDataVersionOID") != null)
					metaDataVersionInclude = doc.getElementsByTagName("Include")
					.item(0).getAttributes().getNamedItem("MetaDataVersionOID").getNodeValue();
				if (doc.getElementsByTagName("Include").getLength() > 0 && 
					doc.getElementsByTagName("Include")
					.item(0).getAttributes().getNamedItem("StudyOID") != null)
					studyOIDInclude = doc.getElementsByTagName("Include")
					.item(0).getAttributes().getNamedItem("StudyOID").getNodeValue();
				String[] metaDataVersionIncludes = new String[1];
				metaDataVersionIncludes[0] = metaDataVersionInclude;
				
				String[] oidsInclude = getXXXRef(xxxDef, studyOIDInclude, metaDataVersionIncludes, xxxOID);
				for (String s:oidsInclude) {
					refsVector.add(s);
				}
			}
		}

		refs = new String[refsVector.size()];
		for (int i=0; i<refsVector.size(); i++)
			refs[i] = refsVector.elementAt(i);
		
		Utilities utils = new Utilities();
		refs = utils.getUniqueStrings(refs);
		
		return refs;
	}
	
	
	
	/**
	 * get available subjects for the selected studyoid and metaversionoids
	 */
	private String[] getSubjects(String studyOID, String[] metaDataVersionOID) {
		// With a null or empty version list, ClinicalData elements are filtered by study only.
		// Returns null on out of memory.
		String[] subjects = null;
		String xpathExpression = "/*[name()='ODM']/*[name()='ClinicalData']"
			+ "[@StudyOID='"+ studyOID +"']";
		if (metaDataVersionOID != null && metaDataVersionOID.length > 0) {
			xpathExpression = xpathExpression + "[";		
			for (String oid:metaDataVersionOID) {
				xpathExpression = xpathExpression + "@MetaDataVersionOID='"+ oid +"' or ";
			}
			// Cuts the trailing " or " (4 characters) left by the loop.
			xpathExpression = xpathExpression.substring(0,xpathExpression.length()-4);
			xpathExpression = xpathExpression + "]";
		}
		
		xpathExpression += "/*[name()='SubjectData']/@SubjectKey";
		Document doc = matcher.query(xpathExpression, true, true);
		// OODM - it is also necessary to check for out of memory
		if (matcher.isOutOfMemory()) {
			 
			OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(null);
			d.displayMessage();
			return null;
		}
		
		subjects = getListFromDOM(doc, "SubjectKey");
		
		return subjects;
	}
	

	/**
	 * return the OIDs for the corresponding selected indexes from a list
	 */
	private String[] getOIDsSelected(MyJList list) {
		// The list name set in init picks the OID array, and the selected indices index that
		// array, so it must hold the same entries in the same order as the list shows. A name
		// other than the nine set in init leaves oids null.
		int[] indexes = list.getSelectedIndices();
		String[] oids = null;
		if (list.getName().equals("Study"))
			oids = studies;
		else if (list.getName().equals("MetaDataVersion"))
			oids = metadataversions;
		else if (list.getName().equals("Site"))
			oids = sites;
		else if (list.getName().equals("Investigator"))
			oids = investigators;
		else if (list.getName().equals("Subject"))
			oids = subjects;
		else if (list.getName().equals("StudyEvent"))
			oids = studyevents;
		else if (list.getName().equals("Form"))
			oids = forms;
		else if (list.getName().equals("ItemGroup"))
			oids = itemgroups;
		else if (list.getName().equals("Item"))
			oids = items;
		String[] oidsSelected = new String[indexes.length];
		for (int i=0; i<indexes.length; i++)
			oidsSelected[i] = oids[indexes[i]];
		
		return oidsSelected;
	}
	
	
	
	

	/** returns a vector containing only unique strings present in the vector
	 *  being passed to the method
	 *  @param v - vector to scan for unique strings
	 */
	private Vector<String> getUniqueStrings(Vector<String> v) {
		// Keeps the first occurrence of each string and preserves order. Comparison uses equals,
		// so case matters, and the cost grows with the square of the size.
		Vector<String> uniqueStringVector = new Vector<String>();
		for (String s:v) {
			boolean isAlreadyPresent = false;
			for (String newS:uniqueStringVector) {
				if (s.equals(newS)) {
					isAlreadyPresent = true;
					break;
				}
			}
			if (!isAlreadyPresent)
				uniqueStringVector.add(s);
		}
		
		return uniqueStringVector;
	}


	
	/**
	 * enables or disables all lists (and the buttons) in a separate thread
	 */
	private void setListsEnabled(boolean enabled)  {
		// Runs in place on the calling thread, so calls take effect in their order. Disabling the
		// lists also disables the buttons, and enabling them also enables the buttons.
		EnableDisableThread thr = new EnableDisableThread();
		thr.setEnabledDisabled(enabled);
		thr.run();
	}
	
	private class EnableDisableThread extends Thread {
		
		private boolean enabled = true;
		
		public EnableDisableThread() {
			
		}
		
		public void setEnabledDisabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public void run() {
			
			System.out.println("lists enabled = "+enabled);
			Color bgColor = Color.WHITE;
			if (!enabled)
				bgColor = Color.GREEN;
			
			// Buttons go off before the lists when disabling and come back after the lists when
			// enabling, so no button is active while a list is locked.
			if (!enabled)
				disableButtons();
			
			ssp_studies.getList().setEnabled(enabled);
			ssp_metadataversions.getList().setEnabled(enabled);
			ssp_investigators.getList().setEnabled(enabled);
			ssp_sites.getList().setEnabled(enabled);
			ssp_subjects.getList().setEnabled(enabled);
			ssp_studyevents.getList().setEnabled(enabled);
			ssp_forms.getList().setEnabled(enabled);
			ssp_itemgroups.getList().setEnabled(enabled);
			ssp_items.getList().setEnabled(enabled);

			if (ssp_auditors != null)
			{
				ssp_auditors.getList().setEnabled(enabled);
			}
			
			if (ssp_auditlocations != null)
			{
				ssp_auditlocations.getList().setEnabled(enabled);
			}
			
			if (enabled)
				enableButtons();
		}
	}
	
	private void enableButtons() {
		// Each button gets its own color back. simpleStatsButton exists only for the audit records
		// panel type.
		displayButton.setEnabled(true);
		displayButton.setBackground(displayButtonColor);
		resetButton.setEnabled(true);
		resetButton.setBackground(resetButtonColor);
		if (simpleStatsButton != null)
		{
			simpleStatsButton.setEnabled(true);
			simpleStatsButton.setBackground(simpleStatsButtonColor);
		}		
	}
	
	/**
	 * A failed transformation shows the no-data page rather than the output of an earlier run,
	 * and gives the buttons back.
	 */
	private void showNoResult() {
		ovo.getHTMLPane().setNoDataAvailable();
		statusBar.setText("Status: Done");
		enableButtons();
	}
	
	private void disableButtons() {
		displayButton.setEnabled(false);
		displayButton.setBackground(disabledColor);
		resetButton.setEnabled(false);
		resetButton.setBackground(disabledColor);
		if (simpleStatsButton != null)
		{
			simpleStatsButton.setEnabled(false);
			simpleStatsButton.setBackground(disabledColor);
		}


	}

	/** set subsetpaneltype with either
	 *  clinicaldatasubset or auditrecordssubset in order to indicate
	 *  to the panel that it is a clinical data subset panel or
	 *  an audit records panel
	 *  
	 * @param subsetPanelType - type of panel (clinical data subset or auditrecords)
	 */
	public void setSubsetPanelType(int subsetPanelType) {
		// Must be called before init: inventorize and createPanel read the type, and the audit
		// lists and the Simple Stats button are built only there. Pass CLINICALDATASUBSET (0) or
		// AUDITRECORDSSUBSET (1).
		this.subsetPanelType = subsetPanelType;
	}

	/** get current stylesheet that is being used by this panel
	 * 
	 * @return current stylesheet in use
	 */
	public File getCurrentStylesheetfile() {
		return currentStylesheetfile;
	}
	
	/** get number of subjects in this subsetclinicaldatapanel
	 *  @return number of subjects available in this subset panel
	 */
	public int getNumberOfSubjects() {
		// Counts the current subjects array, which a study or version change replaces. Valid only
		// after init.
		return subjects.length;
	}
}
