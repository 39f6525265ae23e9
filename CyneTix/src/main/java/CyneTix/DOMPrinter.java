package CyneTix;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes a DOM document to a file (such as resultdoc.xml), or a node to the console for debugging.
 */
public class DOMPrinter {

    private Document document;
    private File file;

    public DOMPrinter() {
    }

    public DOMPrinter(Document document, File file) {
        this.document = document;
        this.file = file;
    }

    /**
     * Writes the document to the file. Without a document (a failed query) nothing is written.
     */
    public void printDomDocument() {
        if (document == null) return;
        try {
            serializer().transform(new DOMSource(document), new StreamResult(file));
        } catch (TransformerException e) {
            System.out.println("could not write " + file + ": " + e.getMessage());
        }
    }

    /**
     * Prints the node and its descendants to the console.
     */
    public void printNode(Node node) {
        try {
            serializer().transform(new DOMSource(node), new StreamResult(System.out));
            System.out.println();
        } catch (TransformerException e) {
            System.out.println("could not print node: " + e.getMessage());
        }
    }

    private Transformer serializer() throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        return transformer;
    }
}
