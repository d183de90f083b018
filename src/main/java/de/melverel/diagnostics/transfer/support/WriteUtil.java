/*
 * Writes the backup format that XmlPullParserHandler reads back. addXmlElementtoList appends one
 * typed name/value entry with a last-item flag, and writXmlFile serializes such a list as UTF-8
 * XML. The root tag is "backup" + type + "info" and each record tag is "backup" + type, so type
 * "sms" gives a backupsmsinfo element holding backupsms records, each holding one element per
 * entry. An entry flagged last closes its record.
 */
package de.melverel.diagnostics.transfer.support;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class WriteUtil {
    /**
     * used for creating an XmlDataList object and adding it to the given list
     */

    public static void addXmlElementtoList(String sType, String sName, String sValue, ArrayList<XmlDataList> xmlList, boolean bIsLastItem) {

        XmlDataList xmlObj = new XmlDataList();
        xmlObj.setType(sType);
        xmlObj.setName(sName);
        xmlObj.setValue(sValue);
        xmlObj.setbIsLastItem(bIsLastItem);
        xmlList.add(xmlObj);

    }

    /**
     * used for writing the collected data list to xml format; a write error closes the stream and
     * is thrown on to the caller
     */
    public static void writXmlFile(ArrayList<XmlDataList> list, FileOutputStream fos) throws IOException {
        XmlSerializer xmlSerialObj = null;
        try {
            String sRootTag = null;
            String sRecordTag = null;
            boolean bRecordOpen = false;
            boolean headingCreated = false;
            xmlSerialObj = Xml.newSerializer();
            xmlSerialObj.setOutput(fos, "UTF-8");
            xmlSerialObj.startDocument(null, true);
            xmlSerialObj.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // An empty list yields only the XML declaration, with no root element.
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (headingCreated == false) {
                        // Tag names come from the first entry's type only; later types do not
                        // change them.
                        sRootTag = "backup" + list.get(i).getType() + "info";
                        sRecordTag = "backup" + list.get(i).getType();
                        xmlSerialObj.startTag(null, sRootTag);
                        headingCreated = true;
                    }
                    // A record opens at the first entry and again after each entry flagged last.
                    if (bRecordOpen == false) {
                        xmlSerialObj.startTag(null, sRecordTag);
                    }
                    bRecordOpen = true;
                    xmlSerialObj.startTag("", list.get(i).getName());
                    xmlSerialObj.text(list.get(i).getValue());
                    xmlSerialObj.endTag("", list.get(i).getName());
                    if (list.get(i).getbIsLastItem()) {
                        xmlSerialObj.endTag(null, sRecordTag);
                        bRecordOpen = false;
                    }
                }
                xmlSerialObj.endTag(null, sRootTag);
                Log.d("WriteToXML", "Writing process completed");
            }
            xmlSerialObj.endDocument();
            xmlSerialObj.flush();
            // The stream is closed here, so the caller cannot write more to it.
            fos.close();
        } catch (Exception e) {
            // The stream is closed and the original exception rethrown to the caller.
            e.printStackTrace();
            fos.close();
            throw e;
        }

    }
}
