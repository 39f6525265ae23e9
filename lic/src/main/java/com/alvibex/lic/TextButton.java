/*
 * JButton with a shared look: the font, colours and inner padding come from the static fields.
 * They are read when each button is built, so they must be set before construction to take effect.
 * The overloads differ in whether the label differs from the action command and whether a tooltip
 * is set. The colour overload uses its own colour and fixed padding instead.
 */
package com.alvibex.lic;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;

//*************************************************************************
//  TextButton class []
//*************************************************************************

class TextButton extends JButton
{

 /**
  * Shared by every TextButton; changing them later does not restyle buttons that already exist.
  */
 static Font  ButtonFont;
 static Color ButColor;
 static Color ButColorFG;
 static int   Top = 2;
 static int   Left = 2;
 static int   Bot = 2;
 static int   Right = 2;

   TextButton(String actionCmd)
   {
     super(actionCmd);
     setFont(ButtonFont);
     setBackground(ButColor);
     setForeground(ButColorFG);
     setActionCommand(actionCmd);
     setBorder(BorderFactory.createCompoundBorder(
       BorderFactory.createRaisedBevelBorder(),
       BorderFactory.createEmptyBorder(Top,Left,Bot,Right)));
   }

   /**
    * The label text can differ from the action command that listeners receive.
    */
   TextButton(String actionCmd, String label)
   {
     super(label);
     setFont(ButtonFont);
     setBackground(ButColor);
     setForeground(ButColorFG);
     setActionCommand(actionCmd);
     setBorder(BorderFactory.createCompoundBorder(
       BorderFactory.createRaisedBevelBorder(),
       BorderFactory.createEmptyBorder(Top,Left,Bot,Right)));
   }

   TextButton(String actionCmd, String label, String toolTip)
   {
     super(label);
     setFont(ButtonFont);
     setBackground(ButColor);
     setForeground(ButColorFG);
     setActionCommand(actionCmd);
     setToolTipText(toolTip);
     setBorder(BorderFactory.createCompoundBorder(
       BorderFactory.createRaisedBevelBorder(),
       BorderFactory.createEmptyBorder(Top,Left,Bot,Right)));
   }

   /**
    * The label is the action command and the foreground is a brighter shade of clr; the padding is
    * fixed at 5 and 7 instead of the static insets.
    */
   TextButton(String actionCmd, String toolTip, Color clr)
   {
     super(actionCmd);
     setFont(ButtonFont);
     setBackground(clr);
     setForeground(clr.brighter());
     setActionCommand(actionCmd);
     setToolTipText(toolTip);
     setBorder(BorderFactory.createCompoundBorder(
       BorderFactory.createRaisedBevelBorder(),
       BorderFactory.createEmptyBorder(5,7,5,7)));
   }
}
