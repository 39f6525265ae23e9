/*
 * A Swing panel with four radio buttons that choose whether output is viewed or written to a file,
 * as HTML or as PDF. A ButtonGroup keeps the four choices mutually exclusive. Any click runs one
 * handler, which stores the matching constant into Options through setShow_Save_Option. setOptions
 * goes the other way, replacing the Options reference and selecting the button that matches its
 * stored value.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HTMLPDFOptionsPanel extends JPanel {
	private Options options;
	private JRadioButton jRBHTML;
	private JRadioButton jRBPDF;
	private JRadioButton jRBSaveHTML;
	private JRadioButton jRBSavePDF;
	private Font myfont=new Font("Arial",Font.BOLD,12);
	
	public HTMLPDFOptionsPanel () {
		// The panel starts bound to the shared instance, so clicks write to it even if setOptions
		// is never called.
		this.options=Options.getInstance();
		
		this.setLayout(new GridLayout(4, 1));
		this.setFont(myfont);	
		this.jRBHTML = new JRadioButton("View as HTML");
		// HTML viewing is preselected at construction whatever Options holds, until setOptions
		// moves the selection.
		this.jRBHTML.setSelected(true);
		this.jRBHTML.setFont(myfont);	
		this.jRBPDF = new JRadioButton("View as PDF");
		this.jRBPDF.setFont(myfont);
		this.jRBSaveHTML = new JRadioButton("Write HTML to file");
		this.jRBSaveHTML.setFont(myfont);
		this.jRBSavePDF = new JRadioButton("Write PDF to file");
		this.jRBSavePDF.setFont(myfont);
		
		// The group is only a local variable, but each button keeps a reference to it, so
		// exclusivity lasts for the life of the panel.
		ButtonGroup bg = new ButtonGroup();
		bg.add(this.jRBHTML);
		bg.add(this.jRBPDF);
		bg.add(this.jRBSaveHTML);
		bg.add(this.jRBSavePDF);
		
		this.jRBHTML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		this.jRBPDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		this.jRBSaveHTML.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		this.jRBSavePDF.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		this.add(this.jRBHTML);
		this.add(this.jRBPDF);
		this.add(this.jRBSaveHTML);
		this.add(this.jRBSavePDF);
	}
	
	/**
	 * If the stored value matches none of the four constants, no button changes and the earlier
	 * selection remains. setSelected does not fire ActionListeners, so this sync does not write
	 * back to Options.
	 */
	public void setOptions(Options options) {
		this.options = options;
		if (options.getShow_Save_Option()==options.SHOW_HTML) {
			this.jRBHTML.setSelected(true);
		}
		if (options.getShow_Save_Option()==options.SHOW_PDF) 
		   {
			this.jRBPDF.setSelected(true);
		}
		if (options.getShow_Save_Option()==options.SAVE_HTML) 
		   {
			this.jRBSaveHTML.setSelected(true);
		}
		if (options.getShow_Save_Option()==options.SAVE_PDF) 
		   {
			this.jRBSavePDF.setSelected(true);
		}
	}
	/**
	 * Every button is checked rather than the event source. The group allows only one selected
	 * button, so at most one setShow_Save_Option call is made per click.
	 */
	private void change_actionPerformed(ActionEvent e) {
		System.out.println("options.SHOW_PDF = "+options.SHOW_PDF);
		if (this.jRBHTML.isSelected()) {
			this.options.setShow_Save_Option(options.SHOW_HTML);
		}
		if (this.jRBPDF.isSelected()) {
			this.options.setShow_Save_Option(options.SHOW_PDF);
		}
		if (this.jRBSaveHTML.isSelected()) {
			this.options.setShow_Save_Option(options.SAVE_HTML);
		}
		if (this.jRBSavePDF.isSelected()) {
			this.options.setShow_Save_Option(options.SAVE_PDF);
		}
	} 
}
