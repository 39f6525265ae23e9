/*
 * Back, forward, first and last buttons that move a scroll bar through a history of earlier
 * positions, plus a button that exports tables from an XHTML page as CSV. The history Vector is
 * shared by reference with MyScrollBarAdjustmentListener, which appends each new position.
 * setScrollBar and setXHTMLPanel supply what the buttons act on. create must run before
 * setAllowCSVExport, because the buttons exist only after it. posInVector is the cursor into the
 * history, and lastAction tells the backward button whether a scroll happened since the last
 * press.
 */
package CyneTix;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xhtmlrenderer.simple.XHTMLPanel;

public class NavigateButtonsPanel extends JPanel implements ActionListener {

    private JButton forwardButton;
    private JButton backwardButton;
    private JButton firstButton;
    private JButton lastButton;
    private JButton csvButton; // button to export results table as csv
    /**
     * Shared with MyScrollBarAdjustmentListener; holds boxed Integer scroll values, oldest first.
     */
    private Vector scrollPanePositionVector;
    private JScrollBar scrollBar;
    private XHTMLPanel xhtmlPanel; // the page whose table "Save as CSV" writes
    /**
     * Cursor into the history, used by the backward and forward buttons; it is reset to 0 when it
     * runs past the end.
     */
    private int posInVector = 0;
    private int lastAction = 0; // values are the action variables defined below

    // Last action actions
    public int SCROLL = 0;
    /**
     * Public instance fields, not constants; the scroll listener reads SCROLL through its panel
     * reference.
     */
    public int FORWARD = 1;
    public int BACKWARD = 2;
    public int FIRST = 3;
    public int LAST = 4;

    public void create() {
        // create forward and backward buttons
        new GridLayout(1, 4);

        forwardButton = new JButton(">");
        forwardButton.setToolTipText("Forward");
        forwardButton.addActionListener(this);

        backwardButton = new JButton("<");
        backwardButton.setToolTipText("Backward");
        backwardButton.addActionListener(this);

        firstButton = new JButton("<<");
        firstButton.setToolTipText("First");
        firstButton.addActionListener(this);

        lastButton = new JButton(">>");
        lastButton.setToolTipText("Last");
        lastButton.addActionListener(this);

        // CSV button
        csvButton = new JButton("Save as CSV");
        String csvButtonToolTipText = "<html>Save the current table as character-delimited file<br/>" +
                                       " for use in other applications such as Excel, SAS, or KNIME.</html>";
        csvButton.setToolTipText(csvButtonToolTipText);
        csvButton.addActionListener(this);
        csvButton.setEnabled(false); // initially disabled

        add(firstButton);
        add(backwardButton);
        add(forwardButton);
        add(lastButton);
        add(csvButton);
    }

    public void actionPerformed(ActionEvent e) {

        // CSV export is handled first so it does not depend on the history cursor.
        if (e.getSource() == csvButton) {
            saveTableAsCSV();
            return;
        }

        // If the cursor has run past the history, for example cursor 3 with a history of size 3,
        // it snaps back to 0 and the press does nothing else.
        if (posInVector >= scrollPanePositionVector.size()) {
            posInVector = 0;
            return;
        } //end if

        if (e.getSource() == firstButton) {

            // Jumps to the oldest recorded position without changing the cursor or the history.
            if (scrollPanePositionVector != null && scrollPanePositionVector.size() > 0) {
                int newpos = ((Integer)scrollPanePositionVector.firstElement()).intValue();
                scrollBar.setValue(newpos);
            }

            lastAction = FIRST;

        } //end if

        else if (e.getSource() == lastButton) {

            lastAction = LAST;

            if (scrollPanePositionVector != null && scrollPanePositionVector.size() > 1) {
                // Drops the newest entry and jumps to the one before it, if there is one. For example, history [0,
                // 40, 90] becomes [0, 40] and the bar moves to 40.
                scrollPanePositionVector.removeElementAt(scrollPanePositionVector.size() -1);
                int newpos = ((Integer)scrollPanePositionVector.lastElement()).intValue();
                scrollBar.setValue(newpos);
            }

            // Set again after setValue, so a SCROLL written by the scroll listener during the jump
            // is overwritten.
            lastAction = LAST;

        } // end if
        else if (e.getSource() == backwardButton) {

            // After a scroll, the cursor goes to the second-newest entry, the position before that
            // scroll; otherwise it steps back one. With history [0, 40, 90], a back press right
            // after scrolling moves to index 1, value 40.
            if (lastAction == SCROLL)
                posInVector = scrollPanePositionVector.size() -2;
            else
                posInVector--;

            // Stepping below 0 wraps to the second-newest entry. With only one entry that gives
            // -1, and the check below skips the move.
            if (posInVector < 0)
                posInVector = scrollPanePositionVector.size() -2;

            if (posInVector >= 0 && posInVector < scrollPanePositionVector.size()) {
                int newpos = ((Integer)scrollPanePositionVector.elementAt(posInVector)).intValue();
                scrollBar.setValue(newpos);
            }

            lastAction = BACKWARD;
        } //end else if
        else if (e.getSource() == forwardButton) {
            // Moves the cursor one step toward the newest entry. After the bar is set, the last
            // history element is removed; if setValue makes the scroll listener append the new
            // value, that removal takes the appended entry back off.
            posInVector++;

            if (posInVector >= 0 && posInVector < scrollPanePositionVector.size()) {
                int newpos = ((Integer)scrollPanePositionVector.elementAt(posInVector)).intValue();
                scrollBar.setValue(newpos);
                 scrollPanePositionVector.remove(scrollPanePositionVector.size()-1);
            }

            // Assigned after setValue, so it overrides SCROLL if the listener has just marked the
            // move as a scroll.
            lastAction = FORWARD;

        } //end else if
    }

