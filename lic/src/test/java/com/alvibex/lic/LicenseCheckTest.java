/*
 * Runs LicenseCheck's main in a child JVM, because it ends with System.exit, and checks the
 * combined console output for each kind of argument error. run takes the java binary from the
 * running JVM's java.home and uses target/classes as the classpath relative to the working
 * directory, so the classes must be compiled first and the tests run from the module directory.
 * Each call starts a new process and returns everything it printed.
 */
package com.alvibex.lic;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** LicenseCheck as a user runs it: a separate java process, since it ends with System.exit. */
public class LicenseCheckTest {

    private String run(String... args) throws Exception {
        // Four fixed elements come before the arguments: the java binary, -cp, the classpath and
        // the main class.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = "target/classes";
        command[3] = "com.alvibex.lic.LicenseCheck";
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is merged into standard output, so a message printed to either stream is
        // seen by the checks.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // parent waits for it to exit.
        in.transferTo(out);
        p.waitFor();
        return out.toString("UTF-8");
    }

    @Test
    public void noArgumentsPrintsUsage() throws Exception {
        assertTrue(run().contains("Arguments to LicenseCheck are:"));
    }

    @Test
    public void noSeedAndNoMasterLicence() throws Exception {
        assertTrue(run("license.dat").contains("Invalid master key."));
        // Adding "nonet" without a seed still leaves no master key.
        assertTrue(run("license.dat", "nonet").contains("Invalid master key."));
    }

    @Test
    public void seedKeyMustBeNumeric() throws Exception {
        assertTrue(run("license.dat", "abc").contains("Seed Key format error."));
    }

    @Test
    public void missingOrInvalidFileWithSeedGivesTheReason() throws Exception {
        // The file does not exist, so the reason reported is that it cannot be read.
        String out = run("no-such-license.dat", "nonet", "42");
        assertTrue(out.contains("Invalid license file:"));
        assertTrue(out.contains("Unable to read License File."));

        File file = File.createTempFile("notalicence", ".dat");
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write("garbage\r\n".getBytes("UTF-8"));
        fos.close();
        out = run(file.getPath(), "42");
        assertTrue(out.contains("Invalid license file:"));
        assertTrue(out.contains("License."));
    }
}
