package CyneTix;

public class Options {
	
	private int ig_presentation_option = 0; // 0 = table per Subject
	                                        // 1 = single table for all Subjects

	public int SHOW_HTML = 0;
	/**
	 * Together with SHOW_HTML these are the codes stored in show_save_option.
	 */
	public int SHOW_PDF = 1;
	public int SAVE_HTML = 2;
	public int SAVE_PDF = 3;	                                 
	private int show_save_option = SHOW_HTML;   // 0 = show HTML
	                                    // 1 = show PDF
	                                    // 2 = save HTML
                                        // 3 = save PDF
	
	private String fontSize="small";

	
	/**
	 * By default investigator and site info are shown and hyperlinks to metadata and admin data
	 * are added.
	 */
	private boolean showInvestigatorInfo = true;
	private boolean showSiteInfo = true;
	private boolean addHyperLinkToMetaData = true;
	private boolean addHyperLinkToAdminData = true;

	/**
	 * Off by default, like the three inherit options below and useNameAndOIDForODMTree.
	 */
	private boolean dateTimeStampAsText = false;

	private boolean inheritAuditRecords = false;
	private boolean inheritSignatures = false;
	private boolean inheritAnnotations = false;
	
	private boolean useNameAndOIDForODMTree=false;
	
	/**
	 * Created lazily on the first getInstance() call; the public constructor still allows separate
	 * instances that do not share these settings.
	 */
	private static Options instance = null;

	/** returns the shared instance, creating it on first use */
	public static Options getInstance() {
	    if (instance == null) {
	        instance = new Options();
	    }
	    return instance;
	}
	public Options(){
		
	}
	
	/**
	 *	 Set the option with which the ItemGroupData is shown.
	 *   Either one table per Subject (ig_presentation_option = 0)
	 *   or one table for all Subjects (ig_presentation_option = 1)	 
	 * @param option  - an integer value, either 0 or 1
	 *                  with 0 the default value, meaning that one table per subject is created
	 */	
	public void setItemGroupPresentation(int option){
		// No range check: any int is stored as is, not only 0 or 1.
		ig_presentation_option = option;
	}

	/**
	 *	 Get the option with which the ItemGroupData will be shown 
	 *   either one table per Subject (ig_presentation_option = 0)
	 *   or one table for all Subjects (ig_presentation_option = 1)	 
	 * @return  - an integer value, either 0 or 1
	 *                  with 0 the default value, meaning that one table per subject is created
	 */		
	public int getItemGroupPresentation(){
		return ig_presentation_option;
	}
	
	/**
	 *	 Get the option whether the ODM data will be shown or saved,
	 *   as HTML or as PDF 
	 * @return  - an integer from 0 to 3:
	 *            0 = show HTML, 1 = show PDF, 2 = save HTML, 3 = save PDF
	 */		
	public int getShow_Save_Option() {
		return show_save_option;
	}
	/**
	 * Set the option whether ODM data will be shown or saved, as HTML or as PDF	 
	 * @param show_save_option  - an integer from 0 to 3:
	 *          0 = show HTML, 1 = show PDF, 2 = save HTML, 3 = save PDF
	 */			
	public void setShow_Save_Option(int show_save_option) {
		System.out.println("setting show/save options to: "+show_save_option);
		// As with the item group option, values outside 0 to 3 are stored unchanged.
		this.show_save_option = show_save_option;
	}
	/**
	 * Defaults to "small"; the setter stores whatever string it is given.
	 */
	public String getFontSize() {
		return fontSize;
	}
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	public boolean isShowInvestigatorInfo() {
		return showInvestigatorInfo;
	}
	public void setShowInvestigatorInfo(boolean showInvestigatorInfo) {
		this.showInvestigatorInfo = showInvestigatorInfo;
	}
	public boolean isShowSiteInfo() {
		return showSiteInfo;
	}
	public void setShowSiteInfo(boolean showSiteInfo) {
		this.showSiteInfo = showSiteInfo;
	}
	public boolean isAddHyperLinkToAdminData() {
		return addHyperLinkToAdminData;
	}
	public void setAddHyperLinkToAdminData(boolean addHyperLinkToAdminData) {
		this.addHyperLinkToAdminData = addHyperLinkToAdminData;
	}
	public boolean isAddHyperLinkToMetaData() {
		return addHyperLinkToMetaData;
	}
	public void setAddHyperLinkToMetaData(boolean addHyperLinkToMetaData) {
		this.addHyperLinkToMetaData = addHyperLinkToMetaData;
	}
	public boolean isDateTimeStampAsText() {
		return dateTimeStampAsText;
	}
	public void setDateTimeStampAsText(boolean dateTimeStampAsText) {
		this.dateTimeStampAsText = dateTimeStampAsText;
	}
	public boolean isInheritAuditRecords() {
		return inheritAuditRecords;
	}
	public void setInheritAuditRecords(boolean inheritAuditRecords) {
		this.inheritAuditRecords = inheritAuditRecords;
	}
	public boolean isInheritSignatures() {
		return inheritSignatures;
	}
	public void setInheritSignatures(boolean inheritSignatures) {
		this.inheritSignatures = inheritSignatures;
	}
	public boolean isInheritAnnotations() {
		return inheritAnnotations;
	}
	public void setInheritAnnotations(boolean inheritAnnotations) {
		this.inheritAnnotations = inheritAnnotations;
	}
	public boolean isUseNameAndOIDForODMTree() {
		return useNameAndOIDForODMTree;
	}
	public void setUseNameAndOIDForODMTree(boolean useNameAndOIDForODMTree) {
		this.useNameAndOIDForODMTree = useNameAndOIDForODMTree;
	}
	
	
	
}
