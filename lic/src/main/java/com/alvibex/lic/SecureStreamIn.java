/*
 * Reads lines written by SecureStreamOut: each line is a run of two-byte chars ending at CR, LF or
 * the end of the stream. readText returns the line as stored, and each readScrambledText overload
 * undoes the writeScrambledText overload of the same key type. The caller must therefore pass the
 * same key, as int or as long, that the writer used.
 */
package com.alvibex.lic;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

//************************************************************************
//  SecureStreamIn class
//************************************************************************

  final class SecureStreamIn extends DataInputStream
  {

//************************************************************************
//  SecureStreamIn(InputStream in)
//************************************************************************

    SecureStreamIn(InputStream in)
    { super(in); }

//************************************************************************
//  private String readLinel()
//************************************************************************

    private String readLinel()
    {
       // Gathers chars until CR or LF, which are dropped; the end of the stream returns what was
       // read so far, possibly "", while any other read error returns null.
       StringBuffer sb = new StringBuffer(128);
       char ch;
       while (true)
         {
           try
             { ch = readChar(); }
           catch (EOFException eof)
             { break; }
           catch (IOException ioe)
             { return null; }
           if (ch == '\r')              // cr?
             break;
           if (ch == '\n')              // lf?
             break;
           sb.append(ch);
         }
       return new String(sb);
    }

//************************************************************************
//  String readText()
//************************************************************************

    String readText()
    { return readLinel(); }

//************************************************************************
//  String readScrambledText(int ekey)
//************************************************************************

    String readScrambledText(int ekey)
    {
       String result = readLinel();
       // Null lines and a zero key pass through unchanged; a negative key is used as its absolute
       // value.
       if (result == null || ekey == 0)
         return result;
       if (ekey < 0) ekey *= -1;

       // For ekey 5 (binary 101), shifts starts at 2 and the key applied per char cycles 5, 2, 5,
       // 2, ..., restarting every bits chars just as the writer does.
       int shifts = 31;                 // index of the highest set key bit
       while ((ekey & (1 << shifts)) == 0)
         shifts--;
       int bits = shifts;
       int work, clen;
       int key = ekey;
       int len = result.length();
       char carray[] = new char[len];
       result.getChars(0,len,carray,0);

       for (int i=0; i<len; i++)
         { work = key % 223;
           clen = carray[i];
           clen -= 32;
           clen -= work;
           if (clen < 0)
             clen += 223;
           clen += 32;
           carray[i] = (char) clen;
           if (--shifts == 0)
             { key = ekey;
               shifts = bits; }
           else
             key >>= 1;
         }
       return new String(carray);
    }
      //*****************************************************************************
      //  String readScrambledText(long ekey)
      //*****************************************************************************

    String readScrambledText(long ekey)
    {
       String result = readLinel();
       if (result == null || ekey == 0)
         return result;
       if (ekey < 0) ekey *= -1;

       // XOR is its own inverse, so this mirrors the writer step for step, and the next shift
       // comes from the decoded char, the same char the writer used. With key 70 the shift is 6
       // and the XOR value is 70>>6 = 1, so '@' (64) gives 32^1 = 33, which is 'A', and the next
       // shift is 65%64 = 1.
       int shifts = (int) (ekey % 64);
       int xork = (int) (ekey & 0xFF);
       long key = ekey;
       int work, clen;

       int len = result.length();
       char carray[] = new char[len];
       result.getChars(0,len,carray,0);

       for (int i=0; i<len; i++)
         {
           work = 0;
           clen = (int) carray[i];
           clen -= 32;
           if (shifts > 54)
              work = xork << (64 - shifts);
           // Because + binds tighter than &, the XOR value is (work plus key shifted right) masked
           // to its low 8 bits.
           clen ^= work + (int) (key >> shifts) & 0xFF;
           clen += 32;
           carray[i] = (char) clen;
           shifts = clen % 64;
         }
       return new String(carray);
    }

  } // end class SecureStreamIn

//----------------------------------------------------------------------
