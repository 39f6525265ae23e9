/*
 * Command-line checker that validates one license file and prints what it holds. main reads up to
 * three arguments and takes the seed key either from the command line or from the master License.
 * It then builds a License with that key, sets whether internet verification is allowed and calls
 * verifyLicenseFile before reading any field. On success it prints dates, product, customer,
 * categorized data, version and options, and for internet-enabled licenses an InternetSet that is
 * either taken from the License or loaded from a local .dat file. The extra internet settings
 * print only on the master-license path, and every path ends the JVM through System.exit(0).
 */
package com.alvibex.lic;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

//*************************************************************************
//  public class LicenseCheck
//*************************************************************************

  public class LicenseCheck
  {
//*************************************************************************
//  public static void main(String argv[])
//     argv[0]: license file name
//     argv[1]: encryption key or "nonet" to prevent internet check
//     argv[2]: "nonet" if same argument not used in [1]
//*************************************************************************

    public static void main(String argv[])
    {
       String     keyword;
       String     licfilespec;
       License    jll;
       // buff stays null when argv is empty, so the test below treats a missing first argument the
       // same as an empty one.
       String     buff = null;
       // mlic becomes 1 only when the key comes from the master license, and later decides whether
       // the extra internet settings are printed.
       long       mlic = 0;
       long       lKey = 0;
       // Internet verification is on by default; a NONET second or third argument turns it off.
       boolean    bInetCheckOK = true;

       boolean    bProvided;
       int        i;

       try

//*   make sure license file argument has been supplied.

         { buff = argv[0]; }
       catch (ArrayIndexOutOfBoundsException mle)
         { }
       // A missing or empty license file argument prints the usage text and exits with status 0.
       if (buff == null || buff.length() == 0)
         { System.out.println("\nArguments to LicenseCheck are:\n");
           System.out.println("\t[License File]*  [Seed Key]  [NoNet]");
           System.out.println("\nNotes:");
           System.out.println("*  Required, first argument.");
           System.out.println("1) If Seed Key is not supplied, it will extracted from your");
           System.out.println("   master license.");
           System.out.println("2) If NoNet is specified, internet verification will be bypassed.");
           System.out.println("   Otherwise, all internet verification and/or license replacement");
           System.out.println("   will be done on internet enabled licenses.\n");
           System.exit(0); }

//*   Did user say not to use an internet connection?

       bProvided = true;
       try
         { buff = argv[1]; }
       catch (ArrayIndexOutOfBoundsException mle)
         { bProvided = false; }
       // bProvided is cleared only when the index is out of range, which tells an absent argument
       // apart from a present one; NONET matches in any letter case, such as "nonet" or "NoNet".
       if (bProvided)
         if (buff.equalsIgnoreCase("NONET"))
           bInetCheckOK = false;

//*   Is NONET specified as the second or third argument?

       bProvided = true;
       try
         { buff = argv[2]; }
       catch (ArrayIndexOutOfBoundsException mle)
         { bProvided = false; }
       if (bProvided)
         if (buff.equalsIgnoreCase("NONET"))
           bInetCheckOK = false;

//*   If NONET is the second argument, the encryption key (if any) is the third.

       bProvided = true;
       // Re-reads argv[1] because the NONET test above may have left buff holding argv[2]; when
       // argv[1] is NONET, the key, if any, comes from argv[2]. For "lic.dat NONET", bProvided
       // ends false and the seed comes from the master license; for "lic.dat 12345 nonet", buff
       // stays "12345".
       try
         { buff = argv[1]; }
       catch (ArrayIndexOutOfBoundsException mle)
         { bProvided = false; }
       if (bProvided)
         { if (buff.equalsIgnoreCase("NONET"))
             { bProvided = true;
               try
                 { buff = argv[2]; }
               catch (ArrayIndexOutOfBoundsException mle)
                 { bProvided = false; } } }

//*   If the encryption key isn't supplied, get it from the master license.

       if (!bProvided)
         { jll = new License();
           // A seed of 0 is treated as an invalid master key and ends the run.
           lKey = jll.getSeed();
           if (lKey == 0)
             { System.out.println("Invalid master key.");
               System.exit(0); }
           // keyword is used only in the trace line below; for a master key it shows the seed
           // number itself.
           keyword = String.valueOf(lKey);
           mlic = 1; }

       else

//*   Here if the encryption key has been provided. Make sure it's numeric.

         { lKey = 0;
           // A non-numeric key such as "abc" ends the run; a negative number is accepted as
           // parsed.
           try
            { lKey = Long.parseLong(buff); }
           catch (NumberFormatException mle)
             { System.out.println("Seed Key format error.");
               System.exit(0); }
           keyword = new String("specified");
           // A supplied key sets internet verification on, replacing any NONET choice made above.
           bInetCheckOK = true; }

//*   Prepare to check the specified license file.

       licfilespec = argv[0];

//*   Trace entry parameters.

       String tempstr = "";
       System.out.println("\nChecking file: " + licfilespec +
                          "  key is " + keyword);
       if (bInetCheckOK)
         System.out.println("\nInternet verification will be used.\n");
       else
         System.out.println("\nInternet verification will NOT be used.\n");

//*   Instantiate a license, then verify the specified license file.

       jll = new License(lKey);
       // The internet choice is set before verifyLicenseFile runs; every field printed below is
       // read only after that call returns true, and on false only getErrorMessage is shown.
       jll.setInetCheck(bInetCheckOK);
       if (jll.verifyLicenseFile(licfilespec))
         {
//         display data values...

           if (jll.isExpired())
             tempstr = "\nValid, expired license:";
           else
             tempstr = "\nValid, active license:";
           System.out.println(tempstr);
           tempstr = "\tJLM Version: " +
                     String.valueOf(jll.getLicenseVersion());
           System.out.print(tempstr);
           // isInetEnabled decides both this version label and whether the internet section is
           // printed further down.
           if (jll.isInetEnabled())
             System.out.println(" Internet enabled");
           else
             System.out.println(" Standard version");

           // The license ID is used as milliseconds since the epoch, so it doubles as the creation
           // time; the same format object is reused for the expiry date.
           Date licDate = new Date(jll.getLicenseID());
           DateFormat sdfmt =
             new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
           String creDate = sdfmt.format(licDate);
           System.out.println("\tCreation Date  : " + creDate);

           // Only temporary licenses print an expiry date and the first-use countdown flag.
           if (jll.isTemporary())
             { System.out.println("\tExpiration Date: " + jll.getExpireDate(sdfmt));
               System.out.println("\tStart countdown on 1st use: " + jll.isTempFirstUse()); }
           else
             { System.out.println("\tPermanent: does not expire"); }
           System.out.println("\n\tProduct: " + jll.getProduct());
           System.out.println("\tCustomer: " + jll.getCustomer());

           // Categorized data types 0 to 3 choose the label; any other value prints no line at
           // all.
           i = jll.getCatDataType();
           if (i == 0)
             System.out.println("\tCategorized data: none");
           if (i == 1)
             System.out.println("\tFree form data: " + jll.getRawCatData());
           if (i == 2)
             System.out.println("\tDelimited data: " + jll.getRawCatData());
           if (i == 3)
             System.out.println("\tOption paired data: " + jll.getRawCatData());

           System.out.println("\tVersion: " + jll.getVersion() + "." + jll.getSubVersion());
           System.out.print("\tOptions: ");
           // Prints options 1 through 8 on one line, such as "1=... 2=...", with no newline after
           // the last one.
           for (i=1; i<9; i++)
             System.out.print(i + "=" + jll.getOption(i) + " ");

//         Display internet data...

           if (jll.isInetEnabled())
             {
               System.out.println("\n\n" + "\tInternet Options: ");
               InternetSet inetSet;
               String hlicID = null;

               // When internet checking is allowed, the settings come from the License; otherwise
               // they are loaded from a file named by the license ID in hex under "Inet", so ID
               // 255 gives "ff.dat".
               if (bInetCheckOK)
                 { inetSet = jll.getInternet(); }
               else
                 { inetSet = new InternetSet();
                   hlicID = Long.toHexString(jll.getLicenseID());
                   String SSFSpec = JavaRTE.getRootedFilespec("Inet",hlicID +
                    ".dat");
                   // A null path, a missing file and a failed load all end the run with the same
                   // message.
                   if (SSFSpec == null)
                     { System.out.println("\t* " + hlicID +
                                          ".dat" + " file not available.");
                       System.exit(0); }
                   File sSFile = new File(SSFSpec);
                   if (!(sSFile.exists() && inetSet.loadSSData(sSFile)))
                     { System.out.println("\t* " + hlicID +
                                          ".dat" + " file not available.");
                       System.exit(0); } }
               System.out.println("\tSocket: " + inetSet.getSocket());

               // Connection types 0 to 3 map to the four styles; any other value leaves the label
               // line unfinished.
               i = inetSet.getConnType();
               System.out.print("\tConnection style: ");
               if (i == 0)
                 System.out.println("Never");
               if (i == 1)
                 System.out.println("First Use Only");
               if (i == 2)
                 System.out.println("Always Required");
               if (i == 3)
                 System.out.println("When Available");

               if (inetSet.netNotify())
                 System.out.println("\tWarn when IP not available");
               else
                 System.out.println("\tNo warning on IP failure");
                                              //*** secure data available w/master license only
               if (mlic == 1)
                 { if (inetSet.serverRedate())
                     System.out.println("\tUse date server when available");
                   else
                     System.out.println("\tNo date server");
                   if (inetSet.connExpire())
                     { i = inetSet.getConnLimit();
                       System.out.println("\tExpire after " + String.valueOf(i) +
                                          " connections"); }
                   else
                     System.out.println("\tNo connection limit");
                   if (inetSet.remind())
                     { i = inetSet.getRemindCnt();
                       System.out.println("\tRemind after " + String.valueOf(i) +
                                          " connections"); }
                   else
                     System.out.println("\tNo connection reminders");
                   if (inetSet.express())
                     { tempstr = inetSet.getExpressMsg();
                       // The express message shows at most its first 25 characters, followed by
                       // "..." even when it is shorter.
                       System.out.println("\tUse Express message: " +
                          tempstr.substring(0,Math.min(25,tempstr.length())) + "..."); }
                   else
                     System.out.println("\tNo Express message defined");
                   if (inetSet.serverReplace())
                     System.out.println("\tSubstitute license on next session");
                   else
                     System.out.println("\tNo substitute license"); }
             }
         }
       else
         { System.out.println("Invalid license file:");
           // Failure prints only the License's error message; the exit status is 0 either way.
           System.out.println("\t" + jll.getErrorMessage()); }
       System.out.println(" ");
       System.exit(0);
    }  // end main()

  }    // end class LicenseCheck
