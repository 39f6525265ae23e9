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
            // text around an entity reference keeps its spaces
            if (record.getAttribute("ItemOID").equals("I.SEX") && record.getAttribute("ElementLevel").equals("ItemData")) {
                assertEquals("Form & scan", text(record, "SourceID"));
            }
            // the weight record has no reason and no source of its own: nothing carries over from the one before
            if (record.getAttribute("ItemOID").equals("I.WEIGHT") && record.getAttribute("ElementLevel").equals("ItemData")) {
                assertEquals("", text(record, "ReasonForChange"));
                assertEquals("", text(record, "SourceID"));
            }
        }
        assertEquals(2, inherited);
    }

    /** ODM 1.3: records in the AuditRecords block complete the typed ItemData that name them by ID. */
    @Test
    public void recordsNamedByIdTakeOnlyTheirOwnDetails() throws Exception {
        File out = new File("AuditRecords.xml");
        out.delete();
        SAXParserAuditRecordHandler.main(new String[] { new File(Gui.DATA, "odm13.xml").getPath() });

        NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
                .getDocumentElement().getElementsByTagName("AuditRecord");
        int named = 0;
        for (int i = 0; i < records.getLength(); i++) {
            Element record = (Element) records.item(i);
            if (record.getAttribute("ID").equals("AR.1")) {
                named++;
                assertEquals("re-measured", text(record, "ReasonForChange"));
            }
            // AR.2 has no reason: the one of AR.1 before it does not carry over
            if (record.getAttribute("ID").equals("AR.2")) {
                named++;
                assertEquals("2007-05-03T08:20:00", text(record, "DateTimeStamp"));
                assertEquals("", text(record, "ReasonForChange"));
            }
        }
        assertEquals(2, named);
    }

    private String text(Element record, String name) {
        NodeList list = record.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }
}
