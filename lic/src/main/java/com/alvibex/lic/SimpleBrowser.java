/*
 * Modal dialog that shows a page in a read-only JEditorPane, with an address field and Prev, Close
 * and Next buttons. Pages load from the constructor's URL, from the address field on Enter and
 * from clicked links, and each load to be remembered goes into a ten-slot HyperlinkEvent array
 * through updateHistory. Prev and Next replay a stored event through fireHyperlinkUpdate, so the
 * page is actually loaded in hyperlinkUpdate. SaveLink is cleared before a replay so that the
 * replay is not recorded again. HLix marks the current slot and HLmax the newest reachable one.
 */
package com.alvibex.lic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

//*************************************************************************
//  public class SimpleBrowser [extends JDialog]
//*************************************************************************

public class SimpleBrowser extends JDialog
                           implements ActionListener,HyperlinkListener
{
  JEditorPane  EdPane;
  JTextField   TextURL;
  Cursor       HandCursor;
  Cursor       DefCursor;
  Color        Back;
  Color        Fore;
  JButton      PrevB;
  JButton      NextB;
  /**
   * Slot 0 holds the start page, and at most HLend events are kept.
   */
  HyperlinkEvent HLevent[];
  int          HLix = 0;                // history index
  int          HLmax = 0;               // history max
  int          HLend = 10;              // history size
  /**
   * These sizes are replaced by the constructor's arguments before init uses them.
   */
  int          BrHeight = 600;
  int          BrWidth = 480;
  /**
   * When false, the next activated link is shown but not added to history; hyperlinkUpdate sets it
   * back to true after that one event.
   */
  boolean      SaveLink = true;

//*************************************************************************
//  public SimpleBrowser(String url, int width, int height)
//*************************************************************************

  public SimpleBrowser(String url, int width, int height)
  {
     // The owner is a new JFrame that is never shown, and the dialog is modal, so setVisible(true)
     // blocks the caller until Close hides it.
     super(new JFrame(),"Simple Browser",true);

     Back = new Color(168,168,168);
     Fore = new Color(0,0,0);
     BrWidth = width;
     BrHeight = height;
     init(url);
  }

//*************************************************************************
//  private JButton swingButton(String name)
//*************************************************************************

  private JButton swingButton(String name)
  {
     // The button text doubles as its action command, which actionPerformed matches against
     // "Prev", "Close" and "Next".
     JButton jb = new JButton(name);
     jb.setName(name);
     jb.setBackground(Back.brighter());
     jb.setForeground(Fore);
     jb.setMargin(new Insets(5,5,5,5));
     jb.setSelected(false);
     jb.addActionListener(this);
     return jb;
  }

//*************************************************************************
//  private JButton swingButton(String name,ImageIcon pic,int align)
//*************************************************************************

  private JButton swingButton(String name,ImageIcon pic,int align)
  {
     // align sets both the button's content alignment and the text position relative to the icon;
     // Prev uses RIGHT and Next uses LEFT.
     JButton jb = new JButton(name,pic);
     jb.setName(name);
     jb.setHorizontalAlignment  (align);
     jb.setBackground(Back.brighter());
     jb.setForeground(Fore);
     jb.setMargin(new Insets(5,5,5,5));
     jb.setHorizontalTextPosition(align);
     jb.setSelected(false);
     jb.addActionListener(this);
     return jb;
  }

//*************************************************************************
//  private void init(String url)
//*************************************************************************

  private void init(String url)
  {
     Container mc = new JPanel();
     mc.setLayout(new BorderLayout(5,5));
     Container cp = getContentPane();
     cp.add(mc);
     // The history array is created here so that the start page event can be stored in slot 0
     // below.
     HLevent = new HyperlinkEvent[HLend];
     EdPane = new JEditorPane();
     TextURL = new JTextField(url);
     JPanel bp = new JPanel();
     TextURL.setBackground(Back.brighter());
     TextURL.setForeground(Fore);
     bp.setBackground(Back);
     bp.setForeground(Fore);
     bp.setBorder(BorderFactory.createLineBorder(Fore.darker()));

     PrevB = swingButton("Prev",new ImageIcon("Back16.gif"), SwingConstants.RIGHT);
     bp.add(PrevB);
     PrevB.setEnabled(false);
     bp.add(swingButton("Close"));
     NextB = swingButton("Next",new ImageIcon("Forward16.gif"), SwingConstants.LEFT);
     bp.add(NextB);
     NextB.setEnabled(false);
     EdPane.setEditable(false);
     // A failed load shows a hint only for http and file URLs; other schemes leave the pane empty.
     try
       { EdPane.setPage(url); }
     catch (IOException ioe)
       { if (url.startsWith("http"))
           { EdPane.setText("Can't load " + url +
             " Check to insure you have an active TCPIP connection to the web."); }
         if (url.startsWith("file"))
           { EdPane.setText("Can't load " + url +
             " Check the file path above and see what's missing."+
             " You may have to download the documentation again.");
           } }
     try
       {
         // Slot 0 stays null when the URL is malformed, so going back to it with Prev then loads
         // nothing.
         HLevent[0]=new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, new URL(url),url);
       }
       catch (MalformedURLException err)
       { System.out.println("Invalid URL" +url); }

     JScrollPane scrollPane = new JScrollPane();
     scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
     scrollPane.getViewport().add(EdPane);

     DefCursor = new Cursor(Cursor.DEFAULT_CURSOR);
     HandCursor = new Cursor(Cursor.HAND_CURSOR);
     setCursor(DefCursor);
     mc.add(TextURL, BorderLayout.NORTH);
     mc.add(scrollPane, BorderLayout.CENTER);
     mc.add(bp, BorderLayout.SOUTH);
     setSize(BrWidth, BrHeight);

     EdPane.addHyperlinkListener(this);
     TextURL.addActionListener(this);
  }

