/*
 * Writes lines for SecureStreamIn: each string goes out as two-byte chars followed by CR, after
 * optional scrambling with an int or a long key. Both scrambling methods end in writeText, which
 * prints the exception message and returns false on failure instead of throwing.
 */
package com.alvibex.lic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

//*************************************************************************
//  SecureStreamOut class
//*************************************************************************

  final class SecureStreamOut extends DataOutputStream
  {

//*************************************************************************
//  SecureStreamOut(OutputStream out)
//*************************************************************************

    SecureStreamOut(OutputStream out)
    { super(out); }

//*************************************************************************
//  private boolean writeText(String buff)
//*************************************************************************

    private boolean writeText(String buff)
    {
       // CR is the terminator the reader stops at.
       try
         { writeChars(buff);
           writeChar('\r'); }
       catch (IOException ioe)
         { System.out.println("writeText() error.");
           System.out.println(ioe.getMessage());
           return false; }
       return true;
    }

//*************************************************************************
//  boolean writeScrambledText(String buff,int ekey)
//*************************************************************************

    boolean writeScrambledText(String buff,int ekey)
    {
       String result = buff;
       // Negative keys use their absolute value; a zero key writes the text unchanged.
       if (ekey < 0) ekey *= -1;
       if (ekey != 0)
         {
           // Same key cycle as the reader: ekey 5 applies 5, 2, 5, 2, ... to successive chars.
           int shifts = 31;             // index of the highest set key bit
           while ((ekey & (1 << shifts)) == 0)
             shifts--;
           int bits = shifts;
           int clen;
           int key = ekey;
           int len = buff.length();
           char carray[] = new char[len];
           buff.getChars(0,len,carray,0);
           for (int i=0; i<len; i++)
             { clen = (int) carray[i];
               clen -= 32;
               // Adds the key to the offset above 32 and folds the sum modulo 223; key 5 turns 'A'
               // (65) into 33+5 = 38, then 70, which is 'F'.
               clen += key;
               clen %= 223;
               clen += 32;
               carray[i] = (char) clen;
               if (--shifts == 0)
                 { key = ekey;
                   shifts = bits; }
               else
                 key >>= 1; }
           result = new String(carray);
         }
       return writeText(result);
    }

//*************************************************************************
//  boolean writeScrambledText(String buff, long ekey)
//*************************************************************************

    boolean writeScrambledText(String buff, long ekey)
    {
       String result = buff;
       if (ekey < 0) ekey *= -1;
       if (ekey != 0)
         {
           long key = ekey;
           // The starting shift is the key modulo 64, and the extra term for shifts above 54 comes
           // from the key's low byte; key 70 gives shift 6 and XOR value 1, so 'A' becomes '@'.
           int shifts = (int) (ekey % 64);
           int xork = (int) (ekey & 0xFF);

           int len = buff.length();
           char carray[] = new char[len];
           buff.getChars(0,len,carray,0);
           int work, clen;

           for (int i=0; i<len; i++)
             {
               work = 0;
               clen = (int) carray[i];
               clen -= 32;
               if (shifts > 54)
                  work = xork << (64 - shifts);
               clen ^= work + (int) (key >> shifts) & 0xFF;
               clen += 32;
               carray[i] = (char) clen;
               // The next shift comes from the plain char, which the reader has already recovered
               // when it needs it; 'A' gives 1.
               shifts = buff.charAt(i) % 64;
             }
           result = new String(carray);
         }
       return writeText(result);
    }

  } // end class SecureStreamOut

//----------------------------------------------------------------------
