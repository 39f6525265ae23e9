/*
 * Declares the read-only settings an implementation supplies for an internet licence check: the
 * server socket, message texts, product, customer and catalogue data as strings; connection type,
 * limits, reminder count, expiry days and versions as ints; and feature flags as boolean methods
 * named after each feature.
 */
package com.alvibex.lic;

//*************************************************************************
//  public interface InternetTemplate
//     the internet settings that a new InternetSet copies
//*************************************************************************

public interface InternetTemplate
{
   String getSocket();
   String getNotifyMsg();
   String getRemindMsg();
   String getProduct();
   String getCustomer();
   String getCatData();
   String getExpressMsg();
   int getConnType();
   int getConnTypeSub();
   int getConnLimit();
   int getRemindCnt();
   int getExpDays();
   int getCatType();
   int getVersion();
   int getSubVersion();
   boolean netNotify();
   boolean serverRedate();
   boolean connExpire();
   boolean remind();
   boolean serverReplace();
   boolean startOnFirstUse();
   boolean express();
   boolean getOption(int i);   // i = 1..8

}  // end interface InternetTemplate
