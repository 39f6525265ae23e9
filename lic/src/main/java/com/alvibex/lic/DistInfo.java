/*
 * Shows a modal dialog that splits a message into lines and shows each as a monospaced label,
 * stacked above a Close button that hides the dialog. The constructor builds the content through
 * init, which adds one row per line through fillTextPanels, then sizes the window from the
 * layout's preferred size plus a margin. The colors passed in are kept in fields so the rows and
 * labels share them.
 */
package com.alvibex.lic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DistInfo extends JDialog
    implements ActionListener
{

    Color BackColor, ForeColor;

    DistInfo(Color back, Color fore, String title, String s)
    {
        // A new JFrame is the owner, and true makes the dialog modal.
        super(new JFrame(), title, true);
        init(back, fore, s);
        Dimension dim = getPreferredSize();
        // Pads the preferred size, so 200 by 100 becomes 230 by 110.
        setSize(dim.width + 30, dim.height + 10);
    }

    private void init(Color back, Color fore, String s)
    {
        StringTokenizer st;
        int i;
        BackColor = back;
        ForeColor = fore;
        setBackground(BackColor);
        setForeground(ForeColor);
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), BorderFactory.createEtchedBorder()));
        panel.setBackground(BackColor);
        getContentPane().add(panel);
        JPanel pbutt = createSubPanel(BackColor);
        pbutt.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        st = new StringTokenizer(s, "\n");
        // Backslash is tried only when the newline split yields no tokens, that is when s is empty
        // or holds only newlines.
        if(st.countTokens() == 0)
            st = new StringTokenizer(s, "\\");
        // The token count sets how many text rows are built, and zero leaves only the button.
        i = st.countTokens();
        JPanel ppText[] = new JPanel[i];
        fillTextPanels(panel, ppText, i, st);
        AbstractButton button = new TextButton("Close");
        button.addActionListener(this);
        pbutt.add(button);
        panel.add(Box.createVerticalStrut(10));
        panel.add(pbutt);
        panel.add(Box.createVerticalStrut(20));
    }

    /**
     * Adds one left-aligned row per token and returns the longest token's length, so lines "ab"
     * and "abcd" give 4.
     */
    private int fillTextPanels(JPanel panel, JPanel ppText[], int i, StringTokenizer st)
    {
        String s = null;
        int j = 0;
        panel.add(Box.createVerticalStrut(10));
        for(int k = 0; k < i; k++)
        {
            ppText[k] = createSubPanel(BackColor);
            panel.add(ppText[k]);
            try
            {
                s = st.nextToken();
            }
            catch(NoSuchElementException e) { }
            ppText[k].add(Box.createHorizontalStrut(10));
            ppText[k].add(createLabel(s));
            ppText[k].add(Box.createHorizontalGlue());
            int l = s.length();
            if(l > j)
                j = l;
        }

        return j;
    }

    private JPanel createSubPanel(Color color)	//create JPanel with BoxLayout.X_AXIS orientation
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(color);
        return panel;
    }

    private JLabel createLabel(String s)	//create Label
    {
        JLabel label = new JLabel(s);
        label.setFont(new Font("Courier New", Font.PLAIN, 12));
        label.setBackground(BackColor);
        label.setForeground(ForeColor);
        return label;
    }

    public void actionPerformed(ActionEvent e)
    {
        if(e.getActionCommand().equals("Close"))
            setVisible(false);
    }
}
