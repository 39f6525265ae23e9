/*
 * Collects the application's option panels into one Swing tabbed pane, one tab per panel, in the
 * order set by the addTab calls in the constructor. The shared Options instance is fetched once
 * into a field, and only the date-time panel is handed it explicitly through setOptions.
 */
package CyneTix;

import java.awt.Font;

import javax.swing.JTabbedPane;

public class OptionsTabbedPane extends JTabbedPane{
	
	private ItemDataOptionsPanel itemdataoptionspanel;
	private HTMLPDFOptionsPanel htmlpdfoptionspanel;
	private HTMLFontSizePanel fsp;
	private InvestigatorSiteInfoPanel isip;
	private HyperLinkToMetaDataPanel linkPanel;
	private DateTimeStampAsTextOptionsPanel dateTimeOptionsPanel;
	
	private InheritAuditRecordsOptionPanel inheritAuditRecordsPanel;
	private InheritSignaturesOptionPanel inheritSignaturesPanel;
	private InheritAnnotationsOptionPanel inheritAnnotationsPanel;
	
	private Options options;
	/**
	 * Bold 12-point Arial, applied to the tab titles by the setFont call after all tabs have been
	 * added.
	 */
	private Font myfont = new Font("Arial", Font.BOLD, 12);
	
	/**
	 *	 This is a tabbed pane for all kind of options that are supported by the application. 
	 */
	public OptionsTabbedPane(){
		options = Options.getInstance();
		
		itemdataoptionspanel = new ItemDataOptionsPanel();
		this.addTab("Item Data Presentation",itemdataoptionspanel);
		
		htmlpdfoptionspanel = new HTMLPDFOptionsPanel();
		this.addTab("HTML or PDF View",htmlpdfoptionspanel);
		
		fsp = new HTMLFontSizePanel();
		this.addTab("HTML Font Size", fsp);
		
		isip = new InvestigatorSiteInfoPanel();
		this.addTab("Investigator/Site Info", isip);
		
		linkPanel = new HyperLinkToMetaDataPanel();
		this.addTab("Hyperlinks", linkPanel);
		
		dateTimeOptionsPanel = new DateTimeStampAsTextOptionsPanel();
		// This panel receives the same shared object from getInstance that the options field
		// holds.
		dateTimeOptionsPanel.setOptions(Options.getInstance());
		this.addTab("DateTimeStamp Options", dateTimeOptionsPanel);
		
		inheritAuditRecordsPanel = new InheritAuditRecordsOptionPanel();
		inheritAnnotationsPanel = new InheritAnnotationsOptionPanel();
		inheritSignaturesPanel = new InheritSignaturesOptionPanel();
		
		// Tabs appear in the order they are added, not the order they are constructed, so
		// Signatures comes before Annotations.
		this.addTab("Inherit AuditRecords", inheritAuditRecordsPanel);
		this.addTab("Inherit Signatures", inheritSignaturesPanel);		
		this.addTab("Inherit Annotations", inheritAnnotationsPanel);
		
		setFont(myfont);

	}

}
