/*
 * Two checkboxes in a two-row grid write the add-hyperlink settings for meta data and
 * administrative data into the shared Options instance on each click. HTMLPaneFlyingSaucer reads
 * these settings as the ADDHYPERLINKSTOMETADATA and ADDHYPERLINKSTOADMINDATA stylesheet
 * parameters, and both boxes start unchecked.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class HyperLinkToMetaDataPanel extends JPanel {
	
	private Options options;
	private Font myfont = new Font("Arial", Font.BOLD, 12);
	private JCheckBox metadataCheckBox;
	private JCheckBox adminDataCheckBox;
	
	public HyperLinkToMetaDataPanel() {
		options = Options.getInstance();
		metadataCheckBox = new JCheckBox("Add Hyperlinks from Clinical Data to Meta Data");
		adminDataCheckBox = new JCheckBox("Add Hyperlinks from Clinical Data to Administrative Data");
		metadataCheckBox.setFont(myfont);
		adminDataCheckBox.setFont(myfont);
		setLayout(new GridLayout(2,1));
		setFont(myfont);
		add(metadataCheckBox);
		add(adminDataCheckBox);
		metadataCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Stores the box's state after the click, so unchecking it stores false.
				options.setAddHyperLinkToMetaData(metadataCheckBox.isSelected());
			}
		});
		adminDataCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				options.setAddHyperLinkToAdminData(adminDataCheckBox.isSelected());
			}
		});
	}

}
