/*
 * A plain holder with a getter and setter for each field of one backup entry; the backups build
 * lists of these through WriteUtil.addXmlElementtoList and write them with writXmlFile, and every
 * field stays null or false until it is set.
 */
package de.melverel.diagnostics.transfer.support;

/**
 * One name/value entry of a backup file. The type names the kind of backup (e.g. "sms"), and the
 * last-item flag closes the record the entry belongs to when it is written.
 */
public class XmlDataList {
    private String type;
    private String name;
    private String value;
    private boolean bIsLastItem;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getbIsLastItem() {
        return bIsLastItem;
    }

    public void setbIsLastItem(boolean bIsLastItem) {
        this.bIsLastItem = bIsLastItem;
    }
}
