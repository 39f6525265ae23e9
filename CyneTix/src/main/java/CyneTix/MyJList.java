/*
 * A JList whose tooltip for the hovered item comes from a parallel tooltips array when that array
 * covers every item, and otherwise from the item itself cast to String.
 */
package CyneTix;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

public class MyJList extends JList {

    private String[] tooltips;

    public MyJList() {
    }

    public MyJList(String[] contents) {
        setListData(contents);
    }

    public void setTooltips(String[] tooltips) {
        this.tooltips = tooltips;
    }

    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        int index = locationToIndex(p);
        // -1 when the list holds no items: there is nothing to describe
        if (index < 0) {
            return null;
        }
        // A shorter array is ignored entirely: with 3 items and 2 tooltips, each item shows its
        // own text.
        if (tooltips != null && tooltips.length >= getModel().getSize()) {
            return tooltips[index];
        } else {
            return (String) getModel().getElementAt(index);
        }
    }
}
