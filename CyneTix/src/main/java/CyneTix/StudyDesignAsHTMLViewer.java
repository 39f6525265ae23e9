/*
 * Builds an HTML view of an ODM study file and shows it in a frame whose menu can save it. view()
 * first counts the MetaDataVersions, resolves includes when there is more than one, picks a
 * language, then runs an XSLT transform into temp.html and loads that file into a Flying Saucer
 * panel. The temporary file is the state shared with the save action, so saving copies whatever
 * view() last rendered.
 */
package CyneTix;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

/**
 * Turns an ODM file into HTML through XSLT and shows it in a nearly full-screen frame.
 * setCyneTixObjects must be called before view(), because the ODM version is read from ovo.
 */
public class StudyDesignAsHTMLViewer implements ActionListener {
	
	/**
	 * View() can replace this with the file the include loader returns, and later steps and later
	 * calls then use that file.
	 */
	private File xmlFile;
	private JFrame f;
	private JMenuItem saveAsHTMLMenu;
	private JMenuItem saveAsPDF;
	private JMenuItem closeMenu;
	
	private CyneTixObjects ovo;
	private String defaultLanguage = "en";
	
	/**
	 * Relative path, so it is resolved against the working directory, and each view() call
	 * overwrites it.
	 */
	File tempHTMLFile;
	
	public StudyDesignAsHTMLViewer(File xmlFile) {
		this.xmlFile = xmlFile;		
	}
	
	public void view() {
		StudyMetaDataVersionFinder mvFinder = new StudyMetaDataVersionFinder(xmlFile);

		Vector<MetaDataVersionStudy> mvVector = mvFinder.getMetaDataVersionStudies();
		MetaDataVersionStudy selectedMetaDataVersion = null;
		
		// Only files with more than one MetaDataVersion go through the include loader; a file with
		// one or none is transformed as read.
		if (mvVector.size()>1) {
			ODMLoaderInclude loader = new ODMLoaderInclude();
			loader.setOdmFile(xmlFile);
			xmlFile = loader.load();
		}
		
		// find languages
		LanguageFinder_VTD_XML lf = new LanguageFinder_VTD_XML(xmlFile);
		Vector<String> languageVector = lf.getLanguageVector();
		
		System.out.println("Unique languages:");
		for (int i=0; i <languageVector.size(); i++) {
			System.out.println(languageVector.elementAt(i));
		}
		
		// Falls back to "en" when the file names no language, and takes the only entry when there
		// is exactly one.
		String selectedLanguage = defaultLanguage;
		if (languageVector.size()>1) { // List of languages, not the only one
			JPanel panel = new JPanel();
			JList languageList = null;
			// choose language
			languageVector.add("DEFAULT LANGUAGE");
			languageList = new JList(languageVector);
			languageList.setVisibleRowCount(3);
			languageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			languageList.setSelectedIndex(0);
			JScrollPane languageScrollPane = new JScrollPane(languageList);
			languageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);	    			
			panel.add(languageScrollPane);	    							
			String[] choices = {"OK","Cancel"};		    						     						    					
			JOptionPane jop = new JOptionPane();
			int returnValue = jop.showOptionDialog(new MyJFrame(), panel, "Choose language for the CRFs ",JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null,choices,choices[1]);
			// The dialog returns the index of the chosen button, where 1 is Cancel, or -1 when the
			// window is closed, and both abort the view.
			if ( (returnValue==1) || 
                 (returnValue==-1) ) { // cancel chosen or dialog closed
                return;
			}
			int languageSelection = languageList.getSelectedIndex();
			// Row 0 is preselected above, but an index of -1 would keep the default.
			if (languageSelection>=0) {
				selectedLanguage = languageVector.elementAt(languageSelection);
				if (languageSelection==languageVector.size()-1) {
					selectedLanguage = defaultLanguage;
				}
			}
		} else if (languageVector.size()==1) { // only one language
			selectedLanguage = languageVector.elementAt(0);
		}
		System.out.println("selected language = " + selectedLanguage);
				
		
		XSLTTransformer t = new XSLTTransformer();
		t.setXMLInputFile(xmlFile);
		t.addStylesheetParameter("LANGUAGE", selectedLanguage);
		// For example, an ODM version "1.2.1" switches to View_CRF_1_2.xsl, while "1.3" keeps
		// View_CRF.xsl.
		t.setStylesheetFileLocation("stylesheets/View_CRF.xsl");					
		if (ovo.getOdmVersion().startsWith("1.2")) {
			t.setStylesheetFileLocation("stylesheets/View_CRF_1_2.xsl");
		}
		t.setUseSaxon(true);
		tempHTMLFile = new File("temp.html");
		t.transform(tempHTMLFile);				
		HTMLPaneFlyingSaucer htmlPane = new HTMLPaneFlyingSaucer();
		htmlPane.setDocumentAsFile(tempHTMLFile);
		