    public void setScrollPanePositionVector(Vector scrollPanePositionVector) {
        this.scrollPanePositionVector = scrollPanePositionVector;
    }

    public void setScrollBar(JScrollBar scrollBar) {
        this.scrollBar = scrollBar;
    }

    public int getLastAction() {
        return lastAction;
    }

    public void setLastAction(int lastAction) {
        this.lastAction = lastAction;
    }

    /**
     * Sets true or false to be allowed to export the relative table to a CSV file
     * @param allowCSVExport
     */
    public void setAllowCSVExport(boolean allowCSVExport) {
        // csvButton is null until create has run, so this must come after create.
        csvButton.setEnabled(allowCSVExport);
    }

    public void setXHTMLPanel(XHTMLPanel xhtmlPanel) {
        this.xhtmlPanel = xhtmlPanel;
    }

    /**
     * Writes the rows of the page's data tables (class "CSV") to a file chosen by the user, one
     * line per row, the cells in double quotes and separated by commas.
     */
    private void saveTableAsCSV() {
        JFileChooser fch = new JFileChooser();
        fch.addChoosableFileFilter(new ExtensionFilter("CSV files", new String[] {".csv", ".CSV"}));
        // A cancel or error from the dialog returns without writing anything.
        if (fch.showSaveDialog(new MyJFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fch.getSelectedFile();
        // Appends .csv when the chosen name lacks it in any letter case, so out becomes out.csv
        // but OUT.CSV stays as it is.
        if (!file.getName().toLowerCase().endsWith(".csv"))
            file = new File(file.getAbsolutePath() + ".csv");
        try {
            PrintWriter out = new PrintWriter(file, "UTF-8");
            NodeList tables = xhtmlPanel.getDocument().getElementsByTagName("table");
            for (int t = 0; t < tables.getLength(); t++) {
                Element table = (Element) tables.item(t);
                // Only tables whose class attribute is exactly CSV are exported; csv, or a
                // multi-class value such as "CSV wide", is skipped.
                if (!table.getAttribute("class").equals("CSV"))
                    continue;
                // getElementsByTagName finds rows at any depth, so rows of a table nested inside a
                // CSV table are written too.
                NodeList rows = table.getElementsByTagName("tr");
                for (int r = 0; r < rows.getLength(); r++) {
                    String line = "";
                    // Only direct element children count as cells; text nodes such as whitespace
                    // are skipped below.
                    NodeList cells = rows.item(r).getChildNodes();
                    for (int c = 0; c < cells.getLength(); c++) {
                        Node cell = cells.item(c);
                        if (cell.getNodeType() != Node.ELEMENT_NODE)
                            continue;
                        if (line.length() > 0)
                            line += ",";
                        // Each cell is trimmed and its inner quotes doubled, so a cell holding say
                        // "hi" is written as "say ""hi""".
                        line += "\"" + cell.getTextContent().trim().replace("\"", "\"\"") + "\"";
                    }
                    out.println(line);
                }
                // A blank line separates consecutive exported tables.
                out.println();
            }
            out.close();
        } catch (IOException ioe) {
            // Covers the writer failing to open the file; an unsupported encoding is also an
            // IOException.
            JOptionPane.showMessageDialog(new MyJFrame(), "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }
}
