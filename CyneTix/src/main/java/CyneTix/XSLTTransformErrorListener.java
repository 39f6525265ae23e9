/*
 * Collects the warnings, errors and fatal errors reported during an XSLT transformation into one
 * growing text, each entry being a severity header followed by the location and the localized
 * message, and getMessages returns everything gathered so far.
 */
package CyneTix;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class XSLTTransformErrorListener implements ErrorListener
{
    /**
     * Starts empty, so getMessages returns "" when nothing was reported.
     */
    private String message = "";

    //constructor
    public XSLTTransformErrorListener(){};


    public void warning(TransformerException te)
    {
        message += "WARNING:\n";
        treatException(te);
    }

    public void error(TransformerException te)
    {
        message += "ERROR:\n";
        treatException(te);
    }

    public void fatalError(TransformerException te)
    {
        message += "FATAL ERROR:\n";
        treatException(te);
    }

    public String getMessages()
    {
        return message;
    }

    //private methods
    private void treatException(TransformerException te)
    {
        String message_part1 = te.getLocationAsString();
        // Cuts the 14-character "; SystemID: ; " prefix so only the rest of the location is kept;
        // a null location is appended as "null".
        if(message_part1!=null&&message_part1.startsWith("; SystemID: ; "))
            message_part1 = message_part1.substring(14);
        message += message_part1 + "\n";
        message += te.getLocalizedMessage() + "\n";
    }


}//XSLTTransformErrorListener
