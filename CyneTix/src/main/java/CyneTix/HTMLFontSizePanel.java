/*
 * A Swing panel offering seven font-size keywords from xx-small to xx-large as radio buttons in
 * one ButtonGroup, stacked in a single column. Choosing a button writes its label text into the
 * shared Options instance through setFontSize. The panel does not read the current font size when
 * it is built, so no button starts selected.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HTMLFontSizePanel extends JPanel {
	private Options options;
	private Font myfont=new Font("Arial",Font.BOLD,12);
	private ButtonGroup bg;
	private JRadioButton fontSizeRadioButton[];
	
	public HTMLFontSizePanel () {
		// The panel always works on the instance returned by Options.getInstance, so changes are
		// visible to other code that uses the same instance.
		this.options=Options.getInstance();
		// The array size, the seven buttons created and the seven GridLayout rows must stay equal;
		// adding a size means changing all three.
		this.fontSizeRadioButton = new JRadioButton[7];
		this.createRadioButtons();

	}
		
	private void createRadioButtons() {
		this.setLayout(new GridLayout(7, 1));
		this.setFont(myfont);
		this.fontSizeRadioButton[0] = new JRadioButton("xx-small");
		this.fontSizeRadioButton[1] = new JRadioButton("x-small");
		this.fontSizeRadioButton[2] = new JRadioButton("small");
		this.fontSizeRadioButton[3] = new JRadioButton("medium");
		this.fontSizeRadioButton[4] = new JRadioButton("large");
		this.fontSizeRadioButton[5] = new JRadioButton("x-large");
		this.fontSizeRadioButton[6] = new JRadioButton("xx-large");
		
		this.bg = new ButtonGroup();
		for (JRadioButton rb : this.fontSizeRadioButton) {
			rb.setFont(myfont);
			bg.add(rb);
			rb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					change_actionPerformed(e);
				}
			});
			this.add(rb);
		}
	}
	
	private void change_actionPerformed(ActionEvent e) {

		if (e.getSource() instanceof JRadioButton) {
			ButtonModel bm = this.bg.getSelection();
			// If no button model matches the group's selection, "small" is written as a fallback.
			String text = "small";
			for (JRadioButton rb : this.fontSizeRadioButton) {
				// ButtonGroup hands back the selected ButtonModel rather than the button, so the
				// label is found by comparing each button's model by identity.
				if (rb.getModel() == bm) {
					text = rb.getText();
					break;
				}
			}
			this.options.setFontSize(text);
			return;
		}
	} 
	
	public Options getOptions() {
		return this.options;
	}
}
