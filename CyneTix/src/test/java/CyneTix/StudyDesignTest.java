/*
 * Opens View > Study Design for a test file and checks the design window's page. Covered are one
 * MetaDataVersion, a chosen version with or without its Include, a chosen language, OK with no
 * choice, and an apostrophe in a version name. The window's HTML saving, its closing and its
 * in-page links are covered too. The menu item runs on another thread, because the version list,
 * the Yes/No question and the language list are modal and are answered from the test thread.
 */
package CyneTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;

import org.junit.After;
import org.junit.Test;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.LinkListener;

/** View > Study Design / eCRFs, through MainFrame and StudyDesignAsHTMLViewer. */
public class StudyDesignTest {

    private MainFrame frame;

    @After
    public void close() {
        for (Window w : Window.getWindows()) w.dispose();
    }

    private void viewStudyDesign(String file) {
        viewStudyDesign(new File(Gui.DATA, file));
    }

    private void viewStudyDesign(File file) {
        frame = Gui.open(file);
        // The first item of the View menu is clicked on another thread, since it may open modal
        // dialogs.
        JMenuItem item = Gui.all(frame.getJMenuBar(), javax.swing.JMenu.class, m -> m.getText().equals("View")).get(0).getItem(0);
        Gui.async(item::doClick);
    }

    /** The design window: the JFrame other than the viewer that shows a page. */
    private JFrame designWindow() {
        // The design window is the showing JFrame, other than the viewer, that holds an
        // XHTMLPanel.
        JFrame[] found = new JFrame[1];
        Gui.waitFor("the study design window", () -> {
            for (Window w : Window.getWindows())
                if (w != frame && w instanceof JFrame && w.isShowing() && Gui.find(w, XHTMLPanel.class) != null) found[0] = (JFrame) w;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Waits for the next dialog with a list, selects the row at index and presses the button.
     */
    private void selectInDialog(int index, String button) {
        Window dialog = Gui.windowWith(JList.class);
        Gui.find(dialog, JList.class).setSelectedIndex(index);
        Gui.button(dialog, button).doClick();
    }

    @Test
    public void oneMetaDataVersionOpensTheDesignPage() {
        viewStudyDesign("odm12.xml");
        String page = Gui.text(Gui.find(designWindow(), XHTMLPanel.class));
        assertTrue(page.contains("Protocol"));
        assertTrue(page.contains("eCRF: Demography"));
        assertTrue(page.contains("Sex of the subject"));
        assertTrue(page.contains("M = Male"));
        assertTrue(page.contains("kg"));
    }

    @Test
    public void chosenMetaDataVersionWithItsIncludeInTheChosenLanguage() {
        viewStudyDesign("odm13.xml");
        selectInDialog(1, "OK");          // MDV.2
        Gui.answer("Yes");                // execute its Include of MDV.1
        selectInDialog(1, "OK");          // languages: en, de
        String page = Gui.text(Gui.find(designWindow(), XHTMLPanel.class));
        assertTrue(page.contains("eCRF: Vitals"));
        // With German chosen, the labels are German and the English 'Body height' is absent.
        assertTrue(page.contains("Groesse"));
        assertTrue(page.contains("eCRF: Demography"));   // included from MDV.1
        assertTrue(page.contains("Geschlecht"));
        assertFalse(page.contains("Body height"));
    }

    @Test
    public void includeIntoAVersionWhoseNameHasAnApostrophe() throws Exception {
        // The apostrophe in the name must come through the Include into the page heading.
        viewStudyDesign(Gui.copy("odm13.xml", "Name=\"Version 2\"", "Name=\"Version 2's\""));
        selectInDialog(1, "OK");
        Gui.answer("Yes");
        selectInDialog(0, "OK");
        String page = Gui.text(Gui.find(designWindow(), XHTMLPanel.class));
        assertTrue(page, page.contains("MetaDataVersion Version 2's"));
        assertTrue(page.contains("eCRF: Demography"));
    }

    @Test
    public void okWithoutAChosenVersionLoadsTheFirst() {
        viewStudyDesign("odm13.xml");
        // OK with no row selected loads the first version, so Demography shows and the Vitals form
        // of MDV.2 doesn't.
        Gui.button(Gui.windowWith(JList.class), "OK").doClick();
        selectInDialog(0, "OK");          // languages
        String page = Gui.text(Gui.find(designWindow(), XHTMLPanel.class));
        assertTrue(page.contains("eCRF: Demography"));
        assertFalse(page.contains("eCRF: Vitals"));
    }

    @Test
    public void studyDesignBeforeAnyFileIsOpened() {
        frame = new MainFrame();
        // Clicked directly with no file loaded; the test passes if the click returns without
        // throwing or blocking.
        Gui.all(frame.getJMenuBar(), javax.swing.JMenu.class, m -> m.getText().equals("View")).get(0).getItem(0).doClick();
    }

    @Test
    public void chosenMetaDataVersionWithoutItsInclude() {
        viewStudyDesign("odm13.xml");
        selectInDialog(1, "OK");
        // Declining the Include shows MDV.2 alone: its English labels, with no Demography from
        // MDV.1.
        Gui.answer("No");
        selectInDialog(0, "OK");
        String page = Gui.text(Gui.find(designWindow(), XHTMLPanel.class));
        assertTrue(page.contains("Body height"));
        assertFalse(page.contains("eCRF: Demography"));
    }

    @Test
    public void saveAsHtmlCloseAndInPageLinks() throws Exception {
        viewStudyDesign("odm13.xml");
        selectInDialog(1, "OK");
        Gui.answer("Yes");
        selectInDialog(0, "OK");
        JFrame window = designWindow();

        // Small enough that the page outgrows the pane, so following #F.VIT has to scroll.
        window.setSize(600, 250);
        XHTMLPanel panel = Gui.find(window, XHTMLPanel.class);
        JScrollBar bar = Gui.find(window, FSScrollPane.class).getVerticalScrollBar();
        Gui.waitFor("a page taller than the pane", () -> bar.getMaximum() > bar.getVisibleAmount() + 100);
        LinkListener links = (LinkListener) panel.getMouseTrackingListeners().stream().filter(l -> l instanceof LinkListener).findFirst().get();
        javax.swing.SwingUtilities.invokeAndWait(() -> links.linkClicked(panel, "#F.VIT"));   // on the EDT, between layouts
        Gui.waitFor("scrolled to the form", () -> bar.getValue() > 0);

        File saved = File.createTempFile("design", ".html");
        saved.delete();
        // The first item of the window's first menu saves the page, then asks for a file through a
        // chooser.
        Gui.async(window.getJMenuBar().getMenu(0).getItem(0)::doClick);
        Gui.choose(saved);
        Gui.waitFor("the saved page", () -> saved.length() > 0);
        // The saved file must have the same content as temp.html.
        assertEquals(new String(Files.readAllBytes(new File("temp.html").toPath())), new String(Files.readAllBytes(saved.toPath())));
        saved.delete();

        // The second item of that menu closes the window, which must then no longer be
        // displayable.
        window.getJMenuBar().getMenu(0).getItem(1).doClick();
        assertFalse(window.isDisplayable());
    }
}
