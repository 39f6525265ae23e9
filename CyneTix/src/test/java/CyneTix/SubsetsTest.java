/*
 * Drives the viewer's Swing windows end to end: each test opens a data file into a MainFrame
 * through the Gui helpers, clicks buttons, and polls the subset lists or the rendered XHTML page
 * until the expected text appears. The private helpers find a SingleSubsetPanel's list by its
 * label, turn the list model into a string such as "[001, 002]", and wait for a named button to be
 * enabled before handing it back. Tests poll with Gui.waitFor rather than asserting at once. The
 * frame field is set by each test and read by page(); close() disposes every window after each
 * test.
 */
package CyneTix;

import static org.junit.Assert.assertEquals;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.After;
import org.junit.Test;
import org.xhtmlrenderer.simple.XHTMLPanel;

/** Clinical data subsets and audit trails, through LeftButtonPanel and SubsetsPanel. */
public class SubsetsTest {

    private MainFrame frame;

    @After
    public void close() {
        // Every window is disposed, including the secondary subset and audit frames, so none
        // opened by one test is still around in the next.
        for (Window w : Window.getWindows()) w.dispose();
    }

    /**
     * Panels are matched on the exact text of the first JLabel found inside them, so an HTML label
     * must be given with its markup; if no panel matches, the AssertionError fails the test.
     */
    private JList<?> list(JFrame w, String title) {
        for (SingleSubsetPanel p : Gui.all(w, SingleSubsetPanel.class, p -> true)) {
            if (Gui.find(p, JLabel.class).getText().equals(title)) return Gui.find(p, JList.class);
        }
        throw new AssertionError("no list " + title);
    }

    private List<String> entries(JList<?> l) {
        List<String> s = new ArrayList<String>();
        // String.valueOf turns a null element into "null" instead of throwing; the ArrayList's
        // toString then gives the bracketed, comma-and-space form that waitForEntries compares
        // against, so order matters.
        for (int i = 0; i < l.getModel().getSize(); i++) s.add(String.valueOf(l.getModel().getElementAt(i)));
        return s;
    }

    private XHTMLPanel page() {
        return Gui.find(frame, XHTMLPanel.class);
    }

    private void showsPage(String expected) {
        Gui.waitFor(expected, () -> Gui.text(page()).contains(expected));
    }

    private void waitForEntries(JFrame w, String title, String entries) {
        // The list lookup sits inside the lambda, so each poll reads the panel's current model.
        Gui.waitFor(title + " " + entries, () -> entries(list(w, title)).toString().equals(entries));
    }

    private javax.swing.AbstractButton button(JFrame w, String text) {
        // The wait ends only when some button with this text is enabled, since doClick on a
        // disabled button fires no action.
        Gui.waitFor(text, () -> !Gui.all(w, javax.swing.AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()).isEmpty());
        return Gui.button(w, text);
    }

    @Test
    public void clinicalDataSubsets() {
        frame = Gui.open(new File(Gui.DATA, "odm12.xml"));
        Gui.button(frame, "Clinical data subsets").doClick();
        JFrame w = Gui.frame("Clinical Data Subsets");
        waitForEntries(w, "Studies", "[ST.1]");
        waitForEntries(w, "Metadata Versions", "[Version 1]");
        waitForEntries(w, "Sites", "[City Hospital]");
        waitForEntries(w, "Investigators", "[Dr. Ann Smith]");
        waitForEntries(w, "Subjects", "[001, 002]");
        waitForEntries(w, "Study Events", "[Baseline, Week 4 & 5]");   // a name with '&' is read too
        waitForEntries(w, "Items", "[Sex, Weight, Height]");

        // Choosing the second event, "Week 4 & 5", narrows the dependent lists: Forms, Item Groups
        // and Items shrink to Vitals, Vital signs and Height.
        list(w, "Study Events").setSelectedIndex(1);
        waitForEntries(w, "Forms", "[Vitals]");
        waitForEntries(w, "Item Groups", "[Vital signs]");
        waitForEntries(w, "Items", "[Height]");
        button(w, "Display Subset").doClick();
        showsPage("180");
        // 71.5 appears once the reset brings back all items, so it must be absent while only
        // Height is chosen.
        assertEquals(false, Gui.text(page()).contains("71.5"));

        // setSelectedIndex replaces the selection, so only subject 002 is chosen together with the
        // second event, and no data matches.
        list(w, "Subjects").setSelectedIndex(1);
        button(w, "Display Subset").doClick();
        showsPage("No matches for the specified subset");

        // The reset restores the full Forms and Items lists, and the next display includes 71.5
        // again.
        button(w, "Reset choices").doClick();
        waitForEntries(w, "Forms", "[Demography, Vitals]");
        waitForEntries(w, "Items", "[Sex, Weight, Height]");
        button(w, "Display Subset").doClick();
        showsPage("71.5");
    }

