/*
 * Holds the state that one viewer session shares: the loaded XML file, the stylesheet paths for
 * the normal, results-extender and audit-statistics views, and the Swing parts (status bar, split
 * pane, XHTML and PDF panes, ODM tree). It also holds the ODM version and a subset-data flag.
 * Other classes pass this one object around and read or replace each piece through its getters and
 * setters. Nothing is checked or derived here, so any reference field read before its setter has
 * run comes back null.
 */
package CyneTix;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class CyneTixObjects {

    private String stylesheetfile;
    private String results_extender_stylesheet;
    private String auditRecordsStatistics_stylesheet;

    private HTMLPane htmlpane;
    private File xmlfile;
    /**
     * Fetched from Options.getInstance() in the constructor and never reassigned in this class.
     */
    private Options options;

    private JLabel statusBar;
    private HTMLPaneFlyingSaucer htmlpane_flyingsaucer;

    private JSplitPane splitpane;
    private PDFPanePDFBox pdfpane;

    /**
     * Reads as "1.2" until setOdmVersion replaces it, so callers get that value before any file
     * has set one.
     */
    private String odmVersion = "1.2";

    // boolean variable used to detect if ODM file contains subset data
    private boolean isSubsetData = false;

    /**
     * Stays null until setOdmtree runs, so getOdmtree returns null before then.
     */
    private ODMTree odmtree = null;

    // which kind of xhtml panel is currently shown (see the panel values below)
    private int xhtmlPanelStatus = 0;


    // the following four variables are the possible values of xhtmlPanelStatus
    protected int PANELFROMTREEORNORMAL = 0;    // default value
    /**
     * These are instance fields, not constants, so callers compare against an object's fields.
     * setXhtmlPanelStatus does not check a value against them.
     */
    protected int PANELCLINICALDATASUBSET = 1;
    protected int PANELAUDITRECORDSSUBSET = 2;
    protected int PANELAUDITRECORDSSIMPLESTATS = 3;

    public CyneTixObjects() {
        // Every other field keeps its declared default until a setter runs.
        options = Options.getInstance();       // load user options

    }

    public void setStylesheetfile(String stylesheetfile) {
        this.stylesheetfile = stylesheetfile;
    }

    public String getStylesheetfile() {
        return stylesheetfile;
    }

    public void setHTMLPane(HTMLPane htmlpane) {
        this.htmlpane = htmlpane;
    }

    /**
     * Java picks the overload by the argument's static type. This one fills the field that
     * getHTMLPane returns.
     */
    public void setHTMLPane(HTMLPaneFlyingSaucer htmlpane_flyingsaucer) {
        this.htmlpane_flyingsaucer = htmlpane_flyingsaucer;
    }

    public HTMLPaneFlyingSaucer getHTMLPane() {
        return htmlpane_flyingsaucer;
    }

    public void setXMLFile(File xmlfile) {
        this.xmlfile = xmlfile;
    }

    public File getXMLFile() {
        return xmlfile;
    }

    public void setResults_extender_stylesheet(String results_extender_stylesheet) {
        this.results_extender_stylesheet = results_extender_stylesheet;
    }

    public String getResults_extender_stylesheet() {
        return results_extender_stylesheet;
    }

    public void setStatusBar(JLabel statusBar) {
        this.statusBar = statusBar;
    }

    public JLabel getStatusBar() {
        return statusBar;
    }

    public JSplitPane getSplitPane() {
        return splitpane;
    }

    public void setSplitPane(JSplitPane splitpane) {
        this.splitpane = splitpane;
    }

    public PDFPanePDFBox getPDFPane() {
        return pdfpane;
    }

    public void setPDFpane(PDFPanePDFBox pdfpane) {
        this.pdfpane = pdfpane;
    }

    public String getOdmVersion() {
        return odmVersion;
    }

    public void setOdmVersion(String odmVersion) {
        this.odmVersion = odmVersion;
    }

    public boolean isSubsetData() {
        return isSubsetData;
    }

    public void setIsSubsetData(boolean isSubsetData) {
        this.isSubsetData = isSubsetData;
    }

    public ODMTree getOdmtree() {
        return odmtree;
    }

    public void setOdmtree(ODMTree odmtree) {
        this.odmtree = odmtree;
    }

    public String getAuditRecordsStatistics_stylesheet() {
        return auditRecordsStatistics_stylesheet;
    }

    public void setAuditRecordsStatistics_stylesheet(String auditRecordsStatistics_stylesheet) {
        this.auditRecordsStatistics_stylesheet = auditRecordsStatistics_stylesheet;
    }

    public int getXhtmlPanelStatus() {
        return xhtmlPanelStatus;
    }

    /**
     * No range check: any int is stored, including values other than 0 to 3.
     */
    public void setXhtmlPanelStatus(int xhtmlPanelStatus) {
        this.xhtmlPanelStatus = xhtmlPanelStatus;
    }
}
