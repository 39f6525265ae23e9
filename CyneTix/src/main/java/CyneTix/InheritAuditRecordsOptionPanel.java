/*
 * Two mutually exclusive radio buttons in a two-row grid store whether audit records are inherited
 * in the shared Options instance. HTMLPaneFlyingSaucer passes that setting on as
 * INHERITAUDITRECORDS only when it is true. Neither button is selected at first, so Options keeps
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

public class InheritAuditRecordsOptionPanel extends JPanel {
	
	private Options options;
	private Font myfont = new Font("Arial", Font.BOLD, 12);
	private JRadioButton inheritAuditRecordTrueButton;
	private JRadioButton inheritAuditRecordFalseButton;
	private String tooltipTrue = "";
	private String tooltipFalse = "";
	
	public InheritAuditRecordsOptionPanel() {
		options = Options.getInstance();
		setLayout(new GridLayout(2,1));
		setFont(myfont);
		inheritAuditRecordFalseButton = new JRadioButton("AuditRecords are NOT inherited");
		inheritAuditRecordTrueButton = new JRadioButton("AuditRecords ARE inherited");
		inheritAuditRecordFalseButton.setToolTipText(tooltipFalse);
		inheritAuditRecordFalseButton.setFont(myfont);
		inheritAuditRecordTrueButton.setToolTipText(tooltipTrue);
		inheritAuditRecordTrueButton.setFont(myfont);
		add(inheritAuditRecordFalseButton);
		add(inheritAuditRecordTrueButton);
		// The ButtonGroup allows at most one selected button, so the state of the true button
		// alone decides the stored value.
		ButtonGroup bg = new ButtonGroup();
		bg.add(inheritAuditRecordFalseButton);
		bg.add(inheritAuditRecordTrueButton);
		inheritAuditRecordFalseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setOption();
			}
		});
		inheritAuditRecordTrueButton.addActionListener(new ActionListener() {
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
		options.setInheritAuditRecords(inheritAuditRecordTrueButton.isSelected());
	}
     
}
