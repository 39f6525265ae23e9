package CyneTix;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.xhtmlrenderer.simple.XHTMLPanel;

/** Test helpers that drive the viewer's windows as a user would. */
class Gui {

    static final File DATA = new File("src/test/resources");

    /** Runs an action that may block on a modal dialog. */
    static void async(Runnable action) {
        Thread t = new Thread(action);
        t.setDaemon(true);
        t.start();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    static <T> List<T> all(Container c, Class<T> kind, Predicate<T> test) {
        List<T> found = new ArrayList<T>();
        for (Component x : c.getComponents()) {
            if (kind.isInstance(x) && test.test(kind.cast(x))) found.add(kind.cast(x));
            if (x instanceof Container) found.addAll(all((Container) x, kind, test));
        }
        return found;
    }

    static <T> T find(Container c, Class<T> kind) {
        List<T> found = all(c, kind, x -> true);
        return found.isEmpty() ? null : found.get(0);
    }

    static AbstractButton button(Container c, String text) {
        List<AbstractButton> found = all(c, AbstractButton.class, b -> text.equals(b.getText()));
        if (found.isEmpty()) fail("no button " + text);
        return found.get(0);
    }

    /** The showing window holding a component of that kind, waited for. */
    static <T> Window windowWith(Class<T> kind) {
        Window[] result = new Window[1];
        waitFor("a window with " + kind.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && find(w, kind) != null) { result[0] = w; return true; }
            }
            return false;
        });
        // a JOptionPane resets its value when its dialog's "shown" event comes: let that pass before any click
        try {
            Thread.sleep(300);
            javax.swing.SwingUtilities.invokeAndWait(() -> { });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result[0];
    }

    /** The showing frame with that title, waited for. */
    static JFrame frame(String title) {
        JFrame[] found = new JFrame[1];
        waitFor(title, () -> {
            for (Frame f : Frame.getFrames()) if (f.isShowing() && title.equals(f.getTitle())) found[0] = (JFrame) f;
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a message dialog, returns its message and closes it. */
    static String message() {
        JDialog dialog = (JDialog) windowWith(JOptionPane.class);
        String text = String.valueOf(find(dialog, JOptionPane.class).getMessage());
        dialog.dispose();
        return text;
    }

    /** Answers the next option dialog with the button of that text. */
    static void answer(String buttonText) {
        button(windowWith(JOptionPane.class), buttonText).doClick();
    }

    /** Chooses that file in the next file chooser. */
    static void choose(File file) {
        Window w = windowWith(JFileChooser.class);
        JFileChooser chooser = find(w, JFileChooser.class);
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }

    /** The page's text; "" while the pane is being swapped (no panel) or holds no document. */
    static String text(XHTMLPanel panel) {
        return panel == null || panel.getDocument() == null ? "" : panel.getDocument().getDocumentElement().getTextContent();
    }

    /** Selects the tree node found by following those labels from the root. */
    static void select(JTree tree, String... labels) {
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        TreePath path = new TreePath(node);
        for (String label : labels) {
            TreeNode next = null;
            for (int i = 0; i < node.getChildCount(); i++) {
                if (label.equals(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()))) next = node.getChildAt(i);
            }
            if (next == null) fail("no tree node " + label + " below " + node);
            node = next;
            path = path.pathByAddingChild(node);
        }
        tree.setSelectionPath(path);
    }

    /** Back to the options a new start has. */
    static void resetOptions() {
        try {
            java.lang.reflect.Field instance = Options.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A temporary copy of a test file with one piece of text replaced. */
    static File copy(String name, String text, String replacement) throws java.io.IOException {
        String content = new String(java.nio.file.Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8");
        if (!content.contains(text)) fail(name + " has no " + text);
        File copy = File.createTempFile("copy", ".xml");
        copy.deleteOnExit();
        java.nio.file.Files.write(copy.toPath(), content.replace(text, replacement).getBytes("UTF-8"));
        return copy;
    }

    /** A viewer window behind the licence check, as Main builds it, with that file loaded. */
    static MainFrame open(File file) {
        resetOptions();
        MainFrame frame = new MainFrame();
        frame.setBounds(0, 0, 1000, 700);
        frame.setVisible(true);
        frame.setStartingXMLFile(file);
        return frame;
    }
}
