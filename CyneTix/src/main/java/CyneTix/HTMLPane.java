package CyneTix;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * HTMLPane is a fairly simple extension of JEditorPane which
 * allows for the handling of ACTIVATED HyperlinkEvents by
 * scrolling to internal HTML links.
 */
public class HTMLPane extends JEditorPane implements HyperlinkListener {
    /**
     * constructor
     */
    public HTMLPane() {
        super();

        // JEditorPane delivers hyperlink events only while it is not editable, so hyperlinkUpdate
        // depends on this.
        setEditable(false);
        setContentType("text/html");
        addHyperlinkListener(this);
    }

    /**
     * Set the contents of the HTMLPane to the given HTML text
     */
    public void setHTMLDoc(String html) {
        // A failure is only logged. The method returns before resetting the caret, and nothing is
        // thrown to the caller.
        try {
            setText(html);
        } catch (Exception e) {
            System.out.println("HTMLPane: invalid HTML");
            return;
        }
        // Moves the caret to the start so the new document is shown from the top.
        setCaretPosition(0);
    }
    
    public void setWorkingHTML() {
        try {
            setText("<html><h2>Working</h2></html>");
        } catch (Exception e) {
            System.out.println("HTMLPane: invalid HTML");
            return;
        }
        setCaretPosition(0);
        // The status messages also force the pane visible, whereas setHTMLDoc leaves visibility
        // unchanged.
        setVisible(true);
    }
    
    public void setCollectingHTML() {
        try {
            setText("<html><h2>Collecting data ...</h2></html>");
        } catch (Exception e) {
            System.out.println("HTMLPane: invalid HTML");
            return;
        }
        setCaretPosition(0);
        setVisible(true);
    }

    public void setBlankHTML() {
        try {
            setText("<html><h2></h2></html>");
        } catch (Exception e) {
            System.out.println("HTMLPane: invalid HTML");
            return;
        }
        setCaretPosition(0);
        setVisible(true);
    }
    
	/**
	 * Show a message that no data is available
	 */
    public void setNoDataAvailable() {
        try {
            setText("<html><h2>No data available</h2></html>");
        } catch (Exception e) {
            System.out.println("HTMLPane: invalid HTML");
            return;
        }
        setCaretPosition(0);
        setVisible(true);
    }

    /**
     * If the event is a hypertext link (href) within the document, this method
     * will scroll the textpane to that anchor. Other links are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only clicks are handled; ENTERED and EXITED hover events are ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String eventdescription = event.getDescription();
            System.out.println("hyperlink event description = " + eventdescription);
            // Only in-document "#name" links scroll, to the anchor with that name. Any other link
            // does nothing.
            if (eventdescription.startsWith("#")) { // "local" link within the same HTML text
                final String reference = eventdescription.substring(1);
                scrollToReference(reference);

            }
        }
        return;
    }

}
