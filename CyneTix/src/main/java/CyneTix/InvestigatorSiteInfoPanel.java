/*
 * Builds an options panel with a heading and two check boxes, Investigator and Site. Each click
 * writes that box's new state straight into the Options instance from getInstance, so the choice
 * is kept there and not in this panel.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Options panel to choose whether investigator and site information
 * is added to the clinical data tables.
 */
public class InvestigatorSiteInfoPanel extends JPanel{

	private JCheckBox investigatorInfoCheckBox;
	private JCheckBox siteInfoCheckBox;
	private Options options;
	
	private Font myfont = new Font("Arial",Font.BOLD,12);

	public InvestigatorSiteInfoPanel() {
		options = Options.getInstance();

		JLabel label = new JLabel("Add Information in Clinical Data tables about:");
		label.setFont(myfont);
		investigatorInfoCheckBox = new JCheckBox("Investigator");
		investigatorInfoCheckBox.setToolTipText("Name of the investigator who collected the data point(s)");
		investigatorInfoCheckBox.setFont(myfont);
		investigatorInfoCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Passes the box's state after the click: ticking gives true and clearing gives
				// false. The box starts unticked and nothing is written until its first click.
				options.setShowInvestigatorInfo(investigatorInfoCheckBox.isSelected());
			}
		});
		
		siteInfoCheckBox = new JCheckBox("Site");
		siteInfoCheckBox.setToolTipText("Name of the Site where the data point(s) were collected");
		siteInfoCheckBox.setFont(myfont);
		siteInfoCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Same pattern as the investigator box, writing to a separate setting, so the two
				// choices are independent.
				options.setShowSiteInfo(siteInfoCheckBox.isSelected());
			}
		});
		
		// Three rows with the column count left to GridLayout (0), so the label, the investigator
		// box and the site box stack one per row in the order they are added.
		setLayout(new GridLayout(3,0));
		setFont(myfont);
		add(label);
		add(investigatorInfoCheckBox);
		add(siteInfoCheckBox);
		
		
	}

}
