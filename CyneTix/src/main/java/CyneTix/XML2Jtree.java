package CyneTix;

import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler that turns the tree-view file (temp.xml) into a tree: each element is one
 * node, whose NodeObject is made from the element's attributes name, label, xpath and type.
 */
public class XML2Jtree extends DefaultHandler {

    private DefaultMutableTreeNode root = null;
    private Stack<DefaultMutableTreeNode> parents = new Stack<DefaultMutableTreeNode>();

    public void startElement(String uri, String localName, String qName, Attributes atts) {
        NodeObject nodeobject = new NodeObject(value(atts, "name"), value(atts, "label"),
                value(atts, "xpath"), value(atts, "type"));
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(nodeobject);
        if (parents.isEmpty()) {
            root = node;
        } else {
            parents.peek().add(node);
        }
        parents.push(node);
    }

    public void endElement(String uri, String localName, String qName) {
        parents.pop();
    }

    private String value(Attributes atts, String name) {
        String value = atts.getValue(name);
        return value == null ? "" : value;
    }

    public DefaultMutableTreeNode getTree() {
        return root;
    }
}
