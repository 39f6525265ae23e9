/*
 * Holds a license's internet-validation settings and the substitute license data a server may
 * supply, and runs the client side of short socket sessions with that server. Settings come from a
 * template, from the address-and-mode constructors or from the set methods. They are saved with
 * writeSSData and restored with loadSSData, which must read the same fields in the same order and
 * under the same flag conditions. The methods validate, replaceLicense and tell each call
 * establishConnection first, which opens the socket and stores the two stream wrappers in shared
 * fields, and then exchange integer-tagged records and close those streams.
 */
package com.alvibex.lic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class InternetSet {

   static final boolean DEBUG = false;
   /**
    * Set by establishConnection and shared by every session method; they keep pointing at the last
    * session's streams after those are closed.
    */
   private SecureStreamOut InetStreamOut = null;
   private SecureStreamIn InetStreamIn = null;

   /**
    * The text holds a literal backslash before each new sentence. The <limit> and <cnt> markers in
    * REMIND_MSG are not filled in anywhere in this class.
    */
   static final String NOTIFY_MSG = new String("This product needs to establish an internet connection to validate your license.\\Please establish a standard connection and try again.");
   static final String REMIND_MSG = new String("This product is using a deteriorating license.\\Be aware that this license will automatically expire after <limit> certified uses. \\You currently have <cnt> uses."); 

   /**
    * Connection modes. Within this class only WHENEVER changes behaviour: a failed connection in
    * validate then sets ByPass and returns true.
    */
   public static final int NEVER = 0;
   public static final int FIRST = 1;
   public static final int ALWAYS = 2;
   public static final int WHENEVER = 3;
   /**
    * Milliseconds, applied with setSoTimeout after the socket connects, so it bounds each blocking
    * read but not the connect itself.
    */
   public static final int IRTIMEOUT = 10000; // socket read timeout

   /**
    * Kept as "host:port"; establishConnection splits it at the first colon, so it must contain one
    * before any session starts.
    */
   private String SocketStr;
   private String NotifyMsg;
   private String RemindMsg;
   private String ReProduct;
   private String ReCust;
   private String ReCatData;
   private String PostMsg;
   private String PostTitle;
   private String ExpressMsg;

   private int ConnType; // Never, First, Always, Whenever
   private int ReConnType; // substitute Never, First, Always, Whenever
   private int ConnLimit; // number of times internet used before forcing
   private int RemindCnt; // limit in remind message
   private int ReDays;
   private int ReCat;
   private int ReVer;
   private int ReSubVer;

   private boolean Notify; // true to post NotifyMsg when the connection fails
   private boolean DateServer; // true to use internet server date over local path
   private boolean ExpConn; // true to expire after <n> connections
   private boolean Post;
   private boolean Remind;
   private boolean Replace; // true to replace with the substitute license data
   private boolean ReplaceLicense; // true if the server requested a license replacement
   private boolean ReTemp;
   /**
    * Eight substitute option flags, indexed 0 to 7, allocated fresh by init.
    */
   private boolean[] ReOption;
   private boolean ByPass; // true if connection could not be made but
                           // ConnType is "whenever"
   private boolean ExpireLicenseNow; // tell client to expire immediately
   private boolean ReStart1;
   private boolean Express;
   private boolean LoadedFromFile;

   /**
    * Milliseconds since the epoch from the local clock at init, replaced only by a tag 0 record
    * during validate.
    */
   private long TodaysDateL; // current date, taken from the server when supplied
   private File SourceFile;

   /**
    * Leaves the socket string empty, so resetSocket must be called before any session method.
    */
   InternetSet() {

      SourceFile = null;
      SocketStr = new String();
      ConnType = NEVER;
      init();

   } // end constructor()

   /**
    * Fields the template does not supply, such as ReTemp and the posted message, keep the values
    * init gives them.
    */
   InternetSet(InternetTemplate pi) {

      // init must run before the copy below, because it resets Notify, Remind, Replace and the
      // other flags and would otherwise overwrite the template's values.
      SourceFile = null; SocketStr = new String(); ConnType = NEVER;
      init();

      SocketStr = pi.getSocket();
      NotifyMsg = pi.getNotifyMsg();
      RemindMsg = pi.getRemindMsg();
      ReProduct = pi.getProduct();
      ReCust = pi.getCustomer();
      ReCatData = pi.getCatData();
      ExpressMsg = pi.getExpressMsg();
      ConnType = pi.getConnType();
      ReConnType = pi.getConnTypeSub();
      ConnLimit = pi.getConnLimit();
      RemindCnt = pi.getRemindCnt();
      ReDays = pi.getExpDays();
      ReCat = pi.getCatType();
      ReVer = pi.getVersion();
      ReSubVer = pi.getSubVersion();
      Notify = pi.netNotify();
      DateServer = pi.serverRedate();
      ExpConn = pi.connExpire();
      Remind = pi.remind();
      Replace = pi.serverReplace();
      ReStart1 = pi.startOnFirstUse();
      Express = pi.express();

      // The template numbers options 1 to 8 while ReOption is indexed 0 to 7, so option i+1 lands
      // in slot i.
      for (int i=0; i<8; i++) ReOption[i] = pi.getOption(i+1);

   } // end constructor()

   InternetSet(String socket, int conn_type) {

     SourceFile = null;
     SocketStr = new String(socket);
     ConnType = conn_type;
     init();

   } // end constructor()

   /**
    * Joins address and port with a colon; for example ("host", 4000) gives "host:4000", which
    * establishConnection later splits again.
    */
   public InternetSet(String im_addr, int port_req, int conn_type) {

     SourceFile = null;
     SocketStr = new String(im_addr + ":" + String.valueOf(port_req));
     ConnType = conn_type;
     init();

   } // end constructor()

   /**
    * Resets flags, counters, messages and the option array, and reads today's date. It does not
    * touch SocketStr, ConnType, ReTemp, ReDays, ReCat or ExpressMsg, so the constructors may set
    * the first two either before or after calling it.
    */
   private void init() {

      LoadedFromFile = false;
      ExpireLicenseNow = false;
      Post = false;
      Replace = false; ByPass = false;
      ReplaceLicense = false;
      Remind = false;
      ExpConn = false;
      DateServer = false;
      Notify = false;
      ReConnType = NEVER;
      RemindCnt = 0;
      ConnLimit = 0;
      ReOption = new boolean[8];
      TodaysDateL = (new java.util.Date()).getTime();
      ReCatData = ReCust = ReProduct = PostTitle = PostMsg = "";
      RemindMsg = new String(REMIND_MSG);
      NotifyMsg = new String(NOTIFY_MSG);
 
   } // end init()

   // --------------------------------------------------------------------------
   //                   *+* setFuncs *+*
   // --------------------------------------------------------------------------

   public void setNotify(boolean b, String s) {

      Notify = b;
      // A null text restores the default notice instead of storing null.
      if (s == null) NotifyMsg = new String(NOTIFY_MSG);
      else NotifyMsg = new String(s);

   } // end setNotify()

   public void setDurationReminder(boolean b, int i, String s) {

     Remind = b;
     // A count of zero or less keeps the previous RemindCnt, which starts at 0 after init.
     if (i > 0) RemindCnt = i;
     if (s == null) RemindMsg = new String(REMIND_MSG);
     else RemindMsg = new String(s);

   } // end setDurationReminder()

   public void setConnectionLimit(boolean b, int i) {

     ExpConn = b;
     // As with the reminder count, a non-positive limit leaves ConnLimit unchanged.
     if (i > 0) ConnLimit = i;

   } // end setConnectionLimit()

   public void useDateServer(boolean b) {

      DateServer = b;

   } // end useDateServer()

   public void replaceWithSubstitute(boolean b) {

      Replace = b;

   } // end replaceWithSubstitute()

   /**
    * The strings must be non-null and options must hold at least eight entries; only the first
    * eight are copied.
    */
   public void setTempSubstitute(String prod, String cust, int cat, String cat_data,
      boolean options[], int version, int subversion, int days, boolean start_on_use) {

      ReProduct = new String(prod);
      ReCust = new String(cust);
      ReCatData = new String(cat_data);
      ReDays = days;
      ReCat = cat;
      ReVer = version;
      ReSubVer = subversion;
      ReTemp = true;
      ReStart1 = start_on_use;
      for (int i=0; i<8; i++) ReOption[i] = options[i];

   } // end setTempSubstitute()

   public void setPermSubstitute(String prod, String cust, int cat, String cat_data,
         boolean options[], int version, int subversion) {

      ReProduct = new String(prod);
      ReCust = new String(cust);
      ReCatData = new String(cat_data);
      // A permanent substitute is stored as zero days with ReTemp false, the same state validate
      // produces when tag 7 brings 0 days.
      ReDays = 0;
      ReCat = cat;
      ReVer = version;
      ReSubVer = subversion;
      ReStart1 = false;
      ReTemp = false;
      for (int i=0; i<8; i++) ReOption[i] = options[i];

   } // end setPermSubstitute()

   public void setSubsituteConnection(int i) {

      // Any value outside the four modes is ignored silently and the previous substitute mode
      // stays.
      if (i == NEVER
            || i == FIRST
            || i == ALWAYS
            || i == WHENEVER) ReConnType = i;

   } // end setSubsituteConnection()

   public void setExpress(boolean b, String s) {

      Express = b;
      // A null text becomes an empty message.
      if (s == null) ExpressMsg = new String();
      else ExpressMsg = new String(s);

   } // end setExpress()

   // --------------------------------------------------------------------------
   //                   *+* resetFuncs *+*
   // --------------------------------------------------------------------------

   void resetSocket(String s, String s2) {

      SocketStr = new String(s + ":" + s2);

   } // end resetSocket()

   void resetConnType(int i) {

      // Unlike setSubsituteConnection, this stores any value without checking it against the four
      // modes.
      ConnType = i;

   } // end resetConnType()

   // --------------------------------------------------------------------------
   //                   *+* getFuncs *+*
   // --------------------------------------------------------------------------

   String getProduct() {

         return ReProduct;

   } // end getProduct()

   String getCustomer() {

         return ReCust;

   } // end getCustomer()

   int getCatType() {

      return ReCat;

   } // end getCatType()

   String getCatData() {

      return ReCatData;

   } // end getCatData()

   int getVersion() {

      return ReVer;

   } // end getVersion()

   int getSubVersion() {

      return ReSubVer;

   } // end getSubVersion()

   boolean isTemp() {

      return ReTemp;

   } // end isTemp()

   boolean forcedExpire() {

      return ExpireLicenseNow;

   } // end forcedExpire()

   int getExpDays() {

      return ReDays;

   } // end getExpDays()

   long getToday() {

      return TodaysDateL;

   } // end getToday()

   /**
    * Zero-based index from 0 to 7, unlike the 1-based option numbers the template constructor
    * reads.
    */
   boolean getOption(int i) {

      return ReOption[i];

   } // end getOption()

   boolean startOnFirstUse() {

      return ReStart1;

   } // end startOnFirstUse()

   boolean netNotify() {

      return Notify;

   } // end netNotify()

   String getNotifyMsg() {

      return NotifyMsg;

   } // end getNotifyMsg()

   String getSocket() {

     return SocketStr;

   } // end getSocket()

   int getConnType() {
      
      return ConnType;

   } // end getConnType()

   int getConnTypeSub() {

      return ReConnType;

   } // end getConnTypeSub()

   int getConnLimit() {

     return ConnLimit;

   } // end getConnLimit()

   boolean connExpire() {

     return ExpConn;

   } // end connExpire()

   boolean remind() {

     return Remind;

   } // end remind()

   boolean postMessage() {

      return Post;

   } // end postMessage()

   boolean express() {

      return Express;

   } // end express()

   String getExpressMsg() {

      return ExpressMsg;

   } // end getExpressMsg()

   String getMsgTitle() {

      return PostTitle;

   } // end getMsgTitle()

   String getMsgText() {

      return PostMsg;

   } // end getMsgText()

   String getRemindMsg() {

      return RemindMsg;

   } // end getRemindMsg()

   int getRemindCnt() {

    return RemindCnt;

   } // end getRemindCnt()

   boolean loadedFromFile() {

   return LoadedFromFile;

   } // end loadedFromFile()

   String getSourceName() {

   String s = new String();
   // Returns an empty string until loadSSData has recorded a source file.
   if (SourceFile != null) s = SourceFile.getAbsolutePath();

   return s;

   } // end getSourceName()

   boolean serverReplace() {

      return Replace;

   } // end serverReplace()

   boolean serverRedate() {

      return DateServer;

   } // end serverRedate()

   /**
    * Reports the flag set by server tag 11 in validate; the overload below performs the
    * replacement session.
    */
   boolean replaceLicense() {

      return ReplaceLicense;

   } // end replaceLicense()

   boolean bypassInetSession() {

      // Set only by validate when no connection could be made and ConnType is WHENEVER.
      return ByPass;

   }

   // --------------------------------------------------------------------------
   //                   *+* recordFuns *+*
   // --------------------------------------------------------------------------

   private boolean writeBoolean(DataOutputStream dos, boolean value) {
      // Each write helper turns an IOException into false, so writeSSData can chain its steps on
      // one success flag.
      boolean success = true;

      try { dos.writeBoolean(value); }
      catch (IOException ioe) { success = false; }

      return success;
   }

   private boolean writeShort(DataOutputStream dos, short value) {
      boolean success = true;

      try { dos.writeShort(value); }
      catch (IOException ioe) { success = false; }

      return success;
   }

   private boolean writeInt(DataOutputStream dos, int value) {
      boolean success = true;

      try { dos.writeInt(value); }
      catch (IOException ioe) { success = false; }

      return success;
   }

   private boolean writeLong(DataOutputStream dos, long value) {
      boolean success = true;

      try { dos.writeLong(value); }
      catch (IOException ioe) { success = false; }

      return success;
   }

   private boolean writeText(DataOutputStream dos, String value) {
      boolean success = true;

      try {
         // writeChars emits every character as two bytes, and the '\r' that follows marks the end
         // for readText. A value must therefore not contain '\r', or the read would stop early and
         // misalign every later field.
         dos.writeChars(value);
         dos.writeChar('\r');
      }
      catch (IOException ioe) { success = false; }

      return success;
   }

   boolean rewriteSSData() {

      DataOutputStream dos = null;

      // Writes back to the file last passed to loadSSData, so that method must have run first; the
      // file is truncated before writing.
      try { dos = new DataOutputStream(new FileOutputStream(SourceFile)); }
      catch (IOException ioe) { return false; }

      if (writeSSData(dos)) return true;
      return false;

   } // end rewriteSSData()

   boolean writeSSData(DataOutputStream dos) {

      boolean success = true;

      // Record layout. Fields behind a flag are written only when that flag is true, which is the
      // exact condition loadSSData uses to decide whether to read them. Each step runs only while
      // success is still true, so the first failed write stops all further output.
      success = writeText(dos, SocketStr);
      if (success == true) success = writeInt(dos, ConnType);
      if (success == true) success = writeBoolean(dos, DateServer);
      if (success == true) success = writeBoolean(dos, Notify);
      if ((success == true) && (Notify == true)) success = writeText(dos, NotifyMsg);
      if (success == true) success = writeBoolean(dos, ExpConn);
      if ((success == true) && (ExpConn == true)) success = writeInt(dos, ConnLimit);
      if (success == true) success = writeBoolean(dos, Remind);
      if ((success == true) && (Remind == true)) {
         success = writeInt(dos, RemindCnt);
         if (success == true) success = writeText(dos, RemindMsg);
      }
      if (success == true) success = writeBoolean(dos, Replace);
      if (success == true) success = writeInt(dos, ReConnType);
      if (success == true) success = writeText(dos, ReProduct);
      if (success == true) success = writeText(dos, ReCust);
      // Versions are narrowed to 16 bits; for example 70000 is stored as 4464 (70000 minus 65536)
      // and reads back as 4464.
      if (success == true) success = writeShort(dos, (short)ReVer);
      if (success == true) success = writeShort(dos, (short)ReSubVer);
      for (int i=0; (i<8) && (success == true); i++) success = writeBoolean(dos, ReOption[i]);
      if (success == true) success = writeInt(dos, ReCat);
      // Category data is present only when the category type is positive, matching the test in
      // loadSSData.
      if ((success == true) && (ReCat > 0)) success = writeText(dos, ReCatData);
      if (success == true) success = writeBoolean(dos, ReTemp);
      // Days and the start-on-first-use flag are stored only for a temporary substitute.
      if ((success == true) && (ReTemp == true)) success = writeInt(dos, ReDays);
      if ((success == true) && (ReTemp == true)) success = writeBoolean(dos, ReStart1);
      if (success == true) success = writeBoolean(dos, Express);
      if ((success == true) &&(Express == true)) success = writeText(dos, ExpressMsg);

      return success;

   } // end writeSSData()

   private boolean readBoolean(DataInputStream dis) {

      // The read helpers return false or 0 on any IOException, including end of file, so a short
      // file leaves the missing fields false or 0 rather than failing the load.
      boolean value = false;

      try { value = dis.readBoolean(); }
      catch (IOException ioe) {/* do nothing*/}

      return value;
   }

   private short readShort(DataInputStream dis) {

      short value = 0;

      try { value = dis.readShort(); }
      catch (IOException ioe) {/* do nothing*/}

      return value;
   }

   private int readInt(DataInputStream dis) {

      int value = 0;

      try { value = dis.readInt(); }
      catch (IOException ioe) {/* do nothing*/}

      return value;
   }

   private long readLong(DataInputStream dis) {

      long value = 0;

      try { value = dis.readLong(); }
      catch (IOException ioe) {/* do nothing*/}

      return value;
   }

   /**
    * Reads two-byte characters until a '\r'. For example 'a', 'b', '\r' gives "ab". End of file
    * ends the text with whatever was read, which may be empty, while any other I/O error returns
    * null.
    */
   private String readText(DataInputStream dis) {

      String value = null;
      StringBuffer text_buffer = null;
      char c = '\r';

      text_buffer = new StringBuffer(128);
      while (true) {
         try { c = dis.readChar(); }
         catch (EOFException eofe) { break; }
         catch (IOException ioe) { return null; }
         
         if (c == '\r') break;
         text_buffer.append(c);
      }

      value = new String(text_buffer);
      return value;
   }

   /**
    * Mirrors writeSSData field for field. A field behind a flag that reads false keeps its
    * previous value; for example NotifyMsg keeps its default when Notify is false.
    */
   boolean loadSSData(File file) {

      LoadedFromFile = false;
      DataInputStream dis = null;

      try { dis = new DataInputStream(new FileInputStream(file)); }
      catch (IOException ioe) { System.out.println(ioe.getMessage()); return false; }

      // Recorded before reading, so rewriteSSData will target this file even if later reads come
      // back short.
      SourceFile = file;

      SocketStr = readText(dis);
      ConnType = readInt(dis);
      DateServer = readBoolean(dis);
      Notify = readBoolean(dis);
      if (Notify == true) NotifyMsg = readText(dis);
      ExpConn = readBoolean(dis);
      if (ExpConn == true) ConnLimit = readInt(dis);

      Remind = readBoolean(dis);
      if (Remind == true) {
        RemindCnt = readInt(dis);
        RemindMsg = readText(dis);
      }
      Replace = readBoolean(dis);
      ReConnType = readInt(dis);
      ReProduct = readText(dis);
      ReCust = readText(dis);
      ReVer = readShort(dis);
      ReSubVer = readShort(dis);
      for (int i=0; i<8; i++) ReOption[i] = readBoolean(dis);
      ReCat = readInt(dis);
      if (ReCat > 0) ReCatData = readText(dis);
      else ReCatData = new String("");
      ReTemp = readBoolean(dis);
      // When ReTemp is false, ReDays and ReStart1 keep whatever value they held before the load.
      if (ReTemp == true) ReDays = readInt(dis);
      if (ReTemp == true) ReStart1 = readBoolean(dis);
      Express = readBoolean(dis);
      if (Express == true) ExpressMsg = readText(dis);

      try { dis.close(); }
      catch (IOException ioe) { return false; }

      // Set only after the close succeeds; every earlier return leaves it false.
      LoadedFromFile = true;
      return true;

   } // end loadSSData()

   // --------------------------------------------------------------------------
   //                   internet functions
   // --------------------------------------------------------------------------

   private boolean establishConnection(long LicenseId, long SeedId) {

      // Splits SocketStr at the first colon, so "host:4000" connects to host "host" on port 4000.
      // A bad port, unknown host, I/O error or failure to set the timeout prints a message and
      // returns false. On success the client sends the license id as hex text scrambled with
      // SeedId, and returns true only if the server sends back the same text.
      Socket sock = null;
      String s = null;
      boolean success = true;
      int colon;

      colon = SocketStr.indexOf(":");
      String imaddrstr = SocketStr.substring(0, colon);
      String portreqstr = SocketStr.substring(colon + 1);
      int portreq = -1;

      // trap port number if use fails
      try { portreq = Integer.parseInt(portreqstr); }
      catch (NumberFormatException nfe) {
         System.out.println("Port number is invalid.");
         return false;
      }

      // Open up the connection
      SecureStreamOut lol = null;
      SecureStreamIn lol2 = null;
      try {
         // The stream wrappers go into the shared fields as soon as they are made, so callers
         // close the current session's streams through those fields.
         sock = new Socket(imaddrstr, portreq);
         lol = new SecureStreamOut(sock.getOutputStream());
         InetStreamOut = lol;
         lol2 = new SecureStreamIn(sock.getInputStream());
         InetStreamIn = lol2;
      }
      catch (UnknownHostException uhe) {
         System.out.println("Unknown host");
         return false;
      }
      catch (IOException ioe) {
         System.out.println("I/O error " + ioe.getMessage());
         return false;
      }

      // Set the timeout value for the socket connection
      // This make certain the socket closes if the client
      // unexpectedly terminates during a pending socket read
      try {
         // A read that blocks longer than IRTIMEOUT then raises an exception on the socket stream
         // instead of waiting forever.
         sock.setSoTimeout(IRTIMEOUT);
      }
      catch (SocketException se) {
         System.out.println("sock.setSoTimeout(IRTIMEOUT) failed");
         return false;
      }

      // the server must echo the license id back
      s = Long.toHexString(LicenseId);
      // Long.toHexString gives lowercase hex without a sign, so 255 becomes "ff" and a negative id
      // becomes sixteen digits.
      String mozaic = new String(s);

      success = InetStreamOut.writeScrambledText(s, SeedId);
      s = InetStreamIn.readScrambledText(SeedId);
      if (s == null) success = false;
      // The success test comes first so that a null reply is never compared. An "exit" reply
      // closes both streams and fails the handshake.
      if (success && s.equals("exit")) {
         try {
            InetStreamIn.close();
            InetStreamOut.close();
         }
         catch (IOException ioe) { }
         success = false;
      }

      if (success && s.equals(mozaic)) return true;
      else return false;
      
   } // end establishConnection()

   /**
    * After the handshake it sends the command "tell" and then the text, without reading any reply.
    * The streams are closed whether or not the connection succeeded, using whatever the shared
    * fields hold.
    */
   void tell(String s, long LicenseId, long SeedId) {

      if (establishConnection(LicenseId, SeedId)) {

         InetStreamOut.writeScrambledText("tell", SeedId);
         InetStreamOut.writeScrambledText(s, SeedId);

      }

      try {
         if (InetStreamOut != null) InetStreamOut.close();
         if (InetStreamIn != null) InetStreamIn.close();
      }
      catch (IOException ioe) {
         System.out.println("tell() close error");
      }

   } // end tell()

   private void trace(String s) {

     String s2 = new String();
     // Prefixes each message with year, abbreviated month and day, then 24-hour time.
     SimpleDateFormat frmDate = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
     java.util.Date d = new java.util.Date();
     s2 = frmDate.format(d);
     System.out.println(s2 + " " + s);

   } // end trace()

   /**
    * After the handshake it sends "repo1" when islog is true, otherwise "repo", followed by licid
    * in hex. It then copies server records into dos until tag 9 and reports its outcome back to
    * the server.
    */
   boolean replaceLicense(DataOutputStream dos, long liclog_id,
         long seed_val, boolean islog, long licid) {

      boolean success = true;
      int val = -1;
      String s;

      if (establishConnection(liclog_id, seed_val)) {

         if (islog == true) success = InetStreamOut.writeScrambledText("repo1", seed_val);
         else success = InetStreamOut.writeScrambledText("repo", seed_val);

         if (success == true) {
            s = Long.toHexString(licid);
            success = InetStreamOut.writeScrambledText(s, seed_val);
         }

         // copy typed records from the server until it sends 9 (end)
         while (success == true) {

            try { val = InetStreamIn.readInt(); }
            catch (IOException ioe) { success = false; }

            if (val == 9) break;

            if (success == false) break;

            // Tags 1 to 4 copy a short, int, long or text value. Text is written with the same
            // two-byte characters and '\r' terminator that writeText uses. Any other tag apart
            // from 9 is skipped and the next tag is read.
            if (val == 1) { // short
               try { dos.writeShort(InetStreamIn.readShort()); }
               catch (IOException ioe) { success = false; }
            }
            if (val == 2) { // int
               try { dos.writeInt(InetStreamIn.readInt()); }
               catch (IOException ioe) { success = false; }
            }
            if (val == 3) { // long
               try { dos.writeLong(InetStreamIn.readLong()); }
               catch (IOException ioe) { success = false; }
            }
            if (val == 4) { // text
               try {
                  dos.writeChars(InetStreamIn.readText());
                  dos.writeChar('\r');
               }
               catch (IOException ioe) { success = false; }
            }
         }

         // Tells the server the outcome as the text "true" or "false".
         InetStreamOut.writeScrambledText(String.valueOf(success), seed_val);

         try {
            InetStreamOut.close();
            InetStreamIn.close();
         }
         catch (IOException ioe) {
            System.out.println("replaceLicense() close error");
         }

      } // end if establish connection

      return success;

   } // end replaceLicense()

   /**
    * If no connection can be made, it stores the notify message for posting when Notify is set,
    * and returns true only for WHENEVER. Otherwise it sends "ready" and applies server commands
    * until tag 99. An unknown tag or a failed read ends the loop with false. It then reports the
    * outcome to the server and closes both streams.
    */
   boolean validate(long liclog_id, long seed_val) {

      boolean success = true;
      boolean established_connection = false;
      int val = 0;
      long lval = 0;

      established_connection = establishConnection(liclog_id, seed_val);
      if (established_connection == false) {
         if (Notify == true) {
            PostTitle = new String("Internet Connection Error");
            PostMsg = NotifyMsg;
            Post = true;
         }
         if (ConnType == WHENEVER) ByPass = true;
         else ByPass = false;
         return ByPass;
      }

      success = InetStreamOut.writeScrambledText("ready", seed_val);

      // process server commands until it sends 99 (end)
      while (success == true) {

         // Reset before each read so that a failed read cannot leave an earlier tag, or 99, in
         // val.
         val = 0;
         try { val = InetStreamIn.readInt(); }
         catch (IOException ioe) { success = false; }

         if (val == 99) break;

         if (success == false) break;

         switch (val) { // begin switch

            case 20: // posted message

               PostTitle = InetStreamIn.readScrambledText(seed_val);
               PostMsg = InetStreamIn.readScrambledText(seed_val);
               if ((PostTitle == null)
                     || (PostMsg == null)) {
                  success = false;
               } else {
                  Post = true;
               }

               break;

            case 1: // product

               ReProduct = InetStreamIn.readScrambledText(seed_val);
               if (ReProduct == null) success = false;
               break;

            case 2: // customer

               ReCust = InetStreamIn.readScrambledText(seed_val);
               if (ReCust == null) success = false;
               break;

            case 4: // category type

               try { ReCat = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               break;

            case 3: // category data

               ReCatData = InetStreamIn.readScrambledText(seed_val);
               if (ReCatData == null) success = false;
               break;

            case 5: // version

               try { ReVer = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               break;

            case 6: // subversion

               try { ReSubVer = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               break;

            case 7: // expiration days

               try { ReDays = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               // Zero days marks the substitute as permanent; any other count marks it temporary.
               if (ReDays == 0) ReTemp = false;
               else ReTemp = true;
               break;

            case 8: // option bits

               // Bit i of the received int sets ReOption[i], lowest bit first. For example 5
               // (binary 101) sets options 0 and 2 and clears the other six.
               int opts = 0;
               try { opts = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               for (int i=0; i<8; i++) {
                  if ((opts & 1) == 1) ReOption[i] = true;
                  else ReOption[i] = false;
                   opts = opts >> 1;
               }
               break;

            case 10: // expire now
               ExpireLicenseNow = true;
               break;

            case 0: // server date

               try { lval = InetStreamIn.readLong(); }
               catch (IOException ioe) { success = false; }
               // On a failed read the local date from init is kept.
               if (success == true) TodaysDateL = lval;
               else Post = true;
               break;

            case 9: // connection type

               try { ConnType = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               break;

            case 19: // substitute connection type

               try { ReConnType = InetStreamIn.readInt(); }
               catch (IOException ioe) { success = false; }
               break;

            case 11: // replace license
               ReplaceLicense = true;
               break;

            default: success = false;

         } // end switch
         
         // Any record with tag 1 to 9, including the connection type, marks the license for
         // replacement by the substitute data. Tags 0, 10, 11, 19 and 20 do not.
         if ((val > 0) && (val < 10)) Replace = true;

      } // end while (success == true)

      if (established_connection == true) InetStreamOut.writeScrambledText(String.valueOf(success), seed_val);

      try {
         InetStreamIn.close();
         InetStreamOut.close();
      }
      catch (IOException ioe) {
         // A failed close turns the whole result false even if every command succeeded.
         success = false;
      }

      return success;

   } // end validate()

} // end class InternetSet
