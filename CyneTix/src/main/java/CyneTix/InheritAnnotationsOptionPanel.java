/*
 * Two mutually exclusive radio buttons in a two-row grid store whether annotations are inherited
 * in the shared Options instance. HTMLPaneFlyingSaucer passes that setting on as
 * INHERITANNOTATIONS only when it is true. Neither button is selected at first, so Options keeps
 * its value until a click.
 */
package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class InheritAnnotationsOptionPanel extends JPanel {
	
	private Options options;
	private Font myfont = new Font("Arial", Font.BOLD, 12);
	private JRadioButton inheritAnnotationTrueButton;
	private JRadioButton inheritAnnotationFalseButton;
	private String tooltipTrue = "";
	private String tooltipFalse = "";
	
	public InheritAnnotationsOptionPanel() {
		options = Options.getInstance();
		setLayout(new GridLayout(2,1));
		setFont(myfont);
		inheritAnnotationFalseButton = new JRadioButton("Annotations are NOT inherited");
		inheritAnnotationTrueButton = new JRadioButton("Annotations ARE inherited");
		inheritAnnotationFalseButton.setToolTipText(tooltipFalse);
		inheritAnnotationFalseButton.setFont(myfont);
		inheritAnnotationTrueButton.setToolTipText(tooltipTrue);
		inheritAnnotationTrueButton.setFont(myfont);
		add(inheritAnnotationFalseButton);
		add(inheritAnnotationTrueButton);
		// The ButtonGroup allows at most one selected button, so the state of the true button
		// alone decides the stored value.
		ButtonGroup bg = new ButtonGroup();
		bg.add(inheritAnnotationFalseButton);
		bg.add(inheritAnnotationTrueButton);
		
		inheritAnnotationFalseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOption();
			}
		});
		inheritAnnotationTrueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOption();
			}
		});
		
	}
	
	/**
	 * Both buttons call this, and it reads only the true button, so choosing the NOT button stores
	 * false.
	 */
	private void setOption() {
		options.setInheritAnnotations(inheritAnnotationTrueButton.isSelected());
	}
     
}
