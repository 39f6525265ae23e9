/*
 * Holds a tree node's name, display label, XPath and type, which are fixed once the constructor
 * has run. Each construction prints all four values to standard output. toString returns only the
 * label, which is what default Swing tree and list renderers display.
 */
package CyneTix;

//Define a node object
public class NodeObject {

    private String name = "";
    private String label = "";
    private String xpath = "";
    private String type = "";

    public NodeObject(String name, String label, String xpath, String type) {
        this.name = name;
        this.label = label;
        this.xpath = xpath;
        this.type = type;

        System.out.println("Registering node: name = " + name + " - label = " + label + " - xpath = " + xpath +
                           " - type = " + type);
    }

    public String getName() {
        return name;
    }

    public String getXpath() {
        return xpath;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String toString() {
        return label;
    }
}
