package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Panel displaying the choice whether Date and Time stamps should be output as ISO-8601 or as text
 *
 */
public class DateTimeStampAsTextOptionsPanel extends JPanel {
	private JRadioButton asISO8601RadioButton;
	private JRadioButton asTextRadioButton;

	/**
	 * Stays null until setOptions is called. The change handler dereferences it, so setOptions
	 * must run before the user can click a button.
	 */
	private Options options;
	private Font myfont=new Font("Arial",Font.BOLD,12);
	private ButtonGroup bg;

	/**
	 * Constructor
	 */
	public DateTimeStampAsTextOptionsPanel() {
		
		this.setLayout(new GridLayout(2, 1));
		this.setFont(myfont);
		this.asISO8601RadioButton = new JRadioButton("Date and Time Stamp as ISO-8601");
		this.asISO8601RadioButton.setFont(myfont);
		
		this.asTextRadioButton = new JRadioButton("Date and Time Stamp as text");
		this.asTextRadioButton.setFont(myfont);
		
		this.bg = new ButtonGroup();
		this.bg.add(this.asISO8601RadioButton);
		this.bg.add(this.asTextRadioButton);
		
		this.asISO8601RadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		
		this.asTextRadioButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				change_actionPerformed(e);
			}
		});
		
		this.add(this.asISO8601RadioButton);
		this.add(this.asTextRadioButton);
	
		// Default shown until setOptions applies the stored choice. Calling setSelected fires no
		// action event, so Options is not written here.
		this.asISO8601RadioButton.setSelected(true);
	}

	/**
	 * Change handler for the radio button choices
	 * @param e the action event of the radio button
	 */
	private void change_actionPerformed(ActionEvent e) {
		if (this.asISO8601RadioButton.isSelected()) {
			this.options.setDateTimeStampAsText(false);
		} else if (this.asTextRadioButton.isSelected()) {
			this.options.setDateTimeStampAsText(true);
		}
	}
	
	/**
	 * Get the Options object
	 * @return Options
	 */
	public Options getOptions() {
		return this.options;
	}
	
	/**
	 * Set the Options object and with this the choice to display as ISO-8601 or as text
	 * @param options Options
	 */
	public void setOptions(Options options) {
		if (options.isDateTimeStampAsText()) {
			this.asTextRadioButton.setSelected(true);
		} else {
			this.asISO8601RadioButton.setSelected(true);
		}
		// Assigned after the buttons are set. This is harmless because setSelected in setOptions
		// triggers no handler that would read the field.
		this.options = options;
	}
}
