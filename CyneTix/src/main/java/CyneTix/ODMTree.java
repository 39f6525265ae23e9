package CyneTix;

import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * JTree whose model is built by SAX-parsing an ODM file with XML2Jtree as content handler.
 * setXMLFile must be called before transformXML2Tree.
 */
public class ODMTree extends JTree {

    private File xmlfile;
    private XML2Jtree xmlctr;
    private DefaultTreeModel treeModel;
    private Font myfont = new Font("Arial", Font.BOLD, 11);

    public ODMTree() {
        super();
        setFont(myfont);
    }

    public void setXMLFile(File xmlfile) {
        this.xmlfile = xmlfile;
    }

    public void transformXML2Tree() {

        XMLReader parser = null;

        // The platform's default parser is tried first; Xerces is named only as a fallback.
        try {
            // First, try the default SAX parser
            parser = XMLReaderFactory.createXMLReader();
        } catch (SAXException se) {
            try {
                // if failed, try the Xerces SAX parser
                parser = XMLReaderFactory.createXMLReader
                        ("org.apache.xerces.parsers.SAXParser");
            } catch (SAXException tse) {
                System.out.println("couldn't locate a sax parser " + tse);
                return;
            }
        }

        // do not resolve external entities
        try {
            // Stops the parser from reading files or URLs that the document names as external
            // entities. If the parser rejects a feature, parsing still goes ahead.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException fe) {
            System.out.println("couldn't disable external entities " + fe);
        }

        xmlctr = new XML2Jtree();
        parser.setContentHandler(xmlctr);

        try {
            // parse takes a system ID, so the path is given as a file: URL string.
            parser.parse("file:" + xmlfile.toString());
        }// very confusing, JAXP will freak with leading whitespace
        catch (SAXParseException sper) {
            System.out.println("SAXParseException " + sper +
                    " Check XML file: JAXP pukes with leading " +
                    "whitespace in XML document... ");

            // On any parse error the method returns early, and the tree keeps whatever model it
            // had before.
            return;
        } catch (SAXException sxe) {
            System.out.println("SAXException parsing " + sxe);
            return;

        } catch (IOException ioer) {
            System.out.println("i/o error SAX parsing " + ioer);
            return;
        }

        // at this point parse has already completed
        // if it failed we would have got an exception above

        // let java create a tree model for us
        // do not have to write a TreeNodeModel from scratch
        DefaultMutableTreeNode root = xmlctr.getTree();
        treeModel = new DefaultTreeModel(root);

        // then populate and attach to display...
        setModel(treeModel);
        setShowsRootHandles(true);

    }

    /**
     * Null until transformXML2Tree has completed a parse.
     */
    public TreeModel getTreeModel() {
        return treeModel;
    }
}
