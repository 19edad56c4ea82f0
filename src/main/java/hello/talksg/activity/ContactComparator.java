/*
 * Orders Contact objects by display name, ignoring letter case, so a sorted list reads
 * alphabetically.
 */
package hello.talksg.activity;

import hello.talksg.entity.Contact;

import java.util.Comparator;

/**
 * Compares Contacts to put them alphabetically
 */
class ContactComparator implements Comparator<Contact> {
    public ContactComparator() {}

    @Override
    public int compare(Contact contact1, Contact contact2) {
        return contact1.getDisplayName().compareToIgnoreCase(contact2.getDisplayName());
    }
}
