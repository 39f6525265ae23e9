package CyneTix;

import java.util.LinkedHashSet;

/**
 * String helpers shared by the query, search and subset code.
 */
public class Utilities {

    /**
     * True if text holds searchtext; false if either is null.
     */
    public boolean contains(String text, String searchtext) {
        return text != null && searchtext != null && text.indexOf(searchtext) >= 0;
    }

    /**
     * The strings of the array without repeats, in the order of their first occurrence.
     */
    public String[] getUniqueStrings(String[] strings) {
        LinkedHashSet<String> unique = new LinkedHashSet<String>();
        for (String s : strings) {
            unique.add(s);
        }
        return unique.toArray(new String[unique.size()]);
    }

    /**
     * The value with '&', '<' and both quotes as references, fit for element text and for an
     * attribute value in either kind of quotes.
     */
    public String escapeXML(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
