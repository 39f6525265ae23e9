/*
 * A Swing panel for choosing the input: either one ODM file, or a clinical-data file plus a
 * separate study-design file, each typed in or picked with a file chooser. Its radio buttons
 * toggle the second file's controls and write the tree-labelling choice straight into the shared
 * Options. A caller first checks isComplete, which only tests that the needed fields are
 * non-blank. It then calls getXMLFile, which checks that the files exist, shows an error dialog
 * for a missing one and, in two-file mode, merges the files with an XSLT stylesheet into a
 * temporary file that it returns.
 */
package CyneTix;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class ODMFileReader extends JPanel implements ActionListener {

    private File xmlFile;

    private JRadioButton oneFileOnlyRadioButton   = new JRadioButton("All data come in one file");
    private JRadioButton twoFilesRadioButton      = new JRadioButton("Clinical data and Study design data are in separate files");
    private JLabel firstFileLabel                 = new JLabel("ODM File: ");
    private JLabel secondFileLabel                = new JLabel("ODM File with study design data: ");
    private JTextField firstFileTextField         = new JTextField(50);
    private JTextField secondFileTextField        = new JTextField(50);
    private JButton firstBrowseButton             = new JButton("Browse...");
    private JButton secondBrowseButton            = new JButton("Browse...");

    private Options options;

    private JRadioButton nameAsIdentifierRadioButton = new JRadioButton("Show ODM tree using 'Name' attribute");
    private JRadioButton nameAndOIDAsIdentifierRadioButton = new JRadioButton("Show ODM tree using 'Name' + 'OID' attributes");

    /**
     * Replaced by the parent folder of each file picked, so the next chooser, from either Browse
     * button, opens there.
     */
    private File lastDirectory = new File("C:\\");             // used to remember the last directory

    public ODMFileReader() {

        // Must come before initGUI, which reads options to preselect the tree-label radio button.
        options = Options.getInstance();
        initGUI();
    }

    private void initGUI() {

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        setLayout(gbl);

        gbc.gridx = 0;
        gbc.gridy = 0;
        // The two mode buttons span all three columns used by the label, text field and Browse
        // button rows below.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;

        firstFileTextField.setPreferredSize(new Dimension(200, 25));
        secondFileTextField.setPreferredSize(new Dimension(200, 25));

        // add radio buttons to a button group
        ButtonGroup bg = new ButtonGroup();
        bg.add(oneFileOnlyRadioButton);
        bg.add(twoFilesRadioButton);

        // add action listener to radio buttons
        oneFileOnlyRadioButton.addActionListener(this);
        twoFilesRadioButton.addActionListener(this);

        // by default, oneFileOnly will be selected
        oneFileOnlyRadioButton.setSelected(true);

        add(oneFileOnlyRadioButton, gbc);
        gbc.gridy++;
        add(twoFilesRadioButton, gbc);

        // add text fields to select ODM file(s)
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        add(firstFileLabel, gbc);
        gbc.gridx++;
        add(firstFileTextField, gbc);
        gbc.gridx++;
        add(firstBrowseButton, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        add(secondFileLabel, gbc);
        gbc.gridx++;
        add(secondFileTextField, gbc);
        gbc.gridx++;
        add(secondBrowseButton, gbc);

        // Matches the preselected one-file mode: the second row starts disabled and the first
        // label reads ODM File.
        showSecondFileGUIElements(false);

        firstBrowseButton.addActionListener(this);
        secondBrowseButton.addActionListener(this);

        // add radio buttons to choose unique ID for ODM tree image creation
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        add(nameAsIdentifierRadioButton, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        add(nameAndOIDAsIdentifierRadioButton, gbc);
        // Only a default; the check at the end of this method replaces it with the saved option.
        nameAsIdentifierRadioButton.setSelected(true);
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(nameAsIdentifierRadioButton);
        bg2.add(nameAndOIDAsIdentifierRadioButton);
        nameAsIdentifierRadioButton.addActionListener(this);
        nameAndOIDAsIdentifierRadioButton.addActionListener(this);
        String ttt = "<html>Use when you are sure that the value of the 'Name' attribute " +
                               "is unique for each ItemGroupDef</html>";
        nameAsIdentifierRadioButton.setToolTipText(ttt);
        ttt = "<html>Use when there are different ItemGroups with the same value " +
                             "for the 'Name' attribute,<br/>" +
                             "or when you are unsure about it</html>";
        nameAndOIDAsIdentifierRadioButton.setToolTipText(ttt);
        // setSelected fires no action event, so restoring the saved choice here does not write it
        // back to options.
        if (options.isUseNameAndOIDForODMTree())
            nameAndOIDAsIdentifierRadioButton.setSelected(true);
        else
            nameAsIdentifierRadioButton.setSelected(true);
    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == oneFileOnlyRadioButton) {

            showSecondFileGUIElements(false);

        } else if (e.getSource() == twoFilesRadioButton) {

            showSecondFileGUIElements(true);

        } else if (e.getSource() == firstBrowseButton) {

            // A cancelled chooser returns null, and setText(null) clears any path typed before.
            firstFileTextField.setText( getXMLFileFromChooser() );

        } else if (e.getSource() == secondBrowseButton) {

            secondFileTextField.setText( getXMLFileFromChooser() );

        } else if (e.getSource() == nameAndOIDAsIdentifierRadioButton)
            options.setUseNameAndOIDForODMTree(true);

        else if (e.getSource() == nameAsIdentifierRadioButton)
            options.setUseNameAndOIDForODMTree(false);

    }

    private String getXMLFileFromChooser() {

        JFileChooser fch = new JFileChooser(lastDirectory);
        fch.setDialogTitle("Select CDISC ODM file");

        // show only xml files to the user
        FileFilter filefilter = new ExtensionFilter("CDISC ODM files", new String[] {".xml", ".XML"});
        fch.addChoosableFileFilter(filefilter);

        File f = null;

        int status = fch.showOpenDialog(this);
        if ( status == JFileChooser.APPROVE_OPTION ) {

            f = fch.getSelectedFile();
            // Remembered so the next chooser opens in this folder.
            lastDirectory = f.getParentFile();
            return f.getAbsolutePath();
        }
        // Null when the dialog is cancelled or fails.
        return null;
    }

    private void showSecondFileGUIElements(boolean doEnable) {

        secondFileLabel.setEnabled(doEnable);
        secondFileTextField.setEnabled(doEnable);
        secondBrowseButton.setEnabled(doEnable);

        // In two-file mode the first field's label marks it as the clinical-data file.
        if (doEnable)
            firstFileLabel.setText("ODM File with clinical data: ");
        else
            firstFileLabel.setText("ODM File: ");
    }

    /**
     * Returns the chosen file, or null after an error dialog when a file is missing. In one-file
     * mode the typed path is returned as it is. In two-file mode both paths must exist and the
     * result is a new temporary merged file, so every call runs the merge again.
     */
    public File getXMLFile() {

        if (oneFileOnlyRadioButton.isSelected()) {

            File xmlFile = new File(firstFileTextField.getText().trim());

            // For a missing file the error is shown and control falls through to the final return
            // null.
            if (xmlFile.exists())
                return xmlFile;
            else
                showFileNotExistError(xmlFile);
        }
        else if (twoFilesRadioButton.isSelected()) {

            File firstFile = new File(firstFileTextField.getText().trim());
            if (!firstFile.exists()) {
                showFileNotExistError(firstFile);
                return null;
            }

            File metadataFile = new File(secondFileTextField.getText().trim());
             if (!metadataFile.exists()) {
                showFileNotExistError(metadataFile);
                return null;
             }

            // merge the two ODM files
            System.out.println("Merging file with clinical data with file with metadata");
            XSLTTransformer tf = new XSLTTransformer();
            tf.setUseSaxon(true);
            tf.setStylesheetFileLocation("stylesheets/ODM_Merge.xsl");
            File file2Merge = new File(secondFileTextField.getText().trim());
            // The metadata file reaches the stylesheet as a file URI parameter, while the
            // clinical-data file is the transform's main input.
            tf.addStylesheetParameter("METADATAFILE", file2Merge.toURI().toString());
            tf.setXMLInputFile(new File(firstFileTextField.getText().trim()));
            File mergedFile = null;
            try {
                // createTempFile makes a uniquely named file in the system temp directory,
                // starting ODM_merged_ and ending .xml; nothing here deletes it.
                mergedFile = File.createTempFile("ODM_merged_", ".xml");
            } catch (IOException ioe) {
                System.out.println("ERROR: Cannot create temporary merged ODM file");
                String message = "It was not possible to create a merged temporary ODM file";
                JOptionPane.showMessageDialog(null, message, "An error occurred", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            tf.transform(mergedFile);
            System.out.println("Merged ODM file = " + mergedFile.getAbsolutePath());
            return mergedFile;
        }

        return null;
    }

    /**
     * In two-file mode both fields must hold non-blank text, so a filled first field alone gives
     * false. Whether the files exist is left to getXMLFile.
     */
    public boolean isComplete() {

        if (oneFileOnlyRadioButton.isSelected() ) {

            if (firstFileTextField.getText().trim().length() > 0)
                return true;
        }
        else if (twoFilesRadioButton.isSelected() ) {

            if (firstFileTextField.getText().trim().length() > 0 &&
                secondFileTextField.getText().trim().length() > 0)
                return true;
        }

        return false;
    }

    private void showFileNotExistError(File f) {

                    // Only the file name, not its folder, is shown, in red.
                    String message =
                        "<html>File <font color=\"red\">" + f.getName() + "</font> does not exist</html>";

                JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);

    }

    /**
     * Shows the panel alone in a 900 by 500 frame. No close operation is set, so closing the frame
     * only hides it.
     */
    public static void main(String args[]) {

        ODMFileReader reader = new ODMFileReader();
        JFrame f = new JFrame();
        f.add(reader);
        f.setSize(900, 500);
        f.setVisible(true);
    }
}
