/*
 * Checks that License.verifyLicenseFile refuses three inputs: no license.dat in the working
 * directory, a null path, and a file of plain text. The plain-text file is checked through both
 * constructors. After each refusal, getErrorMessage holds a reason; for the text file, the public
 * LicenseVal field is also left negative.
 */
package com.alvibex.lic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;

public class LicenseTest {

    /** The viewer's gate, as Main calls it: no license.dat, no start. */
    @Test
    public void viewerGateRefusesWithoutLicenseFile() {
        // The test relies on there being no license.dat in the working directory.
        License lic = new License(0L);
        assertFalse(lic.verifyLicenseFile("license.dat"));
        assertEquals("Unable to read License File.", lic.getErrorMessage());
    }

    @Test
    public void missingFileSpecificationIsRefused() {
        License lic = new License(1L);
        assertFalse(lic.verifyLicenseFile(null));
        assertEquals("Missing File Specification.", lic.getErrorMessage());
    }

    /** A file that is not a licence fails on the 64-bit path and on the 32-bit one (20, then 22). */
    @Test
    public void fileThatIsNotALicenceIsRefusedWithAReason() throws IOException {
        File file = File.createTempFile("notalicence", ".dat");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("this is no licence\r\nat all\r\n".getBytes("UTF-8"));
        out.close();

        License lic64 = new License(123456789L);
        assertFalse(lic64.verifyLicenseFile(file.getPath()));
        assertNotNull(lic64.getErrorMessage());
        // A negative LicenseVal marks the file as not valid; the field is read directly.
        assertFalse(lic64.LicenseVal >= 0);

        License lic32 = new License(12345);
        assertFalse(lic32.verifyLicenseFile(file.getPath()));
        assertNotNull(lic32.getErrorMessage());
        assertFalse(lic32.LicenseVal >= 0);
    }
}
