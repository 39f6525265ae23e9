/*
 * Loads XML-like text from a string or a file into one cached string, then pulls out values by
 * plain tag matching, with no parsing of attributes or nesting. setResourceBlock narrows the
 * window (StartBlock to EndBlock) that getValueOf searches, and voidResourceBlock resets it to the
 * whole text. Every lookup first checks Valid, which goes false only when the file cannot be read.
 */
package com.alvibex.lic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class xmlReader {

  /**
   * Line breaks and backslashes are removed only by the String constructor.
   */
  String Cache;

  boolean Valid;

  int StartBlock;
  
  int EndBlock;

  xmlReader(String source) {
    this.Valid = true;
    StringBuffer buffer = new StringBuffer(1024);
    String s2;
    int length = source.length();

    // Drop line breaks and backslashes from the source text
    for (int i = 0; i < length; i++) {
        s2 = source.substring(i, i+1);
        if ((s2.equals("\n")) || (s2.equals("\r")) || (s2.equals("\\")))
          continue;
        buffer.append(s2);
    }

    this.Cache = buffer.toString();
    this.StartBlock = 0;
    this.EndBlock = Cache.length();

  }

  xmlReader(File f) {
    StringBuffer buffer;
    byte[] b1;
    int length = 0;
    
    buffer = new StringBuffer(1024);
    b1 = new byte[1024];

    this.Valid = true;

    try {
      FileInputStream fis = new FileInputStream(f);
      // the bytes are decoded once, so that no character is cut at a chunk boundary
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      while (length > -1) {
        length = fis.read(b1);
        if (length > -1) {
          bytes.write(b1, 0, length);
        }
      }
      // ByteArrayOutputStream.toString decodes with the platform default charset.
      buffer.append(bytes.toString());

      fis.close();
    } catch (IOException e) {
      // Cache stays null here, so the methods below rely on Valid to avoid touching it.
      this.Valid = false;
      System.out.println(e.getMessage());
    }

    if (this.Valid) {
      this.Cache = buffer.toString();
      this.StartBlock = 0;
      this.EndBlock = Cache.length();
    }
  }

  public boolean voidResourceBlock() {
    if (this.Valid) {
      this.StartBlock = 0;
      this.EndBlock = Cache.length();
      return (true);
    }

    return (false);

  }

  // Restricts later value lookups to the content of the given block
  public boolean setResourceBlock(String BlockID) {
    int x1;

    int x = 0;
    int y = 0;
    String seek;

    if (this.Valid) {
        // x1 is the opening tag's length, and x1 > 2 rejects an empty BlockID.
        x1 = BlockID.length() + 2;
        seek = "<" + BlockID + ">";
        // Both tags are searched from the start of Cache, not from the current window.
        x = this.Cache.indexOf(seek);
        seek = "</" + BlockID + ">";
        y = this.Cache.indexOf(seek);
        if ((x1 > 2) && (x > -1) && (y > -1) && (y > x)) {
          this.StartBlock = x + x1;
          this.EndBlock = y;
          return (true);
        }
    }

    return (false);
  }

  /**
   * With Cache "<a><b>1</b></a>" after setResourceBlock("a") (StartBlock 3, EndBlock 11), "b"
   * gives x 3 and y 7, so the result is substring(6, 7) = "1"; a missing tag yields an empty
   * string.
   */
  public String getValueOf(String BlockID) {
      int x = 0;
      int y = 0;
      int x1;
      String ret = new String();
      String seek;

    if (this.Valid) {
        x1 = BlockID.length() + 2;
        seek = "<" + BlockID + ">";
        x = this.Cache.indexOf(seek, this.StartBlock);
        seek = "</" + BlockID + ">";
        y = this.Cache.indexOf(seek, this.StartBlock);
        // Only the closing tag is checked against EndBlock, and y > x keeps the opening tag before
        // it.
        if ((x1 > 2) && (x > -1) && (y > -1) && (y > x) && (y < this.EndBlock))
          ret = this.Cache.substring(x + x1, y);
    }


    return (ret);
  }
}
