package CyneTix;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 
 * Creates a panel in the Options section so that the user can indicate
 * whether they wish to have signatures inherited by ItemData.
 * 
 */
public class InheritSignaturesOptionPanel extends JPanel{

	//get access to the current options
	private Options options;
	
	//set default fonts for labels
	private Font myfont = new Font("Arial",Font.BOLD,12);
	/** Buttons to enable or disable the inheritance of Signatures
	 */
	private JRadioButton inheritSignatureTrueButton,inheritSignatureFalseButton;
	private String tooltipTrue = "", tooltipFalse = "";
	
	/**
	 * Class constructor sets up the panel with 2 radiobuttons 
	 */
	public InheritSignaturesOptionPanel(){
		// Shares the single Options instance, so a click here changes the option for every reader
		// of Options.
		options = Options.getInstance();
		// Two rows, one column: one radio button per row.
		setLayout(new GridLayout(2,1));
		setFont(myfont);
		
		inheritSignatureFalseButton = new JRadioButton("Signatures are NOT inherited");
		inheritSignatureTrueButton = new JRadioButton("Signatures ARE inherited");
		inheritSignatureFalseButton.setToolTipText(tooltipFalse);
		inheritSignatureFalseButton.setFont(myfont);
		inheritSignatureTrueButton.setToolTipText(tooltipTrue);
		inheritSignatureTrueButton.setFont(myfont);
		add(inheritSignatureFalseButton);
		add(inheritSignatureTrueButton);
		
		// The group keeps the two buttons exclusive, so exactly one can be selected once the user
		// has clicked either.
		ButtonGroup bg = new ButtonGroup();
		bg.add(inheritSignatureFalseButton);
		bg.add(inheritSignatureTrueButton);
		
		inheritSignatureFalseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setOption();
			}
		});
		inheritSignatureTrueButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				setOption();
			}
			
		});
		
	}
	
	/**
	 * Both buttons call this, and only the "true" button is read: with the buttons grouped,
	 * selecting "false" deselects "true" and stores false. Neither button starts selected, so the
	 * option is untouched until the first click.
	 */
	private void setOption(){
		options.setInheritSignatures(inheritSignatureTrueButton.isSelected());
	}
}
