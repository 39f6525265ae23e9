package CyneTix;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Emitter;

import org.w3c.dom.Document;

/**
 * The class responsible for XSLT transformations
 *
 */

public class XSLTTransformer
{
    private String stylesheetFileLocation=null;
    private File stylesheetFile = null;
    private Document xmlDOM;
    private File xmlFile;
    private boolean useSaxon;
    private String[] stylesheetparameter;
    /**
     * Holds {name, value} arrays in the order added. A repeated name is set again, so its last
     * value wins.
     */
    private Vector stylesheetParameterVector = new Vector();

    private Source xmlSource=null;
    private Source xsltSource=null;

    //error messages
    private String messages;
    private String errorMessages="";

    //variables necessary for timing
    private Calendar cal;

    //constructor
    public XSLTTransformer(){
        stylesheetparameter = new String[]{"",""};
    }

    //public methods
    /**used to set the file that contains the xsl style sheet*/

    public boolean setStylesheetFileLocation(String stylesheetFileLocation)
    {
        this.stylesheetFileLocation = stylesheetFileLocation;
        stylesheetFile = new File(stylesheetFileLocation);
        xsltSource = new StreamSource(stylesheetFile);
        // xsltSource is replaced even when the path is not a regular file and this returns false.
        return stylesheetFile.isFile();
    }

    /** perform the transformation on the input xml file or DOM into a DOM tree (for screen display) */
    public Document transform()
    {
        printTime();
        DOMResult result = null;
        Document resultDOM = null;

        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            resultDOM = builder.newDocument();

        } catch(Exception e)
        {System.out.println("Class XSLTTransformer: unable to create DocumentBuilder instance");}

        // The output is written into resultDOM through this DOMResult, so resultDOM is what
        // callers receive.
        result = new DOMResult(resultDOM);
        result = (DOMResult)doTransform(result);
        printTime();
        return resultDOM;
    }

    /** perform the transformation on the input xml file or DOM into a StreamResult */
    public void transform(File outputFile)
    {
        StreamResult result = new StreamResult(outputFile);
        result = (StreamResult)doTransform(result);
    }

    /** do the actual transformation */
    private Result doTransform(Result transformResult)
    {
        // This property is JVM-wide and is never cleared here, so once set it also applies to
        // later transformations with useSaxon false.
        if(useSaxon)
            System.setProperty("javax.xml.transform.TransformerFactory","net.sf.saxon.TransformerFactoryImpl");
        TransformerFactory tFactory = TransformerFactory.newInstance();
        XSLTTransformErrorListener myErrorListener = new XSLTTransformErrorListener();
        tFactory.setErrorListener(myErrorListener);
        try{
            Transformer transformer = tFactory.newTransformer(xsltSource);
            // With a Saxon transformer, xsl:message output goes to sw and is kept as the tracing
            // text; another processor keeps its own way of reporting messages.
            StringWriter sw = new StringWriter();
            if(transformer instanceof Controller)
            {
                Controller control = (Controller)transformer;
                Emitter emitter = control.makeMessageEmitter();
                emitter.setWriter(sw);
            }

            //set stylesheet parameters-if any
            for(int i=0;i<stylesheetParameterVector.size();i++)
            {
                String[] parameter = (String[])stylesheetParameterVector.elementAt(i);
                System.out.println(parameter[0] + " - "+ parameter[1]);
                transformer.setParameter(parameter[0],parameter[1]);
            }

            transformer.transform(xmlSource,transformResult);

            // Only reached on success. After a failure getMessages keeps its previous value, which
            // is null before the first success.
            messages = sw.toString();
        }
        catch (TransformerConfigurationException tce){
            errorMessages+="TRANSFORMATION ERROR: "+tce.getLocalizedMessage();
        }
        catch (TransformerException te){
            String transform_error_message="";
            String message_part1 = te.getMessageAndLocation();

            // The combined text starts with "null" when the exception has no message, and those 4
            // characters are dropped.
            if(message_part1!=null&&message_part1.startsWith("null"))
                message_part1 = message_part1.substring(4);
            transform_error_message+=message_part1;
            errorMessages+="TRANSFORMATION ERROR: "+transform_error_message;
        }

        // Listener text is appended whether or not the transformation succeeded. errorMessages is
        // never reset, so it gathers errors from every call.
        errorMessages+=myErrorListener.getMessages();

        return transformResult;
    }

    /** sets the xml dom to be transformed - in case XML input is in the form of a dom tree */
    public void setXMLDOM(Document xmlDOM)
    {
        this.xmlDOM = xmlDOM;
        xmlSource = new DOMSource(xmlDOM);
    }

    /** sets the input file for the transformation process */
    public void setXMLInputFile(File xmlFile)
    {
        this.xmlFile = xmlFile;
        xmlSource = new StreamSource(xmlFile);
    }

    /** sets whether to use Saxon xslt processor or not */
    public void setUseSaxon(boolean tf)
    {
        useSaxon = tf;
    }

    /** used to set the original xml source file as a String */
    public void setXMLString(String input)
    {
        StringReader sr = new StringReader(input);
        xmlSource = new StreamSource(sr);
    }

    /** used to set the xml style sheet file as a String */
    public void setXSLTString(String input)
    {
        StringReader sr = new StringReader(input);
        xsltSource = new StreamSource(sr);
    }

    /**allows setting of stylesheet parameters*/
    public void addStylesheetParameter(String parameter, String value)
    {
        // A new array per call is needed because the vector keeps the reference. Reusing one array
        // would make every entry the last pair.
        stylesheetparameter = new String[2];
        stylesheetparameter[0] = parameter;
        stylesheetparameter[1] = value;
        stylesheetParameterVector.add(stylesheetparameter);
    }

    /** returns error messages if any */
    public String getErrorMessages()
    {
        return errorMessages;
    }

    /** returns tracing info */
    public String getMessages()
    {
        return messages;
    }

    //private methods
    private void printTime()
    {
        cal = new GregorianCalendar();
        long beforeParsing = cal.get(Calendar.SECOND);
        long beforeParsingmilli = cal.get(Calendar.MILLISECOND);
    }

} //XSLTTransformer
