/*
 * Shows an out-of-memory dialog in one of two forms. With no file, it gives plain advice. With a
 * generated HTML or PDF file, it adds the file's size in megabytes and a checkbox offering to save
 * the file. If the user presses OK with the box ticked, a save dialog filtered by the file's
 * extension picks a target, and the file is byte-copied there. Any copy failure is reported in an
 * error dialog.
 */
package CyneTix;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public class OutOfMemoryDisplayer {

	private File fileToSave = null;
	/**
	 * Created only in the file branch of displayMessage, so it stays null when no file was given,
	 * and the save step is then skipped.
	 */
	private JCheckBox saveFileCheckBox = null;

	public OutOfMemoryDisplayer(File fileToSave) {
		this.fileToSave = fileToSave;
	}


	public void displayMessage() {
		System.out.println("running displayMessage in OutOfMemoryDisplayer");
		String message = null;
		JPanel messagePanel = new JPanel();
		messagePanel.setLayout(new BorderLayout());

		if (fileToSave == null ) {
		
			 message = "<html>The system ran out of memory<br/>";
			 message += "You can either increase the heap size with which the application runs<br/>";
			 message += "(see the Installation Instructions),<br/>";
			 message += "or you may choose to select a (smaller) subset of data to inspect.<br/><br/>";
			 message += "If you are in mode 'one table per ItemGroup per Subject'<br/>"; 
			 message += "switching to mode 'all Subjects in one table' may also resolve the issue</html>";
			 JLabel messageLabel = new JLabel(message);
			 messagePanel.add(messageLabel, BorderLayout.NORTH);
			 
		} else {
		
			long length = fileToSave.length();
			// Integer division truncates, so a 5,767,168-byte file (5.5 × 1024 × 1024) is reported
			// as 5MB, and anything under 1MB as 0MB.
			int fileSizeMB = (int) (length / (1024L * 1024L));
			 message = "<html>The generated HTML or PDF is too large to display within the application.<br/>";
			 message += "The approximate file size is " + fileSizeMB+"MB<br/>";
			 message += "You may however try to save the HTML or PDF to file for offline viewing.<br/>";
			 message += "You may also either increase the heap size with which the application runs<br/>";
			 message += "(see the Installation Instructions),<br/>";
			 message += "or you may choose to select a (smaller) subset of data to inspect.<br/><br/>";
			 message += "If you are in mode 'one table per ItemGroup per Subject'<br/>"; 
			 message += "switching to mode 'all Subjects in one table' may also resolve the issue</html>";
			 
			 JLabel messageLabel = new JLabel(message);
			 messagePanel.add(messageLabel, BorderLayout.NORTH);
			 saveFileCheckBox = new JCheckBox("Try to save the HTML or PDF to disc");
			 messagePanel.add(saveFileCheckBox, BorderLayout.SOUTH);
		}
		int option = JOptionPane.showConfirmDialog(new MyJFrame(), messagePanel, "Out of memory error", JOptionPane.OK_CANCEL_OPTION);
		// Only OK leads further; Cancel or closing the dialog returns without saving.
		if (option == JOptionPane.OK_OPTION) {
			// first check if we need to save the file
			if (saveFileCheckBox != null) {
				if (saveFileCheckBox.isSelected() && fileToSave != null) {
					JFileChooser filechooser = new JFileChooser();
					String fileTypeName = "XHTML files";
					FileFilter filefilter = new ExtensionFilter(fileTypeName, new String[]{".xhtml",".html",".XHTML",".HTML"});
					// The extension test is case-sensitive: only a name ending in exactly .pdf
					// switches to the PDF filter, while any other name, including .PDF, keeps the
					// XHTML filter.
					if (fileToSave.getName().endsWith(".pdf")) {
						fileTypeName = "PDF files";
						filefilter = new ExtensionFilter(fileTypeName, new String[]{".pdf",".PDF"});
					}
					filechooser.addChoosableFileFilter(filefilter);
		     		int status = filechooser.showSaveDialog(new MyJFrame("Save File"));
					File outFile = null;
		     		if (status == JFileChooser.APPROVE_OPTION)
		     		{
		     			outFile = filechooser.getSelectedFile();
		     			System.out.println("outFile = "+outFile);
		     			if (outFile != null) {
		     				OutOfMemoryDisplayer.copyFile(fileToSave, outFile);
		     			}
		     			
		     		}			
				}
			}
		}

	}
	
	/**
	 * Copies f1 into f2 in 1024-byte chunks, creating or overwriting f2, and try-with-resources
	 * closes both streams even when a read or write fails. A missing source or unopenable target
	 * goes to the FileNotFoundException branch and other I/O errors to the IOException branch;
	 * both show the same error dialog.
	 */
	private static void copyFile(File f1, File f2) {
		
		System.out.println("Copying file = "+f1.getAbsoluteFile()+"\n to file = "+f2.getAbsoluteFile());

		try (InputStream in = new FileInputStream(f1);
			//For Overwrite the file.
			OutputStream out = new FileOutputStream(f2)) {
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return;
		}
		
			catch(FileNotFoundException ex){
			System.out.println(ex.getMessage() + " in the specified directory.");
			JOptionPane.showMessageDialog(null, "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
		}
		
		catch(IOException e){
			System.out.println(e.getMessage());	
			JOptionPane.showMessageDialog(null, "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
		}

		
		
	}
	
	
	
	/**
	 * Opens the file-branch dialog for test.pdf, so the PDF filter is used if saving is chosen;
	 * File.length returns 0 for a missing file, which then shows as 0MB.
	 */
	public static void main(String[] args) {
		OutOfMemoryDisplayer d = new OutOfMemoryDisplayer(new File("test.pdf"));
		d.displayMessage();

	}

}
