/*
 * Parses a backup XML stream into a flat list of name/value entries. The whole stream is read into
 * a string and run through a pull parser without namespace processing, and each closing element
 * with non-empty text becomes an XmlDataList carrying its tag name, that text and a type. Record
 * tags and any tag starting with "backup" produce no entry, so record boundaries are not kept and
 * callers rebuild records from entry names. Entries collect in an instance field, so a second
 * parse on the same handler appends to the first result.
 */
package de.melverel.diagnostics.transfer.support;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParserHandler {
    private ArrayList<XmlDataList> xmlAllListData = new ArrayList<XmlDataList>();
    private XmlDataList xmlListDataObj;
    private String sTagname, sFinalTagname;

    public XmlPullParserHandler() {
        xmlAllListData = new ArrayList<XmlDataList>();
    }

    /**
     * @usage:used for parsing a backup XML stream into a flat list of name/value entries
     */
    public ArrayList<XmlDataList> parse(InputStream is, String sTagName) throws Exception {
        this.sTagname = sTagName;
        // The type is the given tag without "backup", trimmed: "backupsms" and "sms" both give
        // "sms".
        sFinalTagname = sTagName.replace("backup", "");
        sFinalTagname = sFinalTagname.trim();

        String sText = null;
        BufferedReader bReader = new BufferedReader(new InputStreamReader(is));

        try {
            String line = bReader.readLine();
            String xml = "";

            // Lines are joined with line feeds, as XML reads line breaks. The stream is decoded with
            // the platform default charset.
            while (line != null) {
                xml += line + "\n";
                line = bReader.readLine();
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String sElementName = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (sElementName.equalsIgnoreCase(sTagname)) {
                            xmlListDataObj = new XmlDataList();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // sText is not cleared after use, so an end tag with no text of its own is
                        // paired with the latest text seen, which may be whitespace between tags.
                        sText = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // Record-tag and "backup"-prefixed end tags are skipped before the text
                        // check, e.g. backupsms when parsing for "sms".
                        if (sElementName.equalsIgnoreCase(sTagname)) {
                        } else if (sElementName.startsWith("backup")) {
                        } else if (!(sText.equals(""))) {
                            xmlListDataObj = new XmlDataList();
                            xmlListDataObj.setType(sFinalTagname);
                            xmlListDataObj.setName(sElementName);
                            xmlListDataObj.setValue(sText);
                            xmlAllListData.add(xmlListDataObj);
                        }
                        break;
                }

                eventType = xpp.next();
            }

        } catch (Exception e) {
            // Any error, including text missing before the first end tag, is thrown on to the caller.
            e.printStackTrace();
            throw e;
        }

        // Returns the accumulated field itself, not a copy.
        return xmlAllListData;
    }


}