		JPanel viewPanel = htmlPane.getHTMLPanel();
	
				
		f = new JFrame();
		JMenuBar mb = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
			saveAsHTMLMenu = new JMenuItem("Save as HTML");
			saveAsHTMLMenu.addActionListener(this);
			closeMenu = new JMenuItem("Close");
			closeMenu.addActionListener(this);		
			fileMenu.add(saveAsHTMLMenu);
			fileMenu.add(closeMenu);
			mb.add(fileMenu);
		f.add(viewPanel);
		f.setJMenuBar(mb);
		f.pack();   
				
		Toolkit tk = Toolkit.getDefaultToolkit();
		// Set after pack(), so these sizes override the packed size: the full screen width, and
		// the height minus 30 pixels.
		int xSize = ((int) tk.getScreenSize().getWidth());
		int ySize = ((int) tk.getScreenSize().getHeight());
		f.setSize(xSize,ySize-30);
		f.setVisible(true);	
	}
	
	/**
	 * The source is compared by identity with the menu items that view() creates.
	 */
	public void actionPerformed(ActionEvent e)  {
		if (e.getSource()==closeMenu) {
			f.dispose();
		}
		else if (e.getSource()==saveAsHTMLMenu) {
			JFileChooser filechooser = new JFileChooser("Save to an HTML file");
			File currentDirectory = new File("C:\\");
			filechooser.setCurrentDirectory(currentDirectory);
			FileFilter filefilter = new ExtensionFilter("HTML files", new String [] {".html", ".html"});
			filechooser.addChoosableFileFilter(filefilter);
			File file = null;
			int status = filechooser.showSaveDialog(new MyJFrame("XML File Chooser"));
			if (status == JFileChooser.APPROVE_OPTION) {
				file = filechooser.getSelectedFile();
			}
			if (file == null) return;
			// "report" becomes "report.html", while "report.htm" and "report.html" are kept as
			// they are.
			if (!(file.getAbsolutePath().endsWith(".html")) && (!file.getAbsolutePath().endsWith(".htm"))) {
				file = new File(file.getAbsolutePath() + ".html");
			}
			try {				
				// A failed copy is reported in a dialog and is not passed on.
				copyFile(tempHTMLFile,file);
			} catch (Exception ee) {
				System.out.println("ERROR: cannot write HTML to file: " + file.getAbsoluteFile());
				JOptionPane.showMessageDialog(f, "Could not write file", "ERROR", JOptionPane.ERROR_MESSAGE);
			}	
		}
		
		else if (e.getSource()==saveAsPDF) {
			JFileChooser filechooser = new JFileChooser("Save to a PDF file");
			File currentDirectory = new File("C:\\");
			filechooser.setCurrentDirectory(currentDirectory);
			FileFilter filefilter = new ExtensionFilter("PDF files", new String [] {".pdf", ".PDF"});
			filechooser.addChoosableFileFilter(filefilter);
			File file = null;
			int status = filechooser.showSaveDialog(new MyJFrame("XML File Chooser"));
			if (status == JFileChooser.APPROVE_OPTION) {
				file = filechooser.getSelectedFile();
			}
			if (file == null) return;
			if (!(file.getAbsolutePath().endsWith(".pdf")) && (!file.getAbsolutePath().endsWith(".PDF"))) {
				file = new File(file.getAbsolutePath() + ".pdf");
			}
		}
					
	}
	
	/**
	 * Copies in 1024-byte chunks and closes both streams in finally, so the input is closed even
	 * when the output cannot be opened; the exception is then rethrown to the caller.
	 */
	public void copyFile(File in, File out) throws Exception {

		FileInputStream fis  = new FileInputStream(in);
		FileOutputStream fos = null;
		
	    try {
	      fos = new FileOutputStream(out);
	      byte[] buf = new byte[1024];
	      int i = 0;
	      while ((i = fis.read(buf)) != -1) {
	        fos.write(buf, 0, i);
	      }
	    } 
	    catch (Exception e) {
	      throw e;
	    }
	    finally {
	      if (fis != null) fis.close();
	      if (fos != null) fos.close();
	    }
	  }
	
	public void setCyneTixObjects(CyneTixObjects ovo) {
		this.ovo = ovo;
	}
	
}
