/*
 * Checks the page shown for the selected tree node in a viewer opened on odm12.xml. Covered are
 * definition, admin and clinical leaves, the effect of the Settings choices, the PDF view, HTML,
 * PDF and CSV saving, find-link popups, the search bar with its scroll buttons, and Help > About.
 * Tests select nodes with Gui.select and then poll the XHTMLPanel's text, because the page is
 * rebuilt and the panel may be swapped in between. Actions that open modal windows run through
 * Gui.async while the test thread answers them.
 */
package CyneTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pdfbox.pdfviewer.PDFPagePanel;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.LinkListener;

/** Showing the selected tree node, behind the licence check, through MainFrame as Main joins it. */
public class PageTest {

    /**
     * Tree path to the first subject's Demographics item group, whose page holds the weight 71.5.
     */
    static final String[] CLINICAL = { "Clinical Data", "Clinical Data Demo / Version 1", "Baseline", "Demography", "Demographics" };

    private MainFrame frame;
    private JTree tree;

    @Before
    public void open() {
        // Removes any earlier temp.pdf, so viewAsPdf only passes on a file written during that
        // test.
        new File("temp.pdf").delete();
        frame = Gui.open(new File(Gui.DATA, "odm12.xml"));
        tree = Gui.find(frame, JTree.class);
    }

    @After
    public void close() {
        // Disposes every window, including the option frames, popups and choosers that a test left
        // open.
        for (Window w : Window.getWindows()) w.dispose();
    }

    /**
     * Looked up afresh on each call, because the panel can be replaced when the page changes.
     */
    private XHTMLPanel page() {
        return Gui.find(frame, XHTMLPanel.class);
    }

    /**
     * Gui.text gives "" while no panel is present, so the wait keeps polling through a swap until
     * the expected text appears.
     */
    private void show(String expected, String... path) {
        Gui.select(tree, path);
        Gui.waitFor(expected, () -> Gui.text(page()).contains(expected));
    }

