/*
 * Side panel with two buttons that open a clinical-data subset window and an audit-record window
 * for the loaded ODM file. A click marks both buttons busy and shows a working page in the shared
 * split pane, then a background thread builds the window and restores the buttons on success or on
 * empty data. Each window is built once, and later clicks just bring it to the front. setXMLFile
 * disposes both windows, so the next click rebuilds them from the new file.
 */
package CyneTix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * setCyneTixObjects must be called before either button is clicked, and setXMLFile before the
 * audit button, or the handlers dereference null.
 */
public class LeftButtonPanel extends JPanel{
	/**
	 * The file the audit thread parses; it is replaced by setXMLFile.
	 */
	private File xmlfile;
	private Options options;
	private CyneTixObjects ovo;
	/**
	 * Built lazily by the thread classes below; null means the next click must build the frame.
	 */
	private JFrame subsetFrame = null;
	private JFrame auditRecordsFrame=null;

	JButton clinicalDataSubsetButton;
	JButton auditRecordsButton;
	/**
	 * Normal colours are restored after a build; disabledColor marks both buttons while a frame is
	 * being built.
	 */
	private Color clinicalDataSubsetButtonColor = Color.cyan;
	private Color auditRecordsButtonColor = Color.green;
	private Color disabledColor = Color.red;

