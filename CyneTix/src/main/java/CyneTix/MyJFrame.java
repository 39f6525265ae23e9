/*
 * A JFrame that both constructors give the same window icon, read from a GIF resource that sits
 * beside this class.
 */
package CyneTix;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class MyJFrame extends JFrame {

    public MyJFrame(String title) {

        setTitle(title);

        // sets icon images
        setIcon();

    }

    public MyJFrame() {
        // sets icon images
        setIcon();

    }

    private void setIcon() {

        ImageIcon icon = new ImageIcon(MyJFrame.class.getResource("xml4pharma1.gif"));

        setIconImage(icon.getImage());

    }

}
