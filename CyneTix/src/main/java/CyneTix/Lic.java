package CyneTix;

import java.util.Calendar;

/**
 * For a trial license, this class sets the limit on the final data 
 * on which the license is valid and sets the text acknowledging the licensee.
 *
 */
public class Lic {
	
	private String licenseText = "ExampleSoft CDISC ODM Viewer v.1.3\n" +
	 "Trial license to Jane Sample,\n "+
	 "Sample Research Institute, Sampletown\n\n" +
	 "Expires March, 20, 2006\n" +
	 "Use of this software after the expiration date is illegal";
	
	
	/**
	 * 
	 * @return the text acknowledging the licensee
	 */
	public String getLicenseText() {
		return licenseText;
	}
	
	
	
	/**
	 * 
	 * @return always null; the final date is computed but not returned
	 */
	public Calendar getFinalDate(){
		Calendar finaldate = Calendar.getInstance();
		// Calendar months are zero-based constants. Hour, minute and second keep the current time
		// of day.
		finaldate.set(2006,Calendar.MARCH,20);
		return null;
	}
	
}//end class Lic
