/*
 * Static helpers shared by the package: two polynomial string hashes, sleeps in seconds or tenths
 * that end the JVM when interrupted, and a colour inverter that keeps its result visibly different
 * from the input. The methods keep no state; the only call between them is alterColor applying
 * alterInt to each channel.
 */
package com.alvibex.lic;

import java.awt.Color;

//************************************************************************
//  public class Ranch
//************************************************************************

public class Ranch
{

//************************************************************************
//  public static int hashValue(String buff)
//************************************************************************

    public static int hashValue(String buff)
    {
        // Sums each char times 31 raised to the number of chars after it, with int wraparound,
        // which equals String.hashCode for the same text; "ab" gives 97*31+98 = 3105, and null
        // gives 0. The inner loop rebuilds the power for every char, so the cost grows with the
        // square of the length.
        int hash = 0;

        if (buff != null)
          {
            int work;
            int len = buff.length();
            char carray[] = new char[len];
            buff.getChars(0,len,carray,0);

            for (int i=0; i < len; i++)
              {
                char c = carray[i];
                work = 1;
                for (int j=i+1; j<len; j++)
                  work *= 31;
                work *= (int) c;
                hash += work;
              }
        }
        return hash;
    }

//************************************************************************
//  public static long lhashValue(String buff)
//************************************************************************

    public static long lhashValue(String buff)
    {
        // Same scheme with base 63 in long arithmetic: "ab" gives 97*63+98 = 6209, and null gives
        // 0.
        long hash = 0;

        if (buff != null)
          {
            long work;
            int len = buff.length();
            char carray[] = new char[len];
            buff.getChars(0,len,carray,0);

            for (int i=0; i < len; i++)
              {
                char c = carray[i];
                work = 1;
                for (int j=i+1; j<len; j++)
                  work *= 63;
                work *= (long) c;
                hash += work;
              }
        }
        return hash;
    }

//************************************************************************
//  public static void sleep(int a) -> seconds
//************************************************************************

    public static void sleep(int a) {
        long aaa = a * 1000;
        try {
          // An interrupt prints a message and ends the whole program instead of returning early.
          Thread.sleep(aaa);
        }
        catch (InterruptedException e) {
                System.out.println("sleep error");
                System.exit(0);
        }
    }

//************************************************************************
//  public static void sleepTenths(int a)   1/10 seconds
//************************************************************************

    public static void sleepTenths(int a) {
        // The unit is tenths of a second, so 5 sleeps 500 ms; an interrupt also ends the program.
        long aaa = a * 100;
        try {
          Thread.sleep(aaa);
        }
        catch (InterruptedException e) {
                System.out.println("sleep error");
                System.exit(0);
        }
    }

//**********************************************************************
//  private static int alterInt(int a)
//**********************************************************************

    private static int alterInt(int a)
    {
        // Mirrors the channel around 255; when mirror and original lie within 25 of each other,
        // the mirror is pushed 25 further away. a=120 gives 135 with a gap of 15, so the result is
        // 160; a=130 gives 125, so the result is 100. For inputs 0 to 255 the result stays within
        // 0 to 255.
        int b = 255 - a;
        int d = b-a;
        if (Math.abs(d)<25) {
            if (d > 0) b = b + 25;
            else b = b - 25;
        }
        return b;
    }

//**********************************************************************
//  public static Color alterColor(Color clr)
//**********************************************************************

    public static Color alterColor(Color clr)
    {
       // A null colour yields green instead of throwing.
       if (clr == null) return Color.green;
       int r = clr.getRed();
       int g = clr.getGreen();
       int b = clr.getBlue();

       r = alterInt(r);
       g = alterInt(g);
       b = alterInt(b);

       return new Color(r,g,b);
    }

} // end class Ranch
//----------------------------------------------------------------------