	public LeftButtonPanel(){
		options = Options.getInstance();

		BorderLayout bl = new BorderLayout();
		setLayout(bl);
		Font myfont = new Font("Arial",Font.BOLD,12);
		Font mylargefont = new Font("Arial",Font.BOLD,14);

		JLabel titlelabel = new JLabel("Additional Functions");
		titlelabel.setForeground(Color.blue);
		titlelabel.setFont(mylargefont); //change its font

		clinicalDataSubsetButton = new JButton("Clinical data subsets");
		clinicalDataSubsetButton.setBackground(clinicalDataSubsetButtonColor);
		clinicalDataSubsetButton.setFont(myfont);
                clinicalDataSubsetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				clinicalDataSubsetButton_actionPerformed(e);
			}
		});

		auditRecordsButton = new JButton("Audit Trails");
		auditRecordsButton.setBackground(auditRecordsButtonColor);
		auditRecordsButton.setFont(myfont);
		auditRecordsButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				AuditRecordsButton_actionPerformed(e);
			}
		});

		add(titlelabel,BorderLayout.NORTH);
		add(clinicalDataSubsetButton,BorderLayout.CENTER);
		add(auditRecordsButton,BorderLayout.SOUTH);
	}

	private void clinicalDataSubsetButton_actionPerformed(ActionEvent e){
		// The tree is reset to its first row whenever one exists.
		ODMTree odmtree = ovo.getOdmtree();
		if (odmtree!=null) {
			odmtree.setSelectionRow(0);
		}

		// A null frame means none has been built yet or the last one was discarded. Otherwise the
		// existing frame is un-minimised and raised instead of being rebuilt.
		if (subsetFrame == null) {

			SimpleThread simple = new SimpleThread();
			simple.run(); // the busy state is set before the frame thread starts
			CreateSubsetFrameThread cft = new CreateSubsetFrameThread();
			cft.start();
		}
		else { //if SubsetFrame has already been created!
			subsetFrame.setVisible(true);
			subsetFrame.setState(javax.swing.JFrame.NORMAL);
			subsetFrame.toFront();
		}
	}

	public void AuditRecordsButton_actionPerformed(ActionEvent e){
		ODMTree odmtree = ovo.getOdmtree();
		if (odmtree!=null) {
			odmtree.setSelectionRow(0);
		}

		if (auditRecordsFrame == null) {

			SimpleThread simple = new SimpleThread();
			simple.run(); // the busy state is set before the frame thread starts
			CreateAuditSubsetFrameThread thread = new CreateAuditSubsetFrameThread();
			thread.start();
		}
		else { //if auditRecordsFrame has already been created!
			auditRecordsFrame.setVisible(true);
			auditRecordsFrame.setState(javax.swing.JFrame.NORMAL);
			auditRecordsFrame.toFront();
		}
	}

	/**
	 * No frame to show: the no-data page, and both buttons back in their own colours.
	 */
	private void showNoDataAvailable(){
		ovo.getHTMLPane().setNoDataAvailable();
		ovo.getStatusBar().setText("Status: Done");
		// Both threads call this on their failure and empty paths so that both buttons become
		// clickable again.
		clinicalDataSubsetButton.setBackground(clinicalDataSubsetButtonColor);
		clinicalDataSubsetButton.setEnabled(true);
		auditRecordsButton.setBackground(auditRecordsButtonColor);
		auditRecordsButton.setEnabled(true);
	}

	public void setCyneTixObjects(CyneTixObjects ovo){
		this.ovo = ovo;
	}

	/**
	 * Only its run method is used, and it is called directly, so no new thread is started for it.
	 */
	private class SimpleThread extends Thread{
		public SimpleThread(){

		}//end constructor

		public void run(){
			clinicalDataSubsetButton.setBackground(disabledColor);
			clinicalDataSubsetButton.setEnabled(false);
			auditRecordsButton.setBackground(disabledColor);
			auditRecordsButton.setEnabled(false);
			JSplitPane sp = ovo.getSplitPane();
			// The divider position is saved and set again because replacing the right component
			// can move it.
			int dividerlocation = sp.getDividerLocation();
			sp.setRightComponent(ovo.getHTMLPane().getHTMLPanel());
			sp.setDividerLocation(dividerlocation);
			ovo.getHTMLPane().setCollectingHTML();
			ovo.getStatusBar().setText("Status: Working");
		}//end run
	}//end inner class SimpleThread

	/**
	 * Parses the whole file with a SAX handler that counts audit records. A parse failure or a
	 * count below 1 shows the no-data page and leaves auditRecordsFrame null, so the next click
	 * tries again.
	 */
	private class CreateAuditSubsetFrameThread extends Thread{

		public CreateAuditSubsetFrameThread(){
		}

		public void run(){
			SAXParserAuditRecordHandler handler = new SAXParserAuditRecordHandler();
			try {
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// external entities are not resolved
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = saxParserFactory.newSAXParser();
				// Any exception raised while parsing is handled by the catch below.
				saxParser.parse(xmlfile, handler);
			} catch (Exception e) {
				System.out.println("ERROR: could not parse file: "+xmlfile.getAbsoluteFile());
				showNoDataAvailable();
				return;
			}
			System.out.println("File with AuditRecords successfully generated");
			System.out.println("number of AuditRecords = "+handler.getNumAuditRecordsTotal());
            if (handler.getNumAuditRecordsTotal() < 1) {
            	showNoDataAvailable();
            	return;
            }
            // The frame is assigned only after records are found, so an empty or failed parse
            // never leaves a frame to reuse. It is as wide as the screen and 600 pixels high.
            auditRecordsFrame = new JFrame("Audit Records");
          //set size to that of screen width
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          auditRecordsFrame.setSize(screenSize.width, 600);

		  SubsetsPanel auditRecordsPanel = new SubsetsPanel();
		  // Marks the panel as an audit view; the clinical subset thread does not call this, so it
		  // keeps the panel's default type.
		  auditRecordsPanel.setSubsetPanelType(auditRecordsPanel.AUDITRECORDSSUBSET);
		  auditRecordsPanel.setCyneTixObjects(ovo);
		  auditRecordsPanel.init();
		  auditRecordsPanel.setFrameContainer(auditRecordsFrame);
		  JScrollPane sp = new JScrollPane(auditRecordsPanel);
		  auditRecordsFrame.add(sp);
		  auditRecordsFrame.setVisible(true);
		  // Clears the working page set by SimpleThread, then re-enables both buttons.
		  ovo.getHTMLPane().setBlankHTML();
		  ovo.getStatusBar().setText("Status: Done");
	      auditRecordsButton.setBackground(auditRecordsButtonColor);
	      auditRecordsButton.setEnabled(true);
	      clinicalDataSubsetButton.setEnabled(true);
		  clinicalDataSubsetButton.setBackground(clinicalDataSubsetButtonColor);
		}//end run
	}//end private class CreateAuditSubsetFrameThread

	/**
	 * Builds the SubsetsPanel first and uses its subject count to decide whether the frame is kept
	 * and shown.
	 */
	private class CreateSubsetFrameThread extends Thread{

		public CreateSubsetFrameThread(){
		}

		public void run(){
          // Assigned before the subject count is known; with no subjects it is disposed and reset
          // to null below, so the next click builds it again.
          subsetFrame = new JFrame("Clinical Data Subsets");
          //set size to that of screen width
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          subsetFrame.setSize(screenSize.width, 600);
          SubsetsPanel subsetsPanel = new SubsetsPanel();
          subsetsPanel.setCyneTixObjects(ovo);
          subsetsPanel.init();
          System.out.println("Number of subjects = "+subsetsPanel.getNumberOfSubjects());
          if (subsetsPanel.getNumberOfSubjects() < 1) {
        	  subsetFrame.dispose();
        	  subsetFrame = null;
        	  showNoDataAvailable();
        	  return;
          }
          // The panel gets a reference to its frame only once the frame is known to be kept.
          subsetsPanel.setFrameContainer(subsetFrame);
		  JScrollPane sp = new JScrollPane(subsetsPanel);
          subsetFrame.add(sp);
		  subsetFrame.setVisible(true);
		  ovo.getHTMLPane().setBlankHTML();
		  ovo.getStatusBar().setText("Status: Done");
		  clinicalDataSubsetButton.setBackground(clinicalDataSubsetButtonColor);
		  clinicalDataSubsetButton.setEnabled(true);
	      auditRecordsButton.setBackground(auditRecordsButtonColor);
	      auditRecordsButton.setEnabled(true);
		}//end run
	}//end class CreateSubsetFrameThread


	/**
	 * Called when a new file is loaded: both frames are hidden and disposed, and both fields are
	 * reset to null, so the next click on either button rebuilds its window from the new file.
	 */
	public void setXMLFile(File xmlfile){
		System.out.println("setting new XML file in LeftButtonPanel");
		this.xmlfile = xmlfile;
		if(subsetFrame != null){
			subsetFrame.setVisible(false);

			subsetFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			subsetFrame.dispose();
		}
		if(auditRecordsFrame != null){
			auditRecordsFrame.setVisible(false);
			auditRecordsFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			auditRecordsFrame.dispose();
		}
			auditRecordsFrame = null;
		subsetFrame = null;

		// Logs the reset fields, which print as null at this point.
		System.out.println("auditRecordsFrame = " + auditRecordsFrame);
		System.out.println("subsetFrame = " + subsetFrame);
	}

}
