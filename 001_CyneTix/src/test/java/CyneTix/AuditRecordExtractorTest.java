package CyneTix;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuditRecordExtractorTest {

    /** Records at item and form level: one AuditRecord each, plus an INHERITED copy per ItemData for the form's record. */
    @Test
    public void writesAuditRecordsWithInheritedCopies() throws Exception {
        File out = new File("AuditRecords.xml");
        out.delete();
        SAXParserAuditRecordHandler.main(new String[] { new File(Gui.DATA, "odm12.xml").getPath() });

        NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
                .getDocumentElement().getElementsByTagName("AuditRecord");
        assertEquals(5, records.getLength());
        int inherited = 0;
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            if (record.getAttribute("ElementLevel").equals("INHERITED")) {
                inherited++;
                assertEquals("Form entered", record.getElementsByTagName("ReasonForChange").item(0).getTextContent());
            }
            // the weight record has no reason and no source of its own: nothing carries over from the one before
            if (record.getAttribute("ItemOID").equals("I.WEIGHT") && record.getAttribute("ElementLevel").equals("ItemData")) {
                assertEquals("", text(record, "ReasonForChange"));
                assertEquals("", text(record, "SourceID"));
            }
        }
        assertEquals(2, inherited);
    }

    private String text(Element record, String name) {
        NodeList list = record.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }
}