//*************************************************************************
//  private void updateHistory(HyperlinkEvent h)
//*************************************************************************

  private void updateHistory(HyperlinkEvent h)
  {
     // Below the last slot the cursor simply moves forward; at the last slot every entry shifts
     // left one place, dropping the oldest. With HLend 10 and HLix 9, slot 0 is lost and the new
     // event lands in slot 9.
     int last = HLend-1;
     if (HLix < last)                   // Prev, Next history save
       HLix++;
     else
       for (int i=0 ; i<last; i++)      // shift history
         HLevent[i] = HLevent[i+1] ;
     HLevent[HLix] = h;                 // record page event
     for (int i=HLix+1 ; i<HLend; i++)  // a new page ends the forward history
       HLevent[i] = null;
     // Together with the clearing above, this makes the new page the newest reachable entry.
     HLmax = HLix;
     NextB.setEnabled(false);
     if ((HLix < last) && (HLevent[HLix+1] != null))
       NextB.setEnabled(true);
     if (HLix > 0)
       PrevB.setEnabled(true);
  }

//*************************************************************************
//  public void actionPerformed(ActionEvent e)
//*************************************************************************

  public void actionPerformed(ActionEvent e)
  {
     String cmd = e.getActionCommand();
     if (cmd.equals("Close"))
       {
         setVisible(false);
         return;
       }
     if (cmd.equals("Prev"))
       {
         // Clamps at 0; the replayed event reloads the page through hyperlinkUpdate without being
         // recorded.
         HLix--;
         if (HLix < 0) HLix = 0;
         if (HLevent[HLix] != null)
           { SaveLink = false;
             EdPane.fireHyperlinkUpdate(HLevent[HLix]); }
         if (HLix == 0)
           PrevB.setEnabled(false);
         NextB.setEnabled(true);
         return;
       }
     if (cmd.equals("Next"))
       {
         // Clamps at HLmax so that Next never passes the newest entry.
         HLix++;
         if (HLix > HLmax) HLix = HLmax;  // protect range
         if (HLevent[HLix] != null)
           { SaveLink = false;
             EdPane.fireHyperlinkUpdate(HLevent[HLix]);
           }
         if (HLix == HLmax)
           NextB.setEnabled(false);
         PrevB.setEnabled(true);
         return;
       }

//* Manual entry

      String url = TextURL.getText();
      // Any command other than the three button names comes from Enter in the address field; the
      // history entry is added only after setPage succeeds.
      try
        {
          EdPane.setPage(url);
          try
            {
              HyperlinkEvent E = new HyperlinkEvent(this,
                 HyperlinkEvent.EventType.ACTIVATED, new URL(url),url);
              updateHistory(E);
            }
          catch (MalformedURLException E1)
            {
              System.out.println("Invalid URL" +url);
            }
        }
        catch (IOException ioe)
          { EdPane.setText("You entered an Invalid URL."); }
  }

//*************************************************************************
//  public void hyperlinkUpdate(HyperlinkEvent evt)
//*************************************************************************

  public void hyperlinkUpdate(HyperlinkEvent evt)
  {
    // ENTERED and EXITED only switch the cursor; only ACTIVATED loads a page.
    if (evt.getEventType()==HyperlinkEvent.EventType.ENTERED)
      {
        setCursor(HandCursor);
      }

    if (evt.getEventType()==HyperlinkEvent.EventType.EXITED)
      {
        setCursor(DefCursor);
      }

    if (evt.getEventType()==HyperlinkEvent.EventType.ACTIVATED)
      {
        try
          {
            URL url = evt.getURL();
            EdPane.setPage(url);
            TextURL.setText(url.toString());
            // SaveLink is false only for a Prev or Next replay, so that event is not recorded and
            // the flag is re-armed for the next click.
            if (SaveLink)
              updateHistory(evt);       // update history hyperlinks
            else
              SaveLink = true;
          }
          catch (IOException ioe)
          {
            SaveLink = true;            // the next link is recorded again
            Toolkit.getDefaultToolkit().beep();
            // Shows the description from its last dot onward: "guide.pdf" gives "<.pdf>", and a
            // description without a dot gives "<???>".
            String desc = evt.getDescription();
            String num = "???";
            int i = desc.lastIndexOf(".");
            if (i>-1)num = desc.substring(i);
            TextURL.setText("Error: This Browser does not support <"+num+ "> links");
          }
      }
  }

 } // end class SimpleBrowser

//----------------------------------------------------------------------