    @Test
    public void auditTrails() {
        frame = Gui.open(new File(Gui.DATA, "odm12.xml"));
        // The file in the working directory is deleted first, so the wait below shows that this
        // click writes it.
        new File("AuditRecords.xml").delete();
        Gui.button(frame, "Audit Trails").doClick();
        JFrame w = Gui.frame("Audit Records");
        Gui.waitFor("AuditRecords.xml", () -> new File("AuditRecords.xml").exists());
        waitForEntries(w, "Auditors", "[Dr. Ann Smith, Bob Jones]");
        waitForEntries(w, "<html>Audit<br/>Locations</html>", "[City Hospital]");

        button(w, "Display AuditRecords").doClick();
        showsPage("Retyped");
        assertEquals(true, Gui.text(page()).contains("Form entered"));

        button(w, "Simple Stats").doClick();
        // The expected strings join each label to its count with no space, as Gui.text gives them:
        // 3 records in all, 2 for Dr. Ann Smith and 1 for Bob Jones.
        showsPage("Audit records in all3");
        assertEquals(true, Gui.text(page()).contains("Dr. Ann Smith2"));
        assertEquals(true, Gui.text(page()).contains("Bob Jones1"));
    }

    @Test
    public void fileWithoutSubjectsGivesNoDataPageEachTime() {
        frame = Gui.open(new File(Gui.DATA, "design12.xml"));
        javax.swing.AbstractButton subsets = Gui.button(frame, "Clinical data subsets");
        for (int i = 0; i < 2; i++) {
            subsets.doClick();
            // Waiting for the button to be enabled again keeps the second click from being sent
            // while the first is still running.
            Gui.waitFor("the button back", subsets::isEnabled);
            showsPage("No data available");
        }
        // no empty subsets window is kept from the first click and shown by the second
        for (java.awt.Frame f : java.awt.Frame.getFrames()) assertEquals(false, f.isShowing() && f.getTitle().equals("Clinical Data Subsets"));
    }

    @Test
    public void metaDataVersionNamesStayWithTheirOids() throws Exception {
        // MDV.2 has no Name: the list shows its OID in its place, after Version 1
        frame = Gui.open(Gui.copy("odm13.xml", "<MetaDataVersion OID=\"MDV.2\" Name=\"Version 2\">", "<MetaDataVersion OID=\"MDV.2\">"));
        Gui.button(frame, "Clinical data subsets").doClick();
        JFrame w = Gui.frame("Clinical Data Subsets");
        waitForEntries(w, "Studies", "[ST.1]");
        JList<?> studies = list(w, "Studies");
        studies.clearSelection();   // the study is chosen again, as a user clicks it, once the lists are free
        // The study is reselected only once the list is enabled, since a selection made earlier
        // would not reload the Metadata Versions list.
        Gui.waitFor("the lists", studies::isEnabled);
        studies.setSelectedIndex(0);
        waitForEntries(w, "Metadata Versions", "[Version 1, MDV.2]");
    }

    @Test
    public void fileWithoutAuditRecordsGivesNoDataPage() throws InterruptedException {
        frame = Gui.open(new File(Gui.DATA, "design12.xml"));
        // the button selects the tree's root first; that selection's blank page must not come after the answer
        Gui.find(frame, javax.swing.JTree.class).setSelectionRow(0);
        Gui.waitFor("the blank page", () -> Gui.text(page()).trim().equals("ODM Viewer"));
        // The one-second pause lets any remaining work of the root selection finish before the
        // click, so the blank page cannot replace the answer afterwards.
        Thread.sleep(1000);
        Gui.button(frame, "Audit Trails").doClick();
        showsPage("No data available");
    }

    @Test
    public void odm13AuditRecordByIdAndVersionInSubsetHeading() {
        frame = Gui.open(new File(Gui.DATA, "odm13.xml"));
        Gui.select(Gui.find(frame, javax.swing.JTree.class), PageTest.CLINICAL);
        showsPage("re-measured");
        // Runs of whitespace are collapsed to single spaces, so line breaks in the rendered text
        // don't break the match.
        assertEquals(true, Gui.text(page()).replaceAll("\\s+", " ").contains("2007-05-03T08:15:00, Bob Jones at City Hospital; ReasonForChange: re-measured"));

        Gui.button(frame, "Clinical data subsets").doClick();
        JFrame w = Gui.frame("Clinical Data Subsets");
        waitForEntries(w, "Subjects", "[001, 002]");
        Options.getInstance().setItemGroupPresentation(1);   // "All Subjects in one Table": notes below the table
        button(w, "Display Subset").doClick();
        showsPage("Clinical Data - Study ST.1 (ODM 1.3)");
        // With all subjects in one table, the audit note for subject 002's Weight carries the
        // record's time stamp.
        assertEquals(true, Gui.text(page()).replaceAll("\\s+", " ").contains("Subject 002, Weight: 2007-05-03T08:15:00"));
    }
}
