/*
 * Holds the data of one license and validates it from a scrambled stream. Each string in the
 * stream is unscrambled with a key taken from the hash of the previous string, starting from a
 * 32-bit or 64-bit seed. Which seed is nonzero decides the format that coreValidation tries. For
 * the newest format, the license may carry an Internet block. In that case an InternetSet is built
 * to check the license with a server, which may also change its fields, redate or expire it, post
 * a message window and rewrite the license file. Callers construct an instance, call
 * verifyLicenseFile or verifyLicense, then read results through the getters; LicenseVal and
 * PxError report failures.
 */
package com.alvibex.lic;

import java.awt.Color;
import java.awt.Component;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Generic feature control thing.
*/

public final class License
  {

  /** The class that knows how to validate a license and contains 
    * the license data.
    */

  public static final int NONE = 0;
  public static final int FREE_FORM = 1;
  public static final int DELIMITED = 2;
  public static final int OPTION_PAIRED = 3;

  /**
   * Codes set in this class are -1 (no input), -2 (input unreadable), -3 (no product), -4 (no
   * customer), -5 (no seed set, so no format was tried), -6 (bad or corrupt data), -7 (bad
   * Internet block) and -8 (server rejected the license); a nonnegative value is the version and
   * option bits.
   */
  public int LicenseVal;                      // negative = error code

  /**
   * A nonzero value selects the 64-bit format (validateLicense30) in coreValidation and takes
   * priority over SeedKey32.
   */
  private long      SeedKey64              = 0;

  /**
   * Key for the next scrambled string; zero makes getNextString64 restart the chain from
   * SeedKey64.
   */
  private long      CurKey64;
  private long      LicenseID;
  private long      Daays;
  private long      DayInMillis;
  private long      ExpireDateL;
  private long      StartDateL;
  /**
   * Set to 1, 2 or 3 by validateLicense20, 22 or 30 after a full successful parse; 0 means no
   * format passed.
   */
  private int       VersionJLM             = 0;
  /**
   * Category-data type read from the license, compared against NONE, FREE_FORM, DELIMITED and
   * OPTION_PAIRED by the value getters.
   */
  private int       SpecialInd             = 0;
  private String    PxProduct              = null;
  private String    PxCustomer             = null;
  private String    PxSpecial              = null;
  private String    PxError;
  private String    PxServer               = null;
  private String    PxConnMsg              = null;
  private String    FileSpec               = null;
  private int       PxVersion;
  private int       PxSubVersion;

  private int       SeedKey32              = 0;
  private int       CurKey32               = 0;

  // Internet license stuff
  private int       PxConnType;
  /**
   * Eight option flags; the public getters number them from 1, so option n is PxOption[n-1].
   */
  private boolean   PxOption[];
  private boolean   PxWarn;
  private boolean   PxFirstUse;
  private boolean   InetEnabled;
  private boolean   PxUseDateServer;
  private boolean   IsExpired;
  /**
   * When false, coreValidation skips the Internet server check even for a license that asks for
   * one.
   */
  private boolean   InetCheck              = true;
  private InternetSet Internet              = null;

  /**
   * Cached class object, filled on first use by classForName and then reused by both
   * resource-loading constructors.
   */
  static Class licenseClass;


    /**
     * Reads the bundled resource lic.key with the built-in seed; on success with a version 3
     * license, the customer name becomes the seed for later validations, otherwise the seed is
     * cleared so any later verify call fails with -5.
     */
    License()
      {
      PxOption = new boolean[8];  // implied initialization to false
      SeedKey64 = Long.parseLong ("1958123855152542477");
      // Milliseconds in one day, used to turn the day counts of the license into expiry times.
      DayInMillis = Long.parseLong ("86400000");

      // The class loader of this class locates the resource; a missing resource gives a null
      // stream, which verifyLicense turns into failure code -1.
      if (verifyLicense ((licenseClass == null 
          ? (licenseClass = classForName ("com.alvibex.lic.License")) 
          : licenseClass).getClassLoader ().getResourceAsStream ("lic.key")))
        {
        if (VersionJLM == 3)
          {
          // The seed for the customer's own license files is derived from the customer string of
          // the bundled key.
          SeedKey64 = Ranch.lhashValue (PxCustomer);  
          // The left shift then the arithmetic right shift drop bit 63 and fill it with a copy of
          // bit 62.
          SeedKey64 = SeedKey64 << 1;
          SeedKey64 = SeedKey64 >> 1;
          }
        else
          {
          // Without a valid version 3 bundle, a zero seed leaves coreValidation with no format to
          // try, and the text fields read as "unknown".
          SeedKey64 = 0;
          String M = new String ("unknown");
          PxSpecial = M;
          PxProduct = M;
          PxCustomer = M;
          }
        }
      else
        {
        SeedKey64 = 0;
        String M = new String ("unknown");
        PxSpecial = M;
        PxProduct = M;
        PxCustomer = M;
        }
      }


    /**
     * Same as the no-argument constructor except that rf names the class-loader resource to read
     * instead of lic.key.
     */
    License (String rf)
      {
      PxOption = new boolean[8];  // implied initialization to false
      SeedKey64 = Long.parseLong ("1958123855152542477");
      DayInMillis = Long.parseLong ("86400000");

      if (verifyLicense ((licenseClass == null 
        ? (licenseClass = classForName ("com.alvibex.lic.License")) 
        : licenseClass).getClassLoader ().getResourceAsStream (rf)))
          {
          if (VersionJLM == 3)
              {
              SeedKey64 = Ranch.lhashValue (PxCustomer);  
              SeedKey64 = SeedKey64 << 1;
              SeedKey64 = SeedKey64 >> 1;
              }
          else
              {
              SeedKey64 = 0;
              String M = new String ("unknown");
              PxSpecial = M;
              PxProduct = M;
              PxCustomer = M;
              }
          }
        else
          {
          SeedKey64 = 0;
          String M = new String ("unknown");
          PxSpecial = M;
          PxProduct = M;
          PxCustomer = M;
          }
      }


    /**
     * Sets up an instance for the 64-bit format with the given seed and no license loaded; a
     * verify call must follow before the getters mean anything.
     */
    public License (long s)
      {
      SeedKey64 = s;
      SeedKey32 = 0;
      PxSpecial = null;
      PxCustomer = null;
      PxProduct = null;
      PxSubVersion = 0;
      PxVersion = 0;
      LicenseVal = 0;
      PxOption = new boolean[8];
      DayInMillis = Long.parseLong ("86400000");
      return;
      }


    /**
     * Sets up an instance for the 32-bit formats (validateLicense20, falling back to
     * validateLicense22); SeedKey64 is zero, so coreValidation picks the 32-bit path.
     */
    public License (int s)
      {
      SeedKey32 = s;
      SeedKey64 = 0;
      PxSpecial = null;
      PxCustomer = null;
      PxProduct = null;
      PxSubVersion = 0;
      PxVersion = 0;
      LicenseVal = 0;
      PxOption = new boolean[8];  // implied initialization to false
      return;
      }


    /**
     * Opens the named file and validates it; only this entry point records FileSpec, which the
     * 32-bit fallback, first-use start date and license replacement all rely on.
     */
    public boolean verifyLicenseFile (String licFile)
      {
      SecureStreamIn S = null;

      if (licFile == null)
        {
        PxError = new String ("Missing File Specification.");
        LicenseVal = -1;
        return (false);
        }

      try 
          { 
          S = new SecureStreamIn (new FileInputStream (licFile)); 
          } 
      catch (IOException e) 
          { 
          PxError = new String ("Unable to read License File.");
          LicenseVal = -2;
          return (false);
          }

      // Recorded before validation because coreValidation may reopen this file and replaceLicense
      // may rewrite it.
      FileSpec = licFile;
      return (coreValidation (S));
      }


    /**
     * Validates from an already open stream; since no file name is known, replaceLicense reports
     * "NO LICENSE FILE" and getStartDateL uses the java.home directory.
     */
    public boolean verifyLicense (InputStream licStream)
        {
        SecureStreamIn S = null;

        if (licStream == null)
          {
          PxError = new String ("Missing License Specification.");
          LicenseVal = -1;
          return (false);
          }

        S = new SecureStreamIn (licStream);
        if (S == null)
          {
          PxError = new String ("Unable to read License.");
          LicenseVal = -2;
          return (false);
          }

        FileSpec = null;
        return (coreValidation (S));
        }


    public String getProduct()   { return (new String (PxProduct)); }
    public String getCustomer()  { return (new String (PxCustomer)); }
    public int getVersion()      { return (PxVersion); }
    public int getSubVersion()   { return (PxSubVersion); }

    public Date getExpirationDate ( ) { return (new Date (ExpireDateL)); }

    /**
     * A zero expiry means no expiry, shown as "none"; otherwise the time is formatted with the
     * caller's format.
     */
    public String getExpireDate (DateFormat D)
      {
      String S;

      if (ExpireDateL == 0)
        S = new String ("none");
      else
        S = D.format (new Date (ExpireDateL));

      return (S);
      }

    public String getExpireDate() { return getExpireDate (new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss")); }

    /**
     * Options are numbered 1 to 8; n is decremented to index PxOption, and any n above 8 is
     * reported as not set.
     */
    public boolean getOption (int n)
      {
      if (n > 8)
        return (false);
      return (PxOption[--n]);
      }

    public int getCatDataType ( ) { return (SpecialInd); }

    /**
     * Only for OPTION_PAIRED data: a field exists for each option, returned only when that option
     * is on; an unset option gives an empty string, and a wrong type or out-of-range index gives
     * null.
     */
    public String getOptionValue (int idx)
      {
      if (SpecialInd == OPTION_PAIRED && idx >= 1 && idx <= 8)
        {
        if (!PxOption[idx - 1])
          return (new String ());
        return (getDelimitedString (idx));
        }
      else
        return (null);
      }

    /**
     * Returns field idx (from 1) of DELIMITED category data, or null for another data type or an
     * idx below 1.
     */
    public String getDelimitedValue (int idx)
      {
      if (SpecialInd == DELIMITED && idx >= 1)
        return (getDelimitedString (idx));
      else
        return (null);
      }

    public String getFreeValue ( )
      {
      if (SpecialInd != FREE_FORM)
        return (null);
      else
        return (new String (PxSpecial));
      }

    public boolean isExpired()            { return (IsExpired); }
    /**
     * A license counts as temporary whenever it has a nonzero expiry time.
     */
    public boolean isTemporary()          { return (ExpireDateL == 0 ? false : true); }
    public boolean isTempFirstUse()       { return (PxFirstUse); }
    public boolean isInetEnabled()        { return (InetEnabled); }
    public InternetSet getInternet()      { return (Internet); }
    public String getErrorMessage()      { return (PxError); }

    /**
     * Sends M to the license server, but only for a version 3 license that declared a connection
     * type and got an InternetSet from coreValidation.
     */
    public void logServerMessage (String M)
      {
      if (VersionJLM == 3)
        {
        if (PxConnType > 0 && Internet != null)
          {
          Internet.tell (M, LicenseID, SeedKey64);
          }
        }
      }


    long getSeed ( ) { return (SeedKey64); }

    int getLicenseVersion() { return (VersionJLM); }

    String getRawCatData() { return (new String (PxSpecial)); }

    long getLicenseID() { return LicenseID; }

    /**
     * The flag changes only if a fresh license built from the bundled lic.key yields the same seed
     * as this one, so each change reads and validates that resource again.
     */
    void setInetCheck (boolean B) 
      { 
      if (B != InetCheck)
        {
        // allowed only when the bundled license has the same seed
        if (new License().getSeed() == SeedKey64)
          InetCheck = B; 
        }
      }

    /**
     * The first character of PxSpecial is the delimiter and fields follow it. With ",a,b,c", idx 1
     * gives "a"; for idx 2, the loop finds the comma at 2, so prevpos becomes 3 and the result is
     * "b"; idx 4 runs out of delimiters and gives "".
     */
    private String getDelimitedString (int idx)
      {
      int pos = 1, prevpos;
      String Delimit, S;

      // At least a delimiter and one character are needed for any field to exist.
      if (PxSpecial.length() < 2)
        return (new String ());

      Delimit = PxSpecial.substring (0, 1);
      prevpos= 1;
      int cnt = idx;

      while (cnt > 1)
        {
        pos = PxSpecial.indexOf (Delimit, prevpos);
        if (pos < 0)
          break;
        prevpos = pos+1;
        --cnt;
        }

      // pos keeps its start value of 1 when idx is 1, so only a failed search (or an idx below 1)
      // ends here.
      if (pos < 1)
        return (new String());

      // The field runs from just past the chosen delimiter up to the next delimiter, or to the end
      // of the string for the last field.
      S = PxSpecial.substring (prevpos);
      pos = S.indexOf (Delimit);
      if (pos < 0)
        {
        return (S);
        }

      return (S.substring (0, pos));
      }



    /**
     * Swaps in a new license file written by the server, keeping the old file under a temporary
     * name until the write is known to have succeeded; each failure is reported back to the server
     * through tell.
     */
    private void replaceLicense (InternetSet I)
      {
      File org, tmp;
      org = null;
      tmp = null;
      boolean rv;
      DataOutputStream dos = null;

      if (FileSpec == null)
        {
        I.tell ("NO LICENSE FILE", LicenseID, SeedKey64);
        return;
        }

      org = new File (FileSpec);

      try 
          { 
          tmp = File.createTempFile("ELM", ".key"); 
          } 
      catch (IOException e) 
          { 
          I.tell ("CAN'T CREATE TEMP FILE", LicenseID, SeedKey64);
          return;
          }

      // Only a unique name is wanted, so the empty temp file is deleted before the original is
      // renamed onto that name.
      tmp.delete ();  // get rid of the temp file name
      org.renameTo (tmp);

      try 
          { 
          rv = org.createNewFile ();
          dos = new DataOutputStream (new FileOutputStream (org));
          } 
      catch (IOException e) 
          { 
          rv = false; 
          }

      if (rv == false)
          {
          I.tell ("CAN'T CREATE NEW FILE", LicenseID, SeedKey64);
          return;
          }

      // On success the saved original is dropped; on failure it is renamed back to the original
      // path.
      rv = I.replaceLicense (dos, LicenseID, SeedKey64, PxFirstUse, StartDateL);
      if (rv)
        tmp.delete ();
      else
        tmp.renameTo (org);

      try { dos.close(); } catch (IOException e) { System.out.println ("dos.close() error"); }

      return;
      }


    /**
     * Applies the server's answer after a successful Internet validation: the clock may be
     * replaced by server time, the license may be force-expired or have its fields overwritten,
     * the expiry is recomputed from today, and the file may be rewritten.
     */
    private void alterViaInet (InternetSet I)
      {
      if (I.bypassInetSession())
        return;

      // Reports the operating system name and version and the user name to the server as a tagged
      // string.
      I.tell (new String ("<os=" + System.getProperty ("os.name") + 
                          "><ver=" + System.getProperty ("os.version") + 
                          "><user=" + System.getProperty ("user.name") + ">"), LicenseID, SeedKey64);

      long todayL = new Date().getTime();

      if (I.serverRedate())
        todayL = I.getToday();

      // A negative day count puts the expiry before today and so marks the license expired below.
      if (I.forcedExpire())
        Daays = -1;

      // When the server supplies replacement data, every text field, the version numbers, the day
      // count and all eight options are taken from it.
      if (I.serverReplace())
        {
        PxProduct = I.getProduct();
        PxCustomer = I.getCustomer();
        SpecialInd = I.getCatType();
        PxSpecial = I.getCatData();
        PxVersion = I.getVersion();
        PxSubVersion = I.getSubVersion();
        Daays = I.getExpDays();

        for (int i=0; i < 8; i++)
          PxOption[i] = I.getOption(i);
        }

      // Zero days means no expiry. For example, 30 days gives today plus 30 times 86400000 ms,
      // while the forced -1 gives one day before today, which sets IsExpired.
      if (Daays == 0)
        {
        ExpireDateL = 0;
        }
      else
        {
        ExpireDateL = todayL + (DayInMillis * Daays);
        if (todayL > ExpireDateL)
            { 
            IsExpired = true; 
            PxError = new String ("License has expired.");
            }
        }

      // A first-use license is always rewritten, as is any license the server asks to replace.
      if (I.replaceLicense() || PxFirstUse)
          replaceLicense (I);

      return;
      }


    /**
     * Parses S as an int, returning def for an empty or non-numeric string.
     */
    private int intValue (String S, int def)
      {
      int val = def;
      if (!S.equals (""))
          {
          try { val = Integer.parseInt (S); } catch (NumberFormatException e) { val = def; }
          }
      return (val);
      }


    /**
     * Shows a server message: plain text goes to a DistInfo window with each backslash as a line
     * break, while XML-tagged text may open a browser for an "http" value and a text window for a
     * "text" block.
     */
    private void postMessage (String Msg)
        {
        xmlReader X;
        
        String Rs;
        int     X1, Y1;
        int     Vx1, Vx2;
        boolean B;
        int     WW, HH;
        String Http;
        Color  Bk;
        Color  Fr;
        String Title;

        Component MW;

        Bk = new Color (222, 222, 222);
        Fr = Color.red;

        // The "<xml>" marker anywhere in the text selects the structured form.
        if (Msg.indexOf ("<xml>") > -1)
            {
            X = new xmlReader (Msg);

            // Without an http value, the browser block is not read.
            Http = X.getValueOf ("http");     // This results in spawning a browser to show the url page
            Vx1 = Vx2 = 0;

            if (!Http.equals (""))
                {
                if (X.setResourceBlock ("browser"))
                    {
                    Rs = X.getValueOf ("type");

                    B = true;
                    // B stays true unless the native launch throws, so a failed NATIVE launch
                    // falls back to the built-in SimpleBrowser.
                    if (Rs.equals ("NATIVE"))
                        {
                        try 
                            { 
                            Runtime.getRuntime().exec (new String[] { "rundll32", "url.dll,FileProtocolHandler", "http://" + Http }); 
                            } 
                        catch (Exception e) { B = false; }
                        }

                    // Missing or non-numeric geometry values fall back to 150, 50, 500 by 400.
                    if (Rs.equals ("SIMPLE") || B==false)
                        {
                        Rs = X.getValueOf ("x"); X1 = intValue (Rs, 150);
                        Rs = X.getValueOf ("y"); Y1 = intValue (Rs, 50);
                        Rs = X.getValueOf ("w"); WW = intValue (Rs, 500);
                        Rs = X.getValueOf ("h"); HH = intValue (Rs, 400);

                        MW = new SimpleBrowser ("http://" + Http, WW, HH);
                        MW.setLocation (X1, Y1);
                        MW.setVisible (true);
                        }
                    X.voidResourceBlock();
                    }
                }

            // The text window is shown only when the block has non-empty data, with '|' used as a
            // line break.
            if (X.setResourceBlock ("text"))
                {
                Title = X.getValueOf ("data");
                Rs = X.getValueOf ("x"); X1 = intValue (Rs, 150);
                Rs = X.getValueOf ("y"); Y1 = intValue (Rs, 50);

                if (!Title.equals (""))
                    {
                    MW = new DistInfo (Bk, Fr, Internet.getMsgTitle(), Title.replace ('|', '\n'));
                    MW.setLocation (X1, Y1);
                    MW.setVisible (true);
                    }
                }
            }
        else
            {
            MW = new DistInfo (Bk, Fr, Internet.getMsgTitle(), Msg.replace ('\\', '\n'));
            MW.setVisible (true);
            }
        }




    /**
     * Resets the result state, then runs the parser that matches the nonzero seed. A parse error
     * (negative LicenseVal) ends with false, after which a version 3 license with a connection
     * type may still be refused by the Internet server.
     */
    private boolean coreValidation (SecureStreamIn S)
      {
      LicenseVal = -5;
      VersionJLM = 0;
      IsExpired = false;
      InetEnabled = false;
      ExpireDateL = 0;

      // An expired license still returns a nonnegative value here; expiry is reported only through
      // IsExpired and PxError.
      if (SeedKey64 != 0)
          LicenseVal = validateLicense30 (S);
      else
          {
          // With both seeds zero, LicenseVal keeps -5 and validation fails.
          if (SeedKey32 != 0)
            {
            LicenseVal = validateLicense20 (S);

            // fall back to the separate-strings format
            if (LicenseVal < 0)
              {
              // The older format is retried from the start of the file, since the first attempt
              // has consumed part of the stream.
              try 
                  { 
                  S.close();
                  S = new SecureStreamIn (new FileInputStream (FileSpec)); 
                  } 
              catch (IOException e) { return (false); }

              LicenseVal = validateLicense22 (S);
              }
            }
          }

      try { S.close(); } catch (IOException e) { System.out.println ("Close error"); }

      if (LicenseVal < 0)
        {
        return (false);
        }


      // Internet validation needs a version 3 license that declared a connection type, with
      // checking not turned off through setInetCheck.
      if (VersionJLM == 3 && PxConnType > 0 && InetCheck)
        {
        Internet = new InternetSet (PxServer, PxConnType);

        if (PxWarn)
            Internet.setNotify (PxWarn, PxConnMsg);

        Internet.useDateServer (PxUseDateServer);
        boolean B = Internet.validate (LicenseID, SeedKey64);

        // The server message is shown whether or not validation passed.
        if (Internet.postMessage())
            postMessage (Internet.getMsgText());

        if (!B)
          {
          PxError = new String ("License did not pass Internet Server validation");
          LicenseVal = -8;
          return (false);
          }

        // Server changes are applied only after the server has accepted the license.
        alterViaInet (Internet);
        }
      else
        Internet = null;

      return (true);
      }



    /**
     * Unscrambles the next string with the current key, then chains the key to that string's hash,
     * so strings must be read in file order from a fresh chain.
     */
    private String getNextString32 (SecureStreamIn S)
      {
      String Z = null;

      // Zero marks the start of a chain, which begins from the seed.
      if (CurKey32 == 0)
          CurKey32 = SeedKey32;

      Z = S.readScrambledText (CurKey32);

      CurKey32 = Ranch.hashValue (Z);
      return (Z);
      }


    private String getNextString64 (SecureStreamIn S)
      {
      String Z = null;

      if (CurKey64 == 0)
          CurKey64 = SeedKey64;

      Z = S.readScrambledText (CurKey64);

      CurKey64 = Ranch.lhashValue (Z);
      return (Z);
      }



    /**
     * Oldest format: product, customer, an int flag for an optional expiry date, a check int, a
     * check string holding the hex seed, then end of stream. Each key is a hash of an earlier
     * string rather than a running chain.
     */
    private int validateLicense20 (SecureStreamIn S)
      {
      String x, Ck;
      int Item1crc, Item2crc, n, Item3crc;

      PxCustomer   = null;
      PxProduct    = null;

      n = Item1crc = Item2crc = 0;
      // The product is unscrambled directly with the seed; its hash then keys both the customer
      // string and the optional date.
      x = S.readScrambledText (SeedKey32);

      if (x.length() < 1)
          {
          PxError = new String ("Missing Product.");
          return (-3);
          }

      Item1crc = Ranch.hashValue (x);
      PxProduct = new String (x);

      x = S.readScrambledText (Item1crc);
      if (x.length() < 1)
          {
          PxError = new String ("Missing Customer.");
          return (-4);
          }

      Item2crc = Ranch.hashValue (x);
      PxCustomer = new String (x);
      
      try { n = S.readInt(); } catch (IOException e) { PxError = new String ("Invalid License."); return (-6); }

      // A nonzero int means a date string follows; an unparsable date makes the expiry equal to
      // the current time.
      if (n != 0)
          {
          String DateItem;
          DateFormat expireDate;
          Date thisDate;
          Object timeMarker = null;

          DateItem = S.readScrambledText (Item1crc);
          expireDate = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
          try{ thisDate = expireDate.parse (DateItem); }
            catch (ParseException e) 
              {
              thisDate = new Date();
              try {Thread.sleep (1000);} catch (InterruptedException ie){ }
              };
          
          ExpireDateL = thisDate.getTime();
          }

      try { Item3crc = S.readInt(); } catch (IOException e) { Item3crc = 0;};

      // Unmasked with the customer hash; the result must share the top 16 bits of the product hash
      // with bit 31 cleared. With Item1crc 0x12345678, hiBits is 0x12340000 and the value must lie
      // in 0x12340001 to 0x1234FFFF.
      Item3crc ^= Item2crc;

      int hiBits = Item1crc & 0x7fff0000;
      if (!(Item3crc > hiBits && Item3crc <= (hiBits | 0xffff)))
          { PxError = new String ("Invalid License."); return (-6); }


      // Only the low 16 bits remain, holding version, subversion and option bits, and they also
      // help form the key for the check string.
      Item3crc &= 0xffff;
      Ck = S.readScrambledText (Item2crc + (n + Item3crc));

      if (Ck.length() < 1)
          {
          PxError = new String ("Error #6b: Invalid License.");
          return (-6);
          }

      // The check string must be the seed in uppercase hex.
      x = Integer.toHexString (SeedKey32).toUpperCase();

      if (!Ck.equals (x))
          {
          PxError = new String ("Corrupt License.");
          return (-6);
          }

      // the license must end here
      n = 1;
      // Any read that succeeds means extra data follows, so only EOF is accepted.
      try { S.readInt(); } catch (EOFException e) { n = 0; } catch (IOException e) { n = 1; }

      if (n != 0)
          {
          PxError = new String ("Corrupt License.");
          return (-6);
          }

      VersionJLM = 1;

      // The 16 bits split into version (bits 12 to 15), subversion (bits 8 to 11) and options
      // (bits 0 to 7); 0x2305 gives version 2, subversion 3, and options 1 and 3.
      PxVersion    = (int) Item3crc >> 12;
      PxSubVersion = (int)(Item3crc & 0x0f00) >> 8;

      // handle options
      n = Item3crc & 0xff;
      int n2 = (int) 0x1;

      for (int i=0; i < 8; ++i)
          {
          if ((n & n2) == n2)
              PxOption[i] = true;
          else
              PxOption[i] = false;

          n2 *= 2;
          }

      return (Item3crc);
      }




    /**
     * Second 32-bit format: product and customer chained from SeedKey32, a packed int with data
     * type and day flag, optional category data and date, a masked check int, a check string keyed
     * by that int, then end of stream.
     */
    private int validateLicense22 (SecureStreamIn S)
      {
      String x, Ck;
      int n, x1, x2, Item3crc;
      boolean Err = false;
      Item3crc = 0;
      n = x1 = x2 = 0;

      PxCustomer   = null;
      PxProduct    = null;

      // CurKey32 is not reset here, so the chain starts from the seed only when it is still zero.
      PxProduct = getNextString32 (S);
      if (PxProduct.length() < 1)
          {
          PxError = new String ("Missing Product.");
          return (-3);
          }

      PxCustomer = getNextString32 (S);
      if (PxCustomer.length() < 1)
          {
          PxError = new String ("Missing Customer.");
          return (-4);
          }

      try { Item3crc = S.readInt(); } 
      catch (EOFException e) { Err = true; } 
      catch (IOException e) { Err = true; };

      if (Err)
          {
          PxError = new String ("Invalid License.");
          return (-6);
          }

      // The low 16 bits are sign-extended into x1, which flags a date and also enters the check
      // below; the high 16 bits give the category-data type.
      x1 = (Item3crc << 16) >> 16;
      SpecialInd = (Item3crc >> 16) & 0xffff;

      if (SpecialInd != 0)
          {
          PxSpecial = getNextString32 (S);
          }

      if (x1 != 0)
          {
          String DateItem;
          DateFormat expireDate;
          Date thisDate, todayDate;

          Object timeMarker = null;

          // The date is keyed with the current chain key but does not advance the chain.
          DateItem = S.readScrambledText (CurKey32);
          expireDate = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");

          try{ thisDate = expireDate.parse (DateItem); }
            catch (ParseException e) 
              {
              thisDate = new Date();
              try {Thread.sleep (1000);} catch (InterruptedException ie){ }
              };

          todayDate = new Date();
          ExpireDateL = thisDate.getTime();

          if (todayDate.getTime() > ExpireDateL)
            { 
            IsExpired = true; 
            PxError = new String ("License has expired.");
            }
          }

      try { n = S.readInt(); } 
      catch (EOFException e) { Err = true; System.out.println ("1a"); } 
      catch (IOException e) { Err = true; System.out.println ("1b " + e.getMessage()); };

      if (Err)
          {
          PxError = new String ("Invalid License.");
          return (-6);
          }

      // Unmasked with the chain key, the high half must equal the low half plus x1; with verBits
      // 0x1203 and x1 30, the high half must be 0x1221.
      Item3crc = n ^ CurKey32;
      x2 = (Item3crc >> 16) & 0xffff;
      int verBits = Item3crc & 0xffff;

      if (x2 != (verBits + x1))
        {
        PxError = new String ("Invalid License.");
        return (-6);
        }

      // The check string is keyed with the masked int n as read, not with the unmasked value.
      Ck = S.readScrambledText (n);
      if (Ck.length() < 1)
          {
          PxError = new String ("Invalid License.");
          return (-6);
          }

      x = Integer.toHexString (SeedKey32).toUpperCase();
      if (!Ck.equals (x))
          {
          PxError = new String ("Corrupt License.");
          return (-6);
          }

      // the license must end here
      n = 1;
      try { S.readInt(); } catch (EOFException e) { n = 0; } catch (IOException e) { n = 1; }

      if (n != 0)
          {
          PxError = new String ("Corrupt License.");
          return (-6);
          }

      VersionJLM = 2;

      PxVersion = (int) verBits >> 12;
      PxSubVersion = (int)(verBits & 0x0f00) >> 8;

      n = verBits & 0xff;
      int n2 = (int) 0x1;

      for (int i=0; i < 8; ++i)
          {
          if ((n & n2) == n2)
              PxOption[i] = true;
          else
              PxOption[i] = false;

          n2 *= 2;
          }

      return (verBits);
      }


    /**
     * Returns the saved first-use start time for this license ID, creating it from the current
     * time when no record exists; on any I/O error the ID itself is returned.
     */
    private long getStartDateL (long ID)
      {
      String S, test;
      DataInputStream inFile;
      DataOutputStream outFile;
      File inF;
      
      S = null;
      inF = null;
      inFile = null;
      outFile = null;

      long rv;
      rv = ID;

      // The record sits next to the license file, or in the java.home directory when the license
      // came from a stream.
      if (FileSpec == null)
          S = System.getProperties().getProperty ("java.home");
      else
          S = new File (FileSpec).getParent();

      if (S == null)
          S = new String();

      if (!S.endsWith (System.getProperties().getProperty ("file.separator")))
          S = new String (S + System.getProperties().getProperty ("file.separator"));

      // The file name is the lowercase hex of the low 32 bits of the ID; for example, ID 0x1A2B
      // gives "1a2b.gif".
      test = Integer.toHexString ((int) ID) + ".gif";
      test = new String (test);

      test = new String (S + test);


      inF = new File (test);
      if (inF.exists())
          {
          try
              {
              inFile = new DataInputStream (new FileInputStream (inF));
              rv = inFile.readLong();
              inFile.close();
              }
          catch (IOException e)
              {
              rv = ID;
              }
          }
      else
          {
          // The first run stamps the current time, so later runs measure expiry from this moment.
          rv = new Date().getTime();

          try
              {
              outFile = new DataOutputStream (new FileOutputStream (inF));
              outFile.writeLong (rv);
              outFile.close();
              }
          catch (IOException e)
              {
              rv = ID;
              }
          }

      return (rv);
      }




    /**
     * 64-bit format: customer, hex license ID, product, three shorts, optional category data, an
     * optional hex start date, a check string keyed by the chain mixed with the shorts, then
     * either end of stream or an Internet block.
     */
    private int validateLicense30 (SecureStreamIn S)
      {
      String x, Ck, c;
      int n, keyCk;
      int x1, Item3crc;
      short x2, x3, x4;

      boolean Err = false;
      boolean Eof = false;
      Item3crc = 0;
      x4 = x3 = x2 = 0;
      n = x1 = 0;

      PxCustomer   = null;
      PxProduct    = null;
      PxFirstUse   = false;

      // All strings come from one key chain, so their order here must match the order they were
      // written.
      PxCustomer = getNextString64 (S);
      if (PxCustomer.length() < 1)
          {
          PxError = new String ("Missing Customer.");
          return (-4);
          }

      x = getNextString64 (S);
      if (x.length() < 1)
          {
          PxError = new String ("Invalid License.");
          return (-6);
          }
      else
          {
          try{ LicenseID = Long.parseLong (x, 16); }
          catch (NumberFormatException e)
              { PxError = new String ("Invalid License."); return (-6); }
          }

      PxProduct = getNextString64 (S);
      if (PxProduct.length() < 1)
          {
          PxError = new String ("Missing Product.");
          return (-3);
          }

      try 
          { x2 = S.readShort(); x3 = S.readShort(); x4 = S.readShort(); }
      catch (EOFException e) { Err = true; } 
      catch (IOException e) { Err = true; };

      if (Err)
          {
          PxError = new String ("Invalid License.");
          return (-6);
          }

      PxFirstUse = false;
      // The high byte of the first short flags first use; its low byte is the category-data type.
      if ((x2 >> 8) > 0)
        {
        PxFirstUse = true;
        }
      SpecialInd = x2 & 0xff;

      if (SpecialInd != 0)
          {
          PxSpecial = getNextString64 (S);
          }


      // The second short is the licensed number of days; zero means no expiry and no start-date
      // string.
      Daays = (long) x3;

      if (x3 != 0)
          {
          String ZZ;

          ZZ = getNextString64 (S);
          if (ZZ.length() < 1)
              {
              PxError = new String ("Invalid License.");
              return (-6);
              }
          else
              {
              try{ StartDateL = Long.parseLong (ZZ, 16); }
              catch (NumberFormatException e)
                  { PxError = new String ("Invalid License."); return (-6); }
              }

          // hack for first use
          if (PxFirstUse)
              StartDateL = getStartDateL (LicenseID);

          // For example, 30 days from the start time gives an expiry 2592000000 ms later.
          ExpireDateL = StartDateL + (DayInMillis * Daays);

          if ((new Date().getTime() > ExpireDateL))
            { 
            IsExpired = true; 
            PxError = new String ("License has expired.");
            }
          }

      // The sum of the three shorts, shifted into the upper half of an int and sign-extended, is
      // XORed into the key, so changing any short breaks the check string.
      keyCk  = x2 + x3 + x4;
      keyCk  = keyCk << 16;

      CurKey64 ^= (long) keyCk;

      Ck = S.readScrambledText (CurKey64);
      if (Ck.length() < 1)
          {
          PxError = new String ("Invalid License.3");
          return (-6);
          }

      // The check string must equal the 64-bit seed in uppercase hex.
      x = Long.toHexString (SeedKey64).toUpperCase();
      if (!Ck.equals (x))
          {
          PxError = new String ("Corrupt License.1");
          return (-6);
          }

      Err = false;
      int myFlag = -1;
      // Low 32 bits of the key after the check string, which an Internet block must begin with.
      int checkKey = (int) CurKey64;
      
      try 
          {
          myFlag = S.readInt(); 
          }
      catch (EOFException e) 
          { 
          Eof = true; 
          }
      catch (IOException e) 
          { 
          Err = true; 
          };

      // Reaching the end here means a plain license without an Internet block.
      if (Eof)
          {
          try{ S.close(); } catch (IOException e) { Err=true; }
          }

      if (Err)
          {
          PxError = new String ("Corrupt License.2");
          return (-6);
          }


      VersionJLM = 3;
      PxVersion = (int) x4 >> 12;
      PxSubVersion = (int)(x4 & 0x0f00) >> 8;

      n = x4 & 0xff;
      int n2 = (int) 0x1;

      for (int i=0; i < 8; ++i)
          {
          if ((n & n2) == n2)
              PxOption[i] = true;
          else
              PxOption[i] = false;

          n2 *= 2;
          }


      // read internet entitlement options
      PxConnType = 0;
      // PxConnType stays 0 for a plain license, so coreValidation skips the server.
      if (Eof)           // no more internet options
        return (x4);

      if (myFlag != checkKey)
        {
        try{ S.close(); } catch (IOException e) { Err=true; }
        PxError = new String ("Corrupt License.");
        return (-7);
        }

      // The Internet block starts a new key chain from the seed.
      CurKey64 = SeedKey64;
      x = getNextString64 (S);


      x1 = 0;
      // The first character gives the connection type 1 to 3, the next two are y/n flags for the
      // warning and date-server options, and the rest is the server.
      c = x.substring (0, 1);
      if(c.equals("1"))
          x1 = 1;
      if(c.equals("2"))
          x1 = 2;
      if(c.equals("3"))
          x1 = 3;
      PxConnType = x1;

      if (PxConnType == 0)
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      PxWarn = false;
      c = x.substring (1, 2);
      if(c.equals("y"))
          PxWarn = true;
      if(!c.equals("y") && !c.equals("n"))
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      PxUseDateServer = false;
      c = x.substring (2, 3);
      if (c.equals("y"))
          PxUseDateServer = true;
      if (!c.equals("y") && !c.equals("n"))
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      PxServer = x.substring (3);

      // A connection message string is present only when the warning flag is y.
      if (PxWarn)
          PxConnMsg = getNextString64 (S);

      // The block is closed by another hex-seed check string and must be followed by end of
      // stream.
      Ck = S.readScrambledText (CurKey64);
      if (Ck.length() < 1)
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      x = Long.toHexString (SeedKey64).toUpperCase();
      if (!Ck.equals (x))
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      Err = false;
      try{ S.readInt(); } catch (EOFException e) { Eof = true; } catch (IOException e) { Err=true; }
     
      if (Eof)
          {
          try{ S.close(); } catch (IOException e) { Err=true; }
          }

      if (Err)
          {
          PxError = new String ("Corrupt Internet License.");
          return (-7);
          }

      InetEnabled = true;
      return (x4);
    }


    /*	
  		 * wrapper for lack of class literals
  		 */
  		static Class classForName (String a)
  	{
  	// Turns the checked exception of Class.forName into a NoClassDefFoundError, so callers need no
  	// try block.
  	try
  		{
  		return Class.forName (a);
  		}
  	catch (ClassNotFoundException e)
  		{
  		throw new NoClassDefFoundError (e.getMessage());
  		}
  	}

  }  // end class
