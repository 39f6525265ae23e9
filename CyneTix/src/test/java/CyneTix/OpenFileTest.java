/*
 * Drives file opening as a user would and checks the window title and the tree's labels. Files are
 * loaded through Gui.open or through an ODMFileReader filled in by hand, covering ODM 1.2, ODM 1.3
 * and a file without a namespace. The tests also cover a DOCTYPE over several lines, a file that
 * is not XML, a missing file, clinical data with a separate design file, and the two label styles.
 * Each test keeps its frame in a field so that close() can dispose it.
 */
package CyneTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Test;

public class OpenFileTest {

    /**
     * Frame of the current test, disposed after the test; a test that opens several frames
     * reassigns it.
     */
    private MainFrame frame;

    @After
    public void close() {
        if (frame != null) frame.dispose();
    }

    /**
     * Joins the labels of every node in preorder, each followed by '|'. A parent whose children
     * are all leaves is therefore followed directly by them, as in "|ItemDefs|Height|Sex|Weight|",
     * so a whole path can be checked with one contains.
     */
    private String labels(JTree tree) {
        StringBuilder s = new StringBuilder();
        java.util.Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration();
        while (e.hasMoreElements()) s.append(e.nextElement()).append('|');
        return s.toString();
    }

    @Test
    public void opensOdm12Odm13AndFileWithoutNamespace() {
        // The same tree paths must appear whatever the ODM version or namespace. Each frame is
        // disposed before the next file is opened.
        for (String name : new String[] { "odm12.xml", "odm13.xml", "odm_nons.xml" }) {
            File file = new File(Gui.DATA, name);
            frame = Gui.open(file);
            assertEquals("File : " + file.getAbsolutePath(), frame.getTitle());
            String tree = labels(Gui.find(frame, JTree.class));
            assertTrue(name, tree.contains("|Study Demo|MetaDataVersion Version 1|StudyEventDefs|Baseline|"));
            assertTrue(name, tree.contains("|AdminData|Users|Dr. Ann Smith|"));
            assertTrue(name, tree.contains("|Clinical Data|Clinical Data Demo / Version 1|Baseline|Demography|Demographics|"));
            assertTrue(name, tree.contains("|MeasurementUnits|kg|"));
            frame.dispose();
        }
        // Once the three files are opened, ODM_temp.xml must exist in the working directory.
        assertTrue(new File("ODM_temp.xml").exists());
    }

    @Test
    public void fileWithoutNamespaceAndADoctypeOverSeveralLines() throws Exception {
        // A temporary copy gets an internal DOCTYPE subset spread over three lines, put just
        // before the root element.
        File file = Gui.copy("odm_nons.xml", "<ODM ", "<!DOCTYPE ODM [\n<!ELEMENT ODM ANY>\n]>\n<ODM ");
        frame = Gui.open(file);
        assertTrue(labels(Gui.find(frame, JTree.class)).contains("|AdminData|Users|Dr. Ann Smith|"));
    }

    @Test
    public void fileOpenMenuLoadsTheChosenFile() {
        frame = Gui.open(new File(Gui.DATA, "odm12.xml"));
        javax.swing.JMenuItem open = frame.getJMenuBar().getMenu(0).getItem(0);
        // The first item of the first menu opens a modal ODMFileReader dialog. The click therefore
        // runs on another thread while this one types the path and presses OK.
        Gui.async(open::doClick);
        java.awt.Window dialog = Gui.windowWith(ODMFileReader.class);
        File file = new File(Gui.DATA, "odm13.xml");
        Gui.find(dialog, JTextField.class).setText(file.getPath());
        Gui.button(dialog, "OK").doClick();
        // Loading happens after OK returns, so the title is waited for, then the tree. Only
        // odm13.xml gives the tree a MetaDataVersion Version 2.
        Gui.waitFor("the new title", () -> frame.getTitle().equals("File : " + file.getAbsolutePath()));
        Gui.waitFor("the new tree", () -> labels(Gui.find(frame, JTree.class)).contains("|MetaDataVersion Version 2|"));
    }

    @Test
    public void fileThatIsNotXmlIsRefused() {
        // The frame is never shown. setStartingXMLFile blocks on the error dialog, so it runs on
        // another thread while Gui.message reads the dialog and closes it.
        MainFrame f = frame = new MainFrame();
        Gui.async(() -> f.setStartingXMLFile(new File(Gui.DATA, "notxml.xml")));
        assertEquals("The file does not seem to be a valid XML file", Gui.message());
    }

    /**
     * Builds a reader without showing it. With more than one path it first clicks the
     * separate-files button, then fills the text fields in their component order.
     */
    private ODMFileReader reader(String... paths) {
        ODMFileReader reader = new ODMFileReader();
        List<JTextField> fields = Gui.all(reader, JTextField.class, f -> true);
        if (paths.length > 1) Gui.button(reader, "Clinical data and Study design data are in separate files").doClick();
        for (int i = 0; i < paths.length; i++) fields.get(i).setText(paths[i]);
        return reader;
    }

    @Test
    public void missingFileIsReported() {
        ODMFileReader reader = reader(new File(Gui.DATA, "nosuchfile.xml").getPath());
        Gui.async(reader::getXMLFile);
        // The message is HTML, so the file name is followed by a closing font tag.
        assertTrue(Gui.message().contains("nosuchfile.xml</font> does not exist"));
    }

    @Test
    public void clinicalDataWithSeparateDesignFile() {
        // Clears the shared Options instance so that settings from earlier tests don't change the
        // labels.
        Gui.resetOptions();
        // getXMLFile returns one file holding both the clinical and the design data, which then
        // opens like any other.
        File merged = reader(new File(Gui.DATA, "clinical12.xml").getPath(), new File(Gui.DATA, "design12.xml").getPath()).getXMLFile();
        frame = Gui.open(merged);
        String tree = labels(Gui.find(frame, JTree.class));
        assertTrue(tree.contains("|ItemDefs|Height|Sex|Weight|"));
        assertTrue(tree.contains("|Clinical Data|Clinical Data Demo / Version 1|Baseline|Demography|Demographics|"));
    }

    @Test
    public void nameOrNameAndOidLabels() {
        Gui.resetOptions();
        ODMFileReader reader = reader(new File(Gui.DATA, "odm12.xml").getPath());
        // The label style chosen in the reader applies to the next getXMLFile: first 'Sex
        // (I.SEX)', then plain 'Sex' after the other button.
        Gui.button(reader, "Show ODM tree using 'Name' + 'OID' attributes").doClick();
        frame = new MainFrame();
        frame.setStartingXMLFile(reader.getXMLFile());
        assertTrue(labels(Gui.find(frame, JTree.class)).contains("|Sex (I.SEX)|Weight (I.WEIGHT)|"));

        Gui.button(reader, "Show ODM tree using 'Name' attribute").doClick();
        frame.setStartingXMLFile(reader.getXMLFile());
        assertTrue(labels(Gui.find(frame, JTree.class)).contains("|Sex|Weight|"));
    }
}
