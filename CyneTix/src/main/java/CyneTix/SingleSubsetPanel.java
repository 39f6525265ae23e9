/*
 * Shows a bold title label above a scrolling MyJList built from the given strings, and passes
 * selection queries and settings through to that list.
 */
package CyneTix;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

public class SingleSubsetPanel extends JPanel {

	private String title = "title";
	private Font myfont = new Font("Arial",Font.BOLD,12);
	private String contents[] = {"Hallo"};																   										
	private File xmlfile = null;
	JLabel label;
	private MyJList jl ;
	
	public SingleSubsetPanel(String [] contents) {
		BorderLayout bl = new BorderLayout();
		this.setLayout(bl);
		label = new JLabel(title);
		label.setFont(myfont);
		jl = new MyJList(contents);
		jl.setVisibleRowCount(10);
		jl.setFont(myfont);
		
		JScrollPane pane = new JScrollPane(jl);   
		
		this.add(label, BorderLayout.NORTH);
		this.add(pane, BorderLayout.CENTER);
		
		this.setVisible(true);
	}
	
	/**
	 * Keeps the field and the visible label in step, so later reads of title match what is shown.
	 */
	public void setTitle(String title) {
		this.title = title;
		label.setText(title);
	}
	
	public void setXMLFile(File xmlfile) {
		this.xmlfile = xmlfile;
	}
	
	
	public int[] getSelectedIndices() {
		return jl.getSelectedIndices();
	}
	
	/**
	 * Single mode also selects row 0, so a selection exists at once; multiple mode leaves the
	 * current selection as it is.
	 */
	public void setSingleSelect(boolean singleselect) {
		if (singleselect) {
			jl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			jl.setSelectedIndex(0);
		}
		else {
			jl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
	}
	
	public void clear() {
		jl.clearSelection();
	}
	
	/**
	 * Prints each selected index beside its value, but only after the selection stops adjusting,
	 * so a drag prints once and not at every step.
	 */
	private void listValueChanged (ListSelectionEvent evt) {		
		if (!evt.getValueIsAdjusting()) {
			Object [] values = jl.getSelectedValues();
			int[] indexes = jl.getSelectedIndices();
			
			
			if (values != null) { 
				for(int i=0; i<values.length; i++){
					System.out.println(indexes[i] + " - " + values[i]);				
				}
			} else {
				System.out.println("values is null");
			}
		}	
	}
	/**
	 * @return Returns the jl.
	 */
	public MyJList getList() {
		return jl;
	}
}
