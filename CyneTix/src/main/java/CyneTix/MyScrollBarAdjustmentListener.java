/*
 * Records scroll history for the navigation buttons. Each finished scroll-bar adjustment appends
 * the bar's new value to a Vector of positions and marks the NavigateButtonsPanel's last action as
 * SCROLL. Events that arrive while the thumb is still being dragged are skipped, so a drag is
 * recorded only when it ends. The panel must get this same Vector through its setter so both sides
 * share one history. setNavigateButtonsPanel must be called before the first adjustment.
 */
package CyneTix;

import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

public class MyScrollBarAdjustmentListener implements AdjustmentListener {

    /**
     * Starts empty; setScrollPanePositionVector can swap in a Vector that is shared with the
     * panel.
     */
    private Vector scrollPanePositionVector = new Vector();

    private NavigateButtonsPanel navigateButtonsPanel;

    public void adjustmentValueChanged(AdjustmentEvent evt) {

            Adjustable source = evt.getAdjustable();

            if (evt.getValueIsAdjusting()) {
                //The user is dragging the indicator
                return;
            }

            // Get the type of adjustment.
            int orient = source.getOrientation();
            int type = evt.getAdjustmentType();
            // Every adjustment type reaches the same branch, so unit, block and track moves are
            // all recorded alike.
            switch (type) {
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                default:
                    int value = evt.getValue();
                    // Entries are boxed Integers, which NavigateButtonsPanel casts back with
                    // intValue.
                    scrollPanePositionVector.add(new Integer(value));
                    value = ((Integer) scrollPanePositionVector.lastElement()).intValue();
                    if (navigateButtonsPanel == null) {
                        System.out.println("navigateButtonsPanel IS NULL");
                    }
                    navigateButtonsPanel.setLastAction(navigateButtonsPanel.SCROLL);
                    break;
            }
    }

    public Vector getScrollPanePositionVector() {
        return scrollPanePositionVector;
    }

    public void setScrollPanePositionVector(Vector scrollPanePositionVector) {
        this.scrollPanePositionVector = scrollPanePositionVector;
    }

    public void setNavigateButtonsPanel(NavigateButtonsPanel navigateButtonsPanel) {
        this.navigateButtonsPanel = navigateButtonsPanel;
    }
}
