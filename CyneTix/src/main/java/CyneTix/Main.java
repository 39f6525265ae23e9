package CyneTix;

import com.alvibex.lic.License;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This is the MAIN CLASS to ODM Viewer, it has license checking and
 * instanting the MainFrame.  If license fails,will exit the system.
 */

public class Main  {
	License lic = null;
    private Options opts;

    public Main(){
 
    	boolean validLicense = false;
    	
        validLicense = checkEpathaLicense();
    	
  		// Without a valid license the process ends here, before any window is built.
  		if(!validLicense){
          System.exit(0);
            
        }  

          //start the Application if license is valid
        opts = Options.getInstance();              
        MainFrame frame = new MainFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Dimension fullScreen = Toolkit.getDefaultToolkit().getScreenSize();
        // The height is 25 pixels less than the screen.
        frame.setBounds(0,0,fullScreen.width,fullScreen.height-25);
        frame.setVisible(true);
        
        File file_selected = null;
	    ODMFileReader reader = new ODMFileReader();
	    boolean abort=false; //indicates whether user has aborted loading of a file
	    int option = -1; //dialog options
	    // The dialog repeats until OK is pressed and the reader reports complete. Closing it with
	    // the window button returns CLOSED_OPTION, which is neither OK nor CANCEL, so it shows
	    // again; only Cancel leaves without a file.
	    while(option != JOptionPane.OK_OPTION || (!reader.isComplete()) ){
	    	
			option = JOptionPane.showConfirmDialog(frame,reader, "Select the ODM file to load",JOptionPane.OK_CANCEL_OPTION);
			
			if(option == JOptionPane.CANCEL_OPTION){
				abort = true;  //user aborted loading file
				break;
			}
	    	
	    }//end while
	    
	    if(!abort)file_selected = reader.getXMLFile();
	    //XML file has been selected, now the new frame can be loaded
		if(file_selected != null){
			//clear any previously generated files from earlier runs
			File f = new File("AuditRecords.xml");
			// Removes output left by an earlier run so the audit records are generated fresh for
			// the new file.
			if(f.exists())f.delete();

			System.out.println("starting loading file = "+file_selected);
			frame.setStartingXMLFile(file_selected);
		}
    }

	public static void main(String[] args) {
            try {
               // If this fails, the default look and feel stays in effect and startup continues.
               UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception ex) {
                System.out.println("could not set look-and-feel to Windows for class ODMTree");
            }
            new Main();

	}//end main
	
	
	
	private void makemessage(String message,String messageType){
        POptionPane p = new POptionPane();
        Font mf = new Font("Dialog",Font.BOLD,12);
        Font bf = new Font("Dialog",Font.BOLD,12);
        p.setMessageFont(mf);
        p.setButtonFont(bf);
        
        
        
        // compareTo == 0 means an exact match. Any type other than PLAIN or ERROR uses the message
        // as the dialog title as well.
        if(messageType.compareTo("PLAIN") == 0){
            POptionPane.showInfoDialog(new JFrame(),"ExampleSoft CDISC ODM Viewer",message);
        }
        else if(messageType.compareTo("ERROR") == 0){
        	POptionPane.showErrorDialog(new JFrame(),"Warning",message);
        }
        else{
            POptionPane.showInfoDialog(new JFrame(),message,message);
        }

	}//end makemessage
		
	
private boolean checkEpathaLicense(){
	
	  
		long seed = 0L; // license key code
		try{
			lic = new License(seed);
			
		}catch(Exception e){
			//An Exception is thrown and this application must not work.
			System.exit(0);

		}
		
		// Checked in order: the manager exists, the license file verifies, the license is not
		// expired. Each failure exits before the next check runs.
		if(lic == null){
			JOptionPane.showMessageDialog(new MyJFrame(),"License Manager failed","ODM Viewer v.1.3",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}else if(!lic.verifyLicenseFile("license.dat")){
				JOptionPane.showMessageDialog(new MyJFrame("ODM Viewer v.1.1"),"Please send an e-mail to info@examplesoft.example\n to request for an evalution license file","ODM Viewer v.1.3",JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}else if(lic.isExpired()){
			JOptionPane.showMessageDialog(new MyJFrame("ODM Viewer v.1.1"),"Temporary License Expired","ODM Viewer v.1.3",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}	

		String product = lic.getProduct();
		int version = lic.getVersion();
		int subversion = lic.getSubVersion();
		String customer = lic.getCustomer();
		String expirationdate = lic.getExpireDate();
		String message = product+"\nVersion "+version+"."+subversion;
		message += "\nby ExampleSoft\n";
		message += "Licensed to "+customer;
		// The literal "none" marks a license with no expiry, so no date is shown.
		if(!expirationdate.equals("none")){
			message += " - Expires "+expirationdate;
		}
		JOptionPane.showMessageDialog(new MyJFrame(),message);
	return true;
	}

}//end class Main
