/*
 * Sets option-pane fonts through UIManager, which changes the look-and-feel defaults for every
 * option pane made afterwards and not just this instance. It also shows information and error
 * dialogs through the static showMessageDialog.
 */
package CyneTix;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Message dialogs with the fonts that were set on it.
 */
public class POptionPane extends JOptionPane {

    public void setMessageFont(Font font) {
        UIManager.put("OptionPane.messageFont", font);
    }

    public void setButtonFont(Font font) {
        UIManager.put("OptionPane.buttonFont", font);
    }

    public static void showInfoDialog(Component parent, String title, String message) {
        showMessageDialog(parent, message, title, INFORMATION_MESSAGE);
    }

    public static void showErrorDialog(Component parent, String title, String message) {
        showMessageDialog(parent, message, title, ERROR_MESSAGE);
    }
}
