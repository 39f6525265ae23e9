/*
 * Offers two radio buttons for how item-group tables are laid out and stores the choice in the
 * shared Options as a presentation code. Both buttons call one handler, which checks which button
 * is now selected rather than which one fired the event.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 *<p>Creates the panel that handles whether ItemDataGroups will be displayed as a single group
 * consolidated across all SubjectData, or separated out by one ItemDataGroup per SubjectData
 * element.</p>
 */
public class ItemDataOptionsPanel extends JPanel{
	private Options options;
	private JRadioButton jRBSeparate, jRBTogether;
	private Font myfont = new Font("Arial",Font.BOLD,12);
	
	public ItemDataOptionsPanel() {
		options = Options.getInstance();
		setLayout(new GridLayout(3,0));
		setFont(myfont);
		jRBSeparate = new JRadioButton("One Table per ItemGroup per Subject");
		// Separate starts selected; the ButtonGroup below then keeps exactly one of the two
		// selected after any click.
		jRBSeparate.setSelected(true);
		jRBSeparate.setFont(myfont);
		jRBTogether = new JRadioButton("All Subjects in one Table");
		jRBTogether.setFont(myfont);
		ButtonGroup bg = new ButtonGroup();
		bg.add(jRBSeparate);
		bg.add(jRBTogether);
		jRBSeparate.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				change_actionPerformed(e);
			}
		});
		jRBTogether.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				change_actionPerformed(e);
			}
		});
	
		add(jRBSeparate);
		add(jRBTogether);
	}
	
	/**
	 * Maps the selection to a code: separate gives 0 and together gives 1. Because the group
	 * allows only one selected button, one setter call runs per click.
	 */
	private void change_actionPerformed(ActionEvent e){
		if(jRBSeparate.isSelected())options.setItemGroupPresentation(0);
		if(jRBTogether.isSelected())options.setItemGroupPresentation(1);
	}

}