    private void menu(String text) {
        // Gui.all finds only the bar's menus, since a JMenu is a JMenuItem. Their items live in
        // popup menus, so getMenuComponents reaches them, and the first item with exactly that
        // text is taken. If none matches, get() throws NoSuchElementException.
        JMenuItem item = (JMenuItem) Gui.all(frame.getJMenuBar(), JMenuItem.class, i -> true).stream()
                .flatMap(m -> java.util.Arrays.stream(((javax.swing.JMenu) m).getMenuComponents()))
                .filter(c -> c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())).findFirst().get();
        // Clicked on another thread, because items such as Settings or Save HTML open windows or
        // choosers that the test must then drive.
        Gui.async(item::doClick);
    }

    /** Options > Settings: clicks the choices, then Close. */
    private void option(String... choices) {
        // Settings opens a frame titled Options. Each choice is a button text, and a text given
        // twice is clicked twice.
        menu("Settings");
        JFrame options = Gui.frame("Options");
        for (String choice : choices) Gui.button(options, choice).doClick();
        // The tests wait for the page to change only after Close.
        Gui.button(options, "Close").doClick();
    }

    private LinkListener links(XHTMLPanel panel) {
        // Takes the panel's LinkListener from its mouse-tracking listeners, so a link can be
        // followed by URI without a mouse.
        return (LinkListener) panel.getMouseTrackingListeners().stream().filter(l -> l instanceof LinkListener).findFirst().get();
    }

    @Test
    public void definitionAdminAndClinicalLeavesAndInnerNode() {
        // Visits a definition leaf, an AdminData user, then a clinical item group whose page also
        // names the site.
        show("Sex of the subject", "Study Demo", "MetaDataVersion Version 1", "ItemDefs", "Sex");
        assertTrue(Gui.text(page()).contains("Sex codes"));
        show("Dr. Ann Smith", "AdminData", "Users", "Dr. Ann Smith");
        show("71.5", CLINICAL);
        assertTrue(Gui.text(page()).contains("City Hospital"));
        Gui.select(tree, "AdminData");
        // An inner node such as AdminData gives the blank page, whose only text is 'ODM Viewer'.
        Gui.waitFor("the blank page", () -> Gui.text(page()).trim().equals("ODM Viewer"));
    }

    @Test
    public void eachOptionsTabChangesThePageOnClose() {
        show("71.5", CLINICAL);
        String before = Gui.text(page());
        // Defaults: the investigator column is shown, the timestamp is in ISO form, and no
        // form-level record is marked '(Form)'.
        assertTrue(before.contains("Investigator") && before.contains("2007-05-01T09:05:00") && !before.contains("(Form)"));
        option("All Subjects in one Table");
        // In one table the header cells have no text between them, so the column names appear
        // joined as SubjectInvestigatorSiteSexWeight.
        Gui.waitFor("one table", () -> Gui.text(page()).contains("SubjectInvestigatorSiteSexWeight"));
        option("x-large");
        // The chosen font size appears in the page's text content as a CSS declaration.
        Gui.waitFor("font size", () -> Gui.text(page()).contains("font-size: x-large"));
        option("Investigator", "Investigator");
        Gui.waitFor("no investigator", () -> Gui.text(page()).contains("SubjectSiteSexWeight"));
        option("One Table per ItemGroup per Subject");
        option("Date and Time Stamp as text");
        Gui.waitFor("date as text", () -> Gui.text(page()).contains("1 May 2007, 09:05:00"));
        option("AuditRecords ARE inherited");
        // Each inherit option makes form-level details show on the items, prefixed '(Form)' for
        // records and signatures.
        Gui.waitFor("inherited audit records", () -> Gui.text(page()).contains("(Form) 1 May 2007, 09:00:00"));
        option("Signatures ARE inherited");
        Gui.waitFor("inherited signatures", () -> Gui.text(page()).contains("(Form) Signed"));
        option("Annotations ARE inherited");
        Gui.waitFor("inherited annotations", () -> Gui.text(page()).contains("Annotation: Checked form"));
        // Counts the anchors before the hyperlink option is clicked twice; afterwards the page
        // must hold fewer links.
        int links = page().getDocument().getElementsByTagName("a").getLength();
        option("Add Hyperlinks from Clinical Data to Meta Data", "Add Hyperlinks from Clinical Data to Meta Data");
        Gui.waitFor("fewer links", () -> page().getDocument().getElementsByTagName("a").getLength() < links);
    }

    @Test
    public void viewAsPdf() throws Exception {
        show("Sex of the subject", "Study Demo", "MetaDataVersion Version 1", "ItemDefs", "Sex");
        option("View as PDF");
        // The split pane must come to hold a PDFPagePanel.
        Gui.waitFor("the PDF pane", () -> !Gui.all(Gui.find(frame, JSplitPane.class), PDFPagePanel.class, p -> true).isEmpty());
        // Read as ISO-8859-1 so that each byte maps to one char and the %PDF header compares as
        // text.
        assertTrue(new String(Files.readAllBytes(new File("temp.pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void saveHtmlAndPdf() throws Exception {
        File html = File.createTempFile("saved", ".html");
        File pdf = File.createTempFile("saved", ".pdf");
        // createTempFile makes empty files, so deleting them lets length() > 0 show that the save
        // has written.
        html.delete();
        pdf.delete();
        show("Sex of the subject", "Study Demo", "MetaDataVersion Version 1", "ItemDefs", "Sex");
        menu("Save HTML");
        Gui.choose(html);
        Gui.waitFor("the saved page", () -> html.length() > 0);
        // The file saved from the menu must have the same content as temp.xhtml.
        assertEquals(new String(Files.readAllBytes(new File("temp.xhtml").toPath())), new String(Files.readAllBytes(html.toPath())));

        html.delete();
        // Write HTML to file, under the options, writes the page again; here only its text is
        // checked.
        option("Write HTML to file");
        Gui.choose(html);
        Gui.waitFor("the written page", () -> html.length() > 0);
        assertTrue(new String(Files.readAllBytes(html.toPath())).contains("Sex of the subject"));

        option("Write PDF to file");
        Gui.choose(pdf);
        Gui.waitFor("the saved PDF", () -> pdf.length() > 0);
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        pdf.delete();
        menu("Save PDF");
        Gui.choose(pdf);
        Gui.waitFor("the PDF saved from the menu", () -> pdf.length() > 0);
        html.delete();
        pdf.delete();
    }

    @Test
    public void findLinksOpenPopups() {
        // This test needs odm13.xml, so the frame opened by open() is replaced.
        frame.dispose();
        frame = Gui.open(new File(Gui.DATA, "odm13.xml"));
        tree = Gui.find(frame, JTree.class);
        show("71.5", CLINICAL);
        // find: links name an element by an XPath whose steps match on name() and an OID. The last
        // case names an ItemDef OID that the file doesn't have.
        String study = "find:/*[name()='ODM']/*[name()='Study'][@OID='ST.1']";
        String[][] cases = {
            { study + "/*[name()='MetaDataVersion'][@OID='MDV.1']/*[name()='CodeList'][@OID='CL.SEX']", "Female" },
            { study + "/*[name()='MetaDataVersion'][@OID='MDV.2']/*[name()='ItemDef'][@OID='I.WEIGHT']", "Body weight" },
            { "find:/*[name()='ODM']/*[name()='AdminData']/*[name()='Location'][@OID='L.1']", "City Hospital" },
            { study + "/*[name()='MetaDataVersion'][@OID='MDV.1']/*[name()='ItemDef'][@OID='NONE']", "No data available" } };
        for (String[] c : cases) {
            // Each link opens a modal popup, so the click runs on another thread. The popup's
            // panel must then show the expected text, which is 'No data available' for the missing
            // OID.
            Gui.async(() -> links(page()).linkClicked(page(), c[0]));
            Window popup = Gui.windowWith(javax.swing.JOptionPane.class);
            assertTrue(c[1], Gui.text(Gui.find(popup, XHTMLPanel.class)).contains(c[1]));
            popup.dispose();
        }
    }

    @Test
    public void searchAndNavigationButtons() {
        // A small window makes the page taller than its scroll pane, which the scroll and Next
        // checks need.
        frame.setSize(700, 350);
        show("71.5", CLINICAL);
        // The search field sits three containers above the page panel.
        JTextField field = Gui.find(page().getParent().getParent().getParent(), JTextField.class);
        JScrollBar bar = Gui.find(frame, FSScrollPane.class).getVerticalScrollBar();
        Gui.waitFor("a page taller than the pane", () -> bar.getMaximum() > bar.getVisibleAmount() + 100);
        AbstractButton next = Gui.button(frame, "Next");

        // 'weigh' occurs only inside longer words, so Whole word finds nothing. Case Sensitive
        // alone finds nothing either, since the word only occurs capitalised.
        field.setText("weigh");
        Gui.button(frame, "Whole word").doClick();
        Gui.async(next::doClick);
        assertEquals("Nothing found", Gui.message());
        Gui.button(frame, "Whole word").doClick();
        Gui.button(frame, "Case Sensitive").doClick();
        Gui.async(next::doClick);
        assertEquals("Nothing found", Gui.message());
        Gui.button(frame, "Case Sensitive").doClick();

        // a whole word found after the same letters inside a longer word ("Retyped, then typed again")
        field.setText("typed");
        Gui.button(frame, "Whole word").doClick();
        Gui.async(next::doClick);
        // A match is wrapped in a span. The first span must hold the standalone 'typed', not the
        // end of 'Retyped'.
        Gui.waitFor("the whole word", () -> page().getDocument().getElementsByTagName("span").getLength() > 0);
        assertEquals("typed", page().getDocument().getElementsByTagName("span").item(0).getTextContent());
        assertTrue(Gui.text(page()).contains("Retyped, then typed again"));
        // Clear with "Whole word" ticked comes back: the empty text is not tried at the text's end for ever
        java.util.concurrent.atomic.AtomicBoolean cleared = new java.util.concurrent.atomic.AtomicBoolean();
        Gui.async(() -> { Gui.button(frame, "Clear").doClick(); cleared.set(true); });
        Gui.waitFor("Clear to return", cleared::get);
        assertEquals("", field.getText());
        assertFalse(Gui.text(page()).isEmpty());
        Gui.button(frame, "Whole word").doClick();

        // the second subject's weight is at the bottom of the page: Next scrolls down to it
        field.setText("60");
        // Called on this thread, because a match opens no dialog. The span must hold '60', and the
        // page must scroll down to it.
        next.doClick();
        assertEquals("60", page().getDocument().getElementsByTagName("span").item(0).getTextContent());
        Gui.waitFor("scrolled to the match", () -> bar.getValue() > 0);

        Gui.button(frame, "Clear").doClick();
        assertEquals("", field.getText());
        assertFalse(Gui.text(page()).isEmpty());

        // After visits to 40 and then 80, '<' goes back to 40.
        bar.setValue(40);
        bar.setValue(80);
        Gui.button(frame, "<").doClick();
        assertEquals(40, bar.getValue());
        // With 40, 80 and 120 visited, '>>' lands on 40 as well.
        bar.setValue(120);
        Gui.button(frame, ">>").doClick();
        assertEquals(40, bar.getValue());
        // Last drops one position a click; with one position left it stays
        for (int i = 0; i < 40; i++) Gui.button(frame, ">>").doClick(0);
    }

    @Test
    public void saveAsCsvWritesTheTable() throws Exception {
        File csv = File.createTempFile("table", ".csv");
        csv.delete();
        AbstractButton save = Gui.button(frame, "Save as CSV");
        show("71.5", CLINICAL);
        // The button stays disabled while each subject has its own table, and becomes enabled once
        // all subjects share one table.
        assertFalse(save.isEnabled());
        option("All Subjects in one Table");
        Gui.waitFor("the CSV button", save::isEnabled);
        Gui.async(save::doClick);
        Gui.choose(csv);
        Gui.waitFor("the CSV file", () -> csv.length() > 0);
        String content = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        // Each cell is quoted and each row ends in \n. The second subject has no investigator or
        // site, so those cells are empty quotes.
        assertTrue(content, content.startsWith("\"Subject\",\"Investigator\",\"Site\",\"Sex\",\"Weight\"\n"
                + "\"001\",\"Dr. Ann Smith\",\"City Hospital\",\"M\",\"71.5\"\n\"002\",\"\",\"\",\"F\",\"60\"\n"));
        csv.delete();
    }

    @Test
    public void helpAbout() {
        menu("About");
        // About shows the viewer's name and version in a message dialog.
        assertTrue(Gui.message().contains("ODM Viewer v.1.6"));
    }
}
