/*
 * Configures ProviderBackup for phone numbers under handle 1, with one "contacts" record per phone
 * row, so a contact with several numbers yields several records with the same name.
 */
package de.melverel.diagnostics.transfer.backup;

import android.provider.ContactsContract;

/**
 * Backs up the contacts' phone numbers: one record a number with the contact's name.
 */
public class ContactsBackup extends ProviderBackup {
    public ContactsBackup() {
        super(1, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "contacts", "ContactsBackup.xml",
                new String[]{"name", "number", "type"},
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
    }
}
