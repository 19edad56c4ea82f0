/*
 * Reads the device address book and its contact groups through the Android contacts provider,
 * turns them into Contact entities, and keeps an OrmLite contact table in step with them.
 * loadContacts builds a multimap keyed by Android id that holds phone contacts (type 0) and groups
 * (type 1, whose canonical phone holds comma-joined member ids). syncWithDB or syncWithDBV2 then
 * diff that map against the stored rows and return the canonical phones to add to and remove from
 * the recipient list. The remaining helpers turn comma-joined group ids and phone strings into
 * display text or Contact lists, and turn Contact lists back into such strings.
 */
package hello.talksg.core.helper;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;

import com.google.common.collect.HashMultimap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.User;
import hello.talksg.util.TalkSGUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * One shared instance per application, so myCountryCode and myPhone written by loadContacts are
 * seen by every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ContactHelper extends GenericContextHelper {

    @Bean
    DatabaseHelper dbHelper;

    @Pref
    TalkSGPref_ mPref;

    /**
     * Access to the contact table keyed by its Long primary key; every database method below goes
     * through it.
     */
    private Dao<Contact, Long> contactDao;
    /**
     * Country code used to canonicalize phone numbers; rewritten on each loadContacts call from
     * the cached user.
     */
    private String myCountryCode;
    /**
     * The user's own mobile with the country code prefix removed when it has one; passed to phone
     * canonicalization.
     */
    private String myPhone;

    /**
     * Joins group ids, group member Android ids and recipient phones into single strings, and
     * splits them apart again.
     */
    public final static String GROUP_CONTACT_SEPARATOR = ",";

    /**
     * Runs once injection is done, so dbHelper is available here; on SQLException the error is
     * logged and contactDao is left unassigned.
     */
    @AfterInject
    public void initialize() {
        try {
            contactDao = dbHelper.getContactDao();
        } catch (SQLException e) {
            TalkSGUtil.e("Unable to get ContactDao", e);
        }
    }

    /**
     * Two passes: first each phone number of each device contact becomes a type 0 Contact under
     * its Android contact id, then each visible group with at least one loaded member becomes a
     * type 1 Contact under the group's own id. Groups and contacts share one key space, so a
     * multimap is needed. Errors are logged and whatever was collected so far is returned.
     */
    public HashMultimap<Long, Contact> loadContacts() {
        TalkSGUtil.d("ContactHelper.loadContacts()!!!!");
        final HashMultimap<Long, Contact> result = HashMultimap.create();
        // Hash codes of contacts already put in the result; a later contact with the same hashCode
        // is dropped and the first one kept.
        final HashSet<Integer> existingHashes = new HashSet<Integer>();

        Cursor cursor = null;
        cursor = getContacts();

        User user = TsCacheHelper_.getInstance_(context).getUser();

        // Without a stored country code the fixed default below is used.
        if (user.getCountryCode() != null) {
            myCountryCode = user.getCountryCode();
        } else {
            myCountryCode = "+65";
        }

        // Example: country code "+65" and mobile "+6581234567" give myPhone "81234567"; a mobile
        // without that prefix is used unchanged.
        if (user.getMobile().startsWith(myCountryCode)) {
            myPhone = user.getMobile().substring(myCountryCode.length());
        } else {
            myPhone = user.getMobile();
        }

        TalkSGUtil.i("countryCode = " + myCountryCode + ", phone = " + myPhone);

        // retrieve contact from phone
        try {
            // A null or empty cursor skips straight to the group pass.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    // Per-contact try, so an exception on one contact is logged and the loop moves
                    // on to the next contact.
                    try {
                    long androidContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int photoId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // The provider sets this flag to 1 when the contact has at least one number;
                    // other contacts produce no entries.
                    if (hasPhone == 1) {
                        Cursor phones = null;

                        try {
                            phones = getPhone(androidContactId);

                            if (null != phones && phones.moveToFirst()) {
                                do {
                                    String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // A null result means the number is left out; only numbers
                                    // that canonicalize become entries.
                                    String canonicalizedPhone = TalkSGUtil.canonicalizePhoneByInput(phone, myCountryCode, myPhone);

                                    if (canonicalizedPhone != null) {
                                        Contact contact = new Contact();
                                        contact.setAndroidContactId(androidContactId);
                                        contact.setDisplayName(displayName);
                                        // Type 0 marks a single phone contact; groups use 1 and ad
                                        // hoc recipients built elsewhere use 2.
                                        contact.setType(0);
                                        contact.setPhone(phone);
                                        contact.setCanonicalPhone(canonicalizedPhone);
                                        contact.setPhoneType(phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                                        // Adds two more provider queries per number: structured
                                        // names and, when photoId is not 0, the photo blob.
                                        contact = fillOtherContactInfo(contact, photoId);

                                        // An empty or null display name throws here; the
                                        // per-contact catch logs it and the rest of that contact's
                                        // numbers are skipped.
                                        int firstDigit = displayName.charAt(0);
                                        String firstName = contact.getFirstName();

                                        // capitalize a leading lowercase latin letter of the display name
                                        if (firstDigit >= 'a' && firstDigit <= 'z') {
                                            // Shifts an ASCII lowercase letter to uppercase, e.g.
                                            // 'j' minus 'a' plus 'A' gives 'J'; other first
                                            // characters are left alone.
                                            char firstLetterUppercase = (char) (firstDigit - 'a' + 'A');
                                            contact.setDisplayName(firstLetterUppercase + displayName.substring(1));
                                            // The first name's own first character is capitalized
                                            // as well.
                                            if (firstName != null && firstName.length() > 0) {
                                                contact.setFirstName(Character.toUpperCase(firstName.charAt(0)) + firstName.substring(1));
                                            }
                                        }

                                        // Relies on Contact.hashCode, so the same number listed
                                        // twice under one contact can collapse into a single
                                        // entry.
                                        if (!existingHashes.contains(contact.hashCode())) {
                                            result.put(androidContactId, contact);
                                            existingHashes.add(contact.hashCode());
                                        }
                                    }

                                } while(phones.moveToNext());
                            }
                        } finally {
                            // Closed in finally so the per-number cursor is released even when a
                            // row throws.
                            if (phones != null) {
                                phones.close();
                            }
                        }
                    }
                    } catch (Exception ex) {
                        TalkSGUtil.e("ContactHelper loading contact has problem", ex);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            TalkSGUtil.e("ContactHelper loading contact has problem", ex);

        } finally {
            TalkSGUtil.closeCursor(cursor);
        }

        // Copied before any group is put in, so the membership check below matches only loaded
        // phone contacts and never group ids.
        final Set<Long> contactIds = new HashSet<Long>(result.keySet());
        Cursor groups = null;
        groups = getGroups();

        // retrieve group from phone (no contactId) and replace with real contactId from loaded contacts
        try {
            if (null != groups && groups.moveToFirst()) {
                do {
                    Contact c = new Contact();
                    // The group's own row id becomes the key; it may equal a contact's id, in
                    // which case both sit under the same multimap key.
                    long androidContactId = groups.getLong(groups.getColumnIndex(ContactsContract.Groups._ID));

                    c.setAndroidContactId(androidContactId);
                    c.setDisplayName(groups.getString(groups.getColumnIndex(ContactsContract.Groups.TITLE)));
                    c.setType(1);

                    Cursor groupContacts = null;

                    try {
                        groupContacts = getGroupContacts(c.getAndroidContactId());

                        if (null != groupContacts && groupContacts.moveToFirst()) {
                            // Built as ",12,15" with a leading separator; readers split it and
                            // skip the empty first part.
                            StringBuilder canonicalizedContactIdStr = new StringBuilder();
                            ArrayList<String> displayNames = new ArrayList<String>();
                            // Tracks Android ids already named, so a member with several numbers
                            // adds its name only once.
                            HashSet<Long> addedDisplayNames = new HashSet<Long>();

                            do {
                                long contactId = groupContacts.getLong(groupContacts.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID));

                                // check whether contactid in groupcontact is in loaded contact
                                if (contactIds.contains(contactId)) {
                                    canonicalizedContactIdStr.append(GROUP_CONTACT_SEPARATOR).append(contactId);
                                    // May also return a group stored earlier under the same key,
                                    // which is why non-type-0 entries are skipped below.
                                    Set<Contact> contacts = result.get(contactId);
                                    // add groupid to result contact
                                    for (Contact contact : contacts) {
                                        if (contact.getType() != 0) {
                                            continue;
                                        }
                                        if (!addedDisplayNames.contains(contact.getAndroidContactId())) {
                                            addedDisplayNames.add(contact.getAndroidContactId());
                                            displayNames.add(contact.getDisplayName());
                                        }

                                        // Accumulates the ids of every group the contact belongs
                                        // to, e.g. "3" after group 3 and "3,7" after group 7.
                                        String existingGroupId = contact.getGroupId();
                                        if (existingGroupId == null || existingGroupId.length() == 0) {
                                            contact.setGroupId(String.valueOf(androidContactId).trim());
                                        } else {
                                            String appendedGroupId = (existingGroupId + GROUP_CONTACT_SEPARATOR + androidContactId).trim();
                                            contact.setGroupId(appendedGroupId);
                                        }
                                    }
                                }
                            } while (groupContacts.moveToNext());

                            String contactIdStr = canonicalizedContactIdStr.toString();

                            // Groups with no loaded member are not put in the result.
                            if (contactIdStr.length() > 0) {
                                c.setCanonicalPhone(contactIdStr);
                                result.put(androidContactId, c);

                                // Members A, B give "A and B"; A, B, C, D give "A and 3 others".
                                // The summary is stored in the phone field.
                                StringBuilder groupDisplayName = new StringBuilder().append(displayNames.get(0));
                                if (displayNames.size() == 2) {
                                    groupDisplayName.append(" and ").append(displayNames.get(1));
                                } else if (displayNames.size() > 2) {
                                    groupDisplayName.append(" and ").append(displayNames.size() - 1).append(" others");
                                }
                                c.setPhone(groupDisplayName.toString());
                            }
                        }
                    } finally {
                        TalkSGUtil.closeCursor(groupContacts);
                    }
                } while (groups.moveToNext());
            }
        } catch (Exception ex) {
            TalkSGUtil.e("ContactHelper loading groups has problem", ex);

        } finally {
            TalkSGUtil.closeCursor(groups);
        }

        return result;
    }

    /**
     * Loads the structured name and photo of one contact into the given object and returns the
     * same object. When several name rows exist the last one read wins.
     */
    private Contact fillOtherContactInfo(Contact contact, int photoId) {

        Cursor names = null;
        Cursor photos = null;

        try {
            // fill names
            names = getNames(contact.getAndroidContactId());
            if (null != names && names.moveToFirst()) {
                do {
                    contact.setFirstName(names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                    contact.setMiddleName(names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                    contact.setLastName(names.getString(names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                } while (names.moveToNext());
            }
        } finally {
            TalkSGUtil.closeCursor(names);
        }

        // fill photo
        if (photoId != 0) {
            try {
                photos = getPhoto(photoId);
                if (null != photos && photos.moveToFirst()) {
                    // The photo bytes are read from the DATA15 column of the data row whose id is
                    // photoId.
                    contact.setPhoto(photos.getBlob(photos.getColumnIndex(ContactsContract.Data.DATA15)));
                }
            } finally {
                TalkSGUtil.closeCursor(photos);
            }
        }

        return contact;
    }

    /**
     * Saves each contact with createIfNotExists and returns the stored rows keyed by database id.
     * A null argument returns null; an SQLException stops the loop and the partially filled map is
     * returned.
     */
    public HashMap<Long, Contact> storeToDB(HashMultimap<Long, Contact> contactsFromPhone) {
        if (contactsFromPhone == null) {
            return null;
        }

        HashMap<Long, Contact> idMap = new HashMap<Long, Contact>();

        try {
            for (Contact c : contactsFromPhone.values()) {
                Contact stored = contactDao.createIfNotExists(c);
                idMap.put(stored.getId(), stored);
            }

        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while store contacts to DB", e);
        }

        return idMap;
    }

    /**
     * Deletes every row, contacts and groups alike; errors are only logged.
     */
    public void purgeAll() {
        try {
            contactDao.deleteBuilder().delete();
        } catch (SQLException e) {
            TalkSGUtil.e("Fail to delete all contacts.", e);
        }
    }

    /**
     * Merge walk over two lists sorted the same way: the stored rows and the freshly loaded ones.
     * Returns two lists, canonical phones to add first and phones to delete second; only type 0
     * entries contribute phones. The walk assumes the SQL ordering in
     * getAllContactsAndGroupsSorted agrees with Contact.compareTo.
     */
    public List<List<String>> syncWithDB(HashMultimap<Long, Contact> contactsFromPhone) {
        List<List<String>> result = new ArrayList<List<String>>(2);
        List<String> addToRecp = new ArrayList<String>();
        List<String> deleteFromRecp = new ArrayList<String>();

        result.add(addToRecp);
        result.add(deleteFromRecp);

        Collection<Contact> list = contactsFromPhone.values();
        List<Contact> fromDb = getAllContactsAndGroupsSorted();

        // First sync: everything is stored and every loaded phone contact counts as added.
        if (fromDb == null || fromDb.size() == 0) {
            storeToDB(contactsFromPhone);

            for (Contact contact : list) {
                if (contact.getType() == 0) {
                    String phone = contact.getCanonicalPhone();
                    addToRecp.add(phone);
                }
            }

            return result;
        }

        // Nothing on the device: the table is emptied and every stored phone contact counts as
        // deleted.
        if (list.size() == 0) {
            try {
                contactDao.deleteBuilder().delete();
            } catch (SQLException e) {
                TalkSGUtil.e("SQLException while delete all contacts from db", e);
            }

            for (Contact contact : fromDb) {
                if (contact.getType() == 0) {
                    deleteFromRecp.add(contact.getCanonicalPhone());
                }
            }
            return result;
        }

        List<Contact> fromPhone = new ArrayList<Contact>();
        fromPhone.addAll(list);
        // Sorted by Contact.compareTo so both lists can be walked in step.
        Collections.sort(fromPhone);

        // Phones still present on the device; used at the end to keep them out of the delete list.
        HashSet<String> existingKeys = new HashSet<String>();

        try {
            int i = 0, j = 0;

            while (i < fromDb.size() && j < fromPhone.size()) {
                Contact contactFromDb = fromDb.get(i);
                Contact contactFromPhone = fromPhone.get(j);

                String phoneNo = contactFromPhone.getCanonicalPhone();
                Contact c = contactFromPhone;
                existingKeys.add(phoneNo);

                // Identical rows need no change, so both cursors move on.
                if (contactFromDb.equals(contactFromPhone)) {
                    i++;
                    j++;

                } else {
                    TalkSGUtil.i("fromDb = " + contactFromDb + "; fromPhone = " + contactFromPhone);
                    int order = contactFromDb.compareTo(contactFromPhone);

                    // Stored row sorts first, so it has no counterpart on the device and is
                    // deleted.
                    if (order < 0) {
                        TalkSGUtil.i("to delete from db");
                        i++;
                        contactDao.deleteById(contactFromDb.getId());
                        if (contactFromDb.getType() == 0) {
                            String orginalPhone = contactFromDb.getCanonicalPhone();
                            deleteFromRecp.add(orginalPhone);
                        }

                    } else if (order > 0) {
                        TalkSGUtil.i("to add to db");
                        j++;
                        c = contactDao.createIfNotExists(c);
                        if (c.getType() == 0) {
                            String orginalPhone = c.getCanonicalPhone();
                            addToRecp.add(orginalPhone);

                        }
                    } else {
                        // Same sort position but not equal: the device entry takes over the stored
                        // row's id and overwrites it.
                        TalkSGUtil.i("to update db");
                        i++;
                        j++;
                        c.setId(contactFromDb.getId());
                        contactDao.update(c);
                    }

                }

                // Once one list runs out, the rest of the other is handled in bulk: remaining
                // device entries are stored and added, remaining stored rows are deleted.
                if (i >= fromDb.size()) {
                    for (; j < fromPhone.size(); j++) {
                        c = fromPhone.get(j);
                        phoneNo = c.getCanonicalPhone();
                        existingKeys.add(phoneNo);

                        c = contactDao.createIfNotExists(c);
                        if (c.getType() == 0) {
                            String orginalPhone = c.getCanonicalPhone();
                            addToRecp.add(orginalPhone);
                        }
                    }

                } else if (j >= fromPhone.size()) {
                    for (; i < fromDb.size(); i++) {
                        c = fromDb.get(i);
                        contactDao.delete(c);
                        if (c.getType() == 0) {
                            String orginalPhone = c.getCanonicalPhone();
                            deleteFromRecp.add(orginalPhone);
                        }
                    }
                }
            }

        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while store contacts to DB", e);
        }

        TalkSGUtil.i("sync almost done ...");

        // A phone that was deleted under one entry but still exists under another, such as a
        // renamed contact, is not reported as deleted.
        deleteFromRecp.removeAll(existingKeys);

        TalkSGUtil.i("sync finished ...");

        return result;
    }

    /**
     * Same contract as syncWithDB, but stored rows are matched to device entries by hashCode
     * instead of sort order. Matched rows are updated when they differ, unmatched type 0 rows are
     * deleted, and leftover type 0 device entries are created. Stored groups without a match and
     * new device groups are neither deleted nor created here.
     */
    public List<List<String>> syncWithDBV2(HashMultimap<Long, Contact> contactsFromPhone) {
        List<List<String>> result = new ArrayList<List<String>>(2);
        List<String> addToRecp = new ArrayList<String>();
        List<String> deleteFromRecp = new ArrayList<String>();

        result.add(addToRecp);
        result.add(deleteFromRecp);

        Collection<Contact> list = contactsFromPhone.values();
        List<Contact> fromDb = getAllContactsAndGroupsSorted();

        if (fromDb == null || fromDb.size() == 0) {
            storeToDB(contactsFromPhone);

            for (Contact contact : list) {
                if (contact.getType() == 0) {
                    String phone = contact.getCanonicalPhone();
                    addToRecp.add(phone);
                }
            }

            return result;
        }

        if (list.size() == 0) {
            try {
                contactDao.deleteBuilder().delete();
            } catch (SQLException e) {
                TalkSGUtil.e("SQLException while delete all contacts from db", e);
            }

            for (Contact contact : fromDb) {
                if (contact.getType() == 0) {
                    deleteFromRecp.add(contact.getCanonicalPhone());
                }
            }
            return result;
        }

        // Device entries by hashCode; when two share a hash, the first is kept and the second is
        // logged and skipped.
        SparseArray<Contact> hashCodeMap = new SparseArray<Contact>();

        for (Contact contact : list) {
            int hash = contact.hashCode();

            if (hashCodeMap.get(hash) != null) {
                TalkSGUtil.w("same hashcode found for different contacts... disaster!!!");
                TalkSGUtil.w("Contact = " + contact);
                continue;

            } else {
                hashCodeMap.put(hash, contact);
            }
        }

        List<Contact> fromPhone = new ArrayList<Contact>();
        fromPhone.addAll(list);
        Collections.sort(fromPhone);

        HashSet<String> existingKeys = new HashSet<String>();

        // scan contact against contact from db
        try {
            for (Contact contactFromDb : fromDb) {
                int dbHashCode = contactFromDb.hashCode();
                // The lookup below tests the same key again; a non-null value means a device entry
                // matches this stored row.
                Contact subsitute = hashCodeMap.get(dbHashCode);

                if (hashCodeMap.get(dbHashCode) != null) {
                    Contact contact = subsitute;

                    if (!contactFromDb.equals(contact)) {
                        // Copies the stored id onto the device entry so the update rewrites that
                        // existing row.
                        contact.setId(contactFromDb.getId());
                        contactDao.update(contact);
                        TalkSGUtil.i("updated " + contact);
                    }

                    existingKeys.add(contact.getCanonicalPhone());
                    // Removed so that whatever is left after the scan has no stored counterpart.
                    hashCodeMap.remove(dbHashCode);

                } else {
                    if (contactFromDb.getType() == 0) {
                        contactDao.deleteById(contactFromDb.getId());
                        deleteFromRecp.add(contactFromDb.getCanonicalPhone());
                        TalkSGUtil.i("deleted " + contactFromDb);
                    }
                }
            }

            // remaining is to be added recipient
            for (int i = 0; i < hashCodeMap.size(); i++) {
                Contact contact = hashCodeMap.valueAt(i);
                if (contact.getType() == 0) {
                    contactDao.createIfNotExists(contact);
                    addToRecp.add(contact.getCanonicalPhone());
                    existingKeys.add(contact.getCanonicalPhone());
                    TalkSGUtil.i("added " + contact);
                }
            }
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while store contacts to DB", e);
        }

        TalkSGUtil.i("sync almost done ...");

        deleteFromRecp.removeAll(existingKeys);

        TalkSGUtil.i("sync finished ...");

        return result;
    }

    /**
     * Marks each stored group registered only when every stored row of every member is registered,
     * and writes the flag only when it changes. Example: members ",12,15" skip the empty part, 12
     * is fully registered, 15 has one unregistered row, so the group becomes unregistered. A group
     * with no parsable members counts as registered.
     */
    public void updateGroupRegisterStatus() {
        List<Contact> groups = getAllGroupsSorted();
        for (Contact group : groups) {
            boolean registered = true;
            String[] ids = group.getCanonicalPhone().split(GROUP_CONTACT_SEPARATOR);

            for (String idStr : ids) {
                // Skips the empty part produced by the leading separator of the member string.
                if (idStr.trim().length() == 0) {
                    continue;
                }

                long id;
                try {
                    id = Long.parseLong(idStr);
                } catch (NumberFormatException e) {
                    TalkSGUtil.e("NFE: " + idStr, e);
                    continue;
                }

                List<Contact> contacts = getContactByAndroidId(id);

                boolean embed = false;
                for (Contact contact : contacts) {
                    if (!contact.isRegistered()) {
                        // The first unregistered row settles the group, so both loops stop early.
                        embed = true;
                        registered = false;
                        break;
                    }
                }

                if (embed) {
                    break;
                }
            }

            if (group.isRegistered() != registered) {
                updateContactRegisterStatus(group.getId(), registered);
            }
        }
    }

    /**
     * Every row sorted by display name, then canonical phone; in SQL the nocase collation applies
     * only to canonical_phone. syncWithDB depends on this order. Returns null on SQLException.
     */
    public List<Contact> getAllContactsAndGroupsSorted() {
        List<Contact> result = null;
        try {
            result = contactDao.queryBuilder().orderByRaw("display_name, canonical_phone collate nocase").query();
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting all contacts and groups from DB", e);
        }
        return result;
    }

    /**
     * Registered rows of any type, sorted by name then phone; null on SQLException.
     */
    public List<Contact> getAllRegisteredContactsSorted() {
        List<Contact> result = null;
        try {
            result = contactDao.queryBuilder()
                .orderBy("display_name", true)
                .orderBy("canonical_phone", true)
                .where()
                .eq("registered", true)
                .query();
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting all registered contacts from DB", e);
        }
        return result;
    }

    /**
     * Every row whose type is not 1, so type 0 and type 2 rows alike; null on SQLException.
     */
    public List<Contact> getAllContactsSorted() {
        List<Contact> result = null;
        try {
            result = contactDao.queryBuilder()
                .orderBy("display_name", true)
                .orderBy("canonical_phone", true)
                .where()
                .ne("type", 1)
                .query();
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting all contacts from DB", e);
        }
        return result;
    }

    /**
     * Only group rows, sorted by name then phone; null on SQLException.
     */
    public List<Contact> getAllGroupsSorted() {
        List<Contact> result = null;
        try {
            result = contactDao.queryBuilder()
                .orderBy("display_name", true)
                .orderBy("canonical_phone", true)
                .where()
                .eq("type", 1)
                .query();
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting all groups from DB", e);
        }
        return result;
    }

    /**
     * Exact match on canonical phone; several rows can share a phone. Returns null on
     * SQLException.
     */
    public List<Contact> getContactsByCanonicalPhone(String phone) {
        List<Contact> contacts = null;
        try {
            contacts = contactDao.queryForEq("canonical_phone", phone);
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting matched contacts from DB, phone = " + phone, e);
        }
        return contacts;
    }

    /**
     * Lookup by primary key; null when there is no such row or on SQLException.
     */
    public Contact getContactById(long id) {
        Contact contact = null;
        try {
            contact = contactDao.queryForId(id);
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting matched contacts from DB, id = " + id, e);
        }
        return contact;
    }

    /**
     * A device contact with several numbers yields several rows, and a group whose id is the same
     * value matches too. Null on SQLException.
     */
    public List<Contact> getContactByAndroidId(long androidContactId) {
        List<Contact> result = null;
        try {
            result = contactDao.queryForEq("android_contact_id", androidContactId);
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting matched contacts from DB, androidContactId = " + androidContactId, e);
        }
        return result;
    }

    /**
     * Returns the stored row, or null on SQLException.
     */
    public Contact addContact(Contact contact) {
        Contact result = null;
        try {
            result = contactDao.createIfNotExists(contact);
        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while getting matched contacts from DB", e);
        }
        return result;
    }

    /**
     * Bulk update of every row with this canonical phone. Returns the number of rows changed, or
     * -1 on SQLException. The object cache is cleared afterwards because the bulk statement
     * bypasses cached Contact objects, which would otherwise keep the old flag.
     */
    public int updateContactRegisterStatus(String phone, boolean registered) {
        int count = -1;

        try {
            UpdateBuilder<Contact, Long> updateBuilder = contactDao.updateBuilder();

            updateBuilder.updateColumnValue("registered", registered);
            updateBuilder.where().eq("canonical_phone", phone);
            count = contactDao.update(updateBuilder.prepare());

        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while update register status. phone = " + phone + ", status = " + registered, e);

        } finally {
            contactDao.clearObjectCache();
        }

        return count;
    }

    /**
     * Same as the phone variant but targets a single row by primary key.
     */
    public int updateContactRegisterStatus(long id, boolean registered) {
        int count = -1;

        try {
            UpdateBuilder<Contact, Long> updateBuilder = contactDao.updateBuilder();

            updateBuilder.updateColumnValue("registered", registered);
            updateBuilder.where().eq("id", id);
            count = contactDao.update(updateBuilder.prepare());

        } catch (SQLException e) {
            TalkSGUtil.e("SQLException while update register status. id = " + id + ", status = " + registered, e);

        } finally {
            contactDao.clearObjectCache();
        }

        return count;
    }

    /**
     * Resolves a stored group to the stored rows of its members by splitting the member Android
     * ids kept in its canonical phone. Returns null when the group or its member string is
     * missing. A member with several numbers contributes several rows.
     */
    public List<Contact> getGroupContactsById(long id) {
        Contact group = getContactById(id);

        if (group == null) {
            return null;
        }

        String contactIdStr = group.getCanonicalPhone();

        if (contactIdStr == null) {
            return null;
        }

        String[] androidContactIds = contactIdStr.split(GROUP_CONTACT_SEPARATOR);

        List<Contact> groupContacts = new ArrayList<Contact>();

        for (String s : androidContactIds) {
            // Skips the empty part left by the leading separator.
            if (s != null && !s.isEmpty()) {
                List<Contact> contacts = getContactByAndroidId(Long.parseLong(s));

                if (contacts != null) {
                    groupContacts.addAll(contacts);
                }
            }

        }

        return groupContacts;
    }

    /**
     * Builds a comma-separated label for a message's recipients. Example: recipients "p1,p2,p3"
     * and group 5 whose members are p1 and p2 give "Friends, Carol", where Friends is group 5's
     * name and Carol is p3's first stored name. A group is named only when all of its member
     * phones are recipients. An unknown phone is shown as itself. Returns null when nothing is
     * left to show.
     */
    public String displayGroupAndRecipients(String groupIdStr, String recipientStr, String myPhone) {
        if (recipientStr == null) {
            return null;
        }

        String[] phones = recipientStr.split(GROUP_CONTACT_SEPARATOR);
        HashSet<String> recipients = new HashSet<String>(phones.length);

        for (String s : phones) {
            recipients.add(s);
        }

        StringBuilder sb = new StringBuilder();

        if (groupIdStr != null && groupIdStr.length() > 0) {
            HashSet<String> allGroupMembers = new HashSet<String>();
            String[] groupIds = groupIdStr.split(GROUP_CONTACT_SEPARATOR);

            for (String s : groupIds) {
                // Each group id must be numeric; Long.parseLong throws on anything else.
                long id = Long.parseLong(s);
                Contact groupContact = getContactById(id);
                List<Contact> contacts = getGroupContactsById(id);

                if (contacts != null) {
                    HashSet<String> members = new HashSet<String>(contacts.size());

                    for (Contact contact : contacts) {
                        members.add(contact.getCanonicalPhone());
                    }

                    // Partial groups are not named; their members stay listed one by one.
                    if (recipients.containsAll(members)) {
                        sb.append(", ").append(groupContact.getDisplayName());
                        allGroupMembers.addAll(members);
                    }
                }
            }

            recipients.removeAll(allGroupMembers);
        }

        if (myPhone != null && !myPhone.isEmpty()) {
            HashSet<String> phoneSet = new HashSet<String>();
            phoneSet.add(myPhone);

            // Leaves {myPhone} when the user's own number is among the recipients, otherwise an
            // empty set.
            phoneSet.retainAll(recipients);

            // leave myself out when there are other recipients
            if (sb.length() != 0 || recipients.size() > phoneSet.size()) {
                recipients.removeAll(phoneSet);
            }
        }

        for (String s : recipients) {
            List<Contact> displayContacts = getContactsByCanonicalPhone(s);

            if (displayContacts != null && displayContacts.size() > 0) {
                sb.append(", ").append(displayContacts.get(0).getDisplayName());

            } else {
                sb.append(", ").append(s);
            }

        }

        if (sb.length() > 0) {
            // Drops the leading ", " added before the first name.
            return sb.substring(2);

        } else {
            return null;
        }
    }

    /**
     * Same selection as displayGroupAndRecipients, but returns Contacts instead of text: named
     * groups, the first stored contact for each remaining phone, or a new unsaved type 2 contact
     * for an unknown phone. recipientStr must not be null. Returns null when nothing is selected.
     */
    public List<Contact> shrinkGroupAndRecipients(String groupIdStr, String recipientStr, String myPhone) {

        String[] phones = recipientStr.split(GROUP_CONTACT_SEPARATOR);
        HashSet<String> recipients = new HashSet<String>(phones.length);

        for (String s : phones) {
            recipients.add(s);
        }

        StringBuilder sb = new StringBuilder();
        List<Contact> result = new ArrayList<Contact>();

        if (groupIdStr != null && groupIdStr.length() > 0) {
            HashSet<String> allGroupMembers = new HashSet<String>();
            String[] groupIds = groupIdStr.split(GROUP_CONTACT_SEPARATOR);

            for (String s : groupIds) {
                long id = Long.parseLong(s);
                Contact groupContact = getContactById(id);
                List<Contact> contacts = getGroupContactsById(id);

                if (contacts != null) {
                    HashSet<String> members = new HashSet<String>(contacts.size());

                    for (Contact contact : contacts) {
                        members.add(contact.getCanonicalPhone());
                    }

                    if (recipients.containsAll(members)) {
                        result.add(groupContact);
                        sb.append(", ").append(groupContact.getDisplayName());
                        allGroupMembers.addAll(members);
                    }
                }
            }

            recipients.removeAll(allGroupMembers);
        }

        HashSet<String> selfPhone = new HashSet<String>();
        selfPhone.add(myPhone);
        selfPhone.retainAll(recipients);

        // leave myself out when there are other recipients
        if (result.size() != 0 || recipients.size() > selfPhone.size()) {
            recipients.removeAll(selfPhone);
        }

        for (String s : recipients) {
            List<Contact> displayContacts = getContactsByCanonicalPhone(s);

            if (displayContacts != null && displayContacts.size() > 0) {
                sb.append(", ").append(displayContacts.get(0).getDisplayName());
                result.add(displayContacts.get(0));

            } else {
                sb.append(", ").append(s);
                Contact newContact = new Contact();
                newContact.setType(2);
                newContact.setDisplayName(s);
                newContact.setCanonicalPhone(s);
                newContact.setPhone(s);
                result.add(newContact);
            }
        }

        if (sb.length() > 0) {
            return result;

        } else {
            return null;
        }
    }

    /**
     * Same as shrinkGroupAndRecipients, except the user's own number is never removed from the
     * recipients.
     */
    public List<Contact> shrinkGroupAndRecipientsKeepMyself(String groupIdStr, String recipientStr) {
        String[] phones = recipientStr.split(GROUP_CONTACT_SEPARATOR);
        HashSet<String> recipients = new HashSet<String>(phones.length);

        for (String s : phones) {
            recipients.add(s);
        }

        StringBuilder sb = new StringBuilder();
        List<Contact> result = new ArrayList<Contact>();

        if (groupIdStr != null && groupIdStr.length() > 0) {
            HashSet<String> allGroupMembers = new HashSet<String>();
            String[] groupIds = groupIdStr.split(GROUP_CONTACT_SEPARATOR);

            for (String s : groupIds) {
                long id = Long.parseLong(s);
                Contact groupContact = getContactById(id);
                List<Contact> contacts = getGroupContactsById(id);

                if (contacts != null) {
                    HashSet<String> members = new HashSet<String>(contacts.size());

                    for (Contact contact : contacts) {
                        members.add(contact.getCanonicalPhone());
                    }

                    if (recipients.containsAll(members)) {
                        result.add(groupContact);
                        sb.append(", ").append(groupContact.getDisplayName());
                        allGroupMembers.addAll(members);
                    }
                }
            }

            recipients.removeAll(allGroupMembers);
        }

        for (String s : recipients) {
            List<Contact> displayContacts = getContactsByCanonicalPhone(s);

            if (displayContacts != null && displayContacts.size() > 0) {
                sb.append(", ").append(displayContacts.get(0).getDisplayName());
                result.add(displayContacts.get(0));

            } else {
                sb.append(", ").append(s);
                Contact newContact = new Contact();
                newContact.setType(2);
                newContact.setDisplayName(s);
                newContact.setCanonicalPhone(s);
                newContact.setPhone(s);
                result.add(newContact);
            }
        }

        if (sb.length() > 0) {
            return result;

        } else {
            return null;
        }
    }

    /**
     * Reverse of the shrink methods. Returns two strings: comma-joined unique recipient phones
     * first, comma-joined group ids second. Type 0 contacts add their phone, type 1 groups add
     * their id and every member's phone, and other types are ignored. Phones follow HashSet
     * iteration order, not input order. Example: a contact with p1 plus group 4 with members p1
     * and p2 give p1 and p2 in some order, and "4".
     */
    public List<String> translateContactsToRecip(List<Contact> inputContacts) {
        List<String> result = new ArrayList<String>(2);

        HashSet<String> recipientSet = new HashSet<String>();
        StringBuilder groupSb = new StringBuilder();

        for (Contact c : inputContacts) {
            if (c.getType() == 0) {
                recipientSet.add(c.getCanonicalPhone());

            } else if (c.getType() == 1) {
                // Each group must still have a stored row and member string; a null list would
                // throw in the loop below.
                List<Contact> contactsOfGroup = getGroupContactsById(c.getId());

                for (Contact coContact : contactsOfGroup) {
                    recipientSet.add(coContact.getCanonicalPhone());
                }
                groupSb.append(GROUP_CONTACT_SEPARATOR).append(c.getId());
            }
        }

        // substring(1) removes the leading separator; with no groups the string is empty.
        String groupIds = groupSb.length() > 0 ? groupSb.substring(1) : "";
        Iterator<String> iterator = recipientSet.iterator();
        StringBuilder recipientSb = new StringBuilder();

        while (iterator.hasNext()) {
            recipientSb.append(GROUP_CONTACT_SEPARATOR).append(iterator.next());
        }

        String recipients = recipientSb.length() > 0 ? recipientSb.substring(1) : "";

        result.add(recipients);
        result.add(groupIds);

        return result;
    }

    /**
     * Name shown for a phone: "You" for the user's own mobile, otherwise the first stored
     * contact's display name, and the phone itself when no row matches.
     */
    public String getFirstDisplayNameByPhone(String phone) {
        if (TsCacheHelper_.getInstance_(context).getUserMobile().equals(phone)) {
            return "You";
        }

        List<Contact> contacts = getContactsByCanonicalPhone(phone);

        if (contacts != null && contacts.size() > 0) {
            return contacts.get(0).getDisplayName();

        } else {
            return phone;
        }
    }

    /**
     * Creates a device contact: a raw contact row, then a mobile phone data row, a data row
     * holding the display name in DATA1, and a structured name row, all linked by the raw contact
     * id. Returns the raw contact id, not the aggregated contact id.
     */
    public long insertContactToPhone(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, contact.getDisplayName());

        Uri rawContactUri = getContext().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        // The new row id is taken from the returned URI; each data row below must reference it.
        long rawContactId = ContentUris.parseId(rawContactUri);

        // The aggregated contact id is used only in the log line.
        long contactId = getContactId(rawContactId);
        TalkSGUtil.i("contactId = " + contactId + "\trawContctId = " + rawContactId);

        // add phone number
        values.clear();
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhone());
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        // add display name
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.Data.CONTENT_TYPE);
        values.put(ContactsContract.Data.DATA1, contact.getDisplayName());
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        // add name
        values.clear();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getDisplayName());
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName());
        values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contact.getMiddleName());
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName());
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        return rawContactId;
    }

    /**
     * Maps a raw contact id to its aggregated contact id through the provider; returns -1 when no
     * row is found.
     */
    private long getContactId(long rawId) {
        long contactId = -1;
        Cursor c = null;

        try {
            c = getContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID},
                ContactsContract.RawContacts._ID + "=" + rawId, null, null);

            if (c != null && c.moveToFirst()) {
                contactId = c.getLong(c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
            }

        } finally {
            TalkSGUtil.closeCursor(c);
        }

        return contactId;
    }

    // for Android Contacts
    private Cursor getContacts() {
        // Queries every aggregated contact with id, name, phone flag and photo id, ordered by
        // display name using locale-aware collation.
        Uri uri = ContactsContract.Contacts.CONTENT_URI;

        String[] proj = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.HAS_PHONE_NUMBER,
            ContactsContract.Contacts.PHOTO_ID};

        return getContext().getContentResolver().query(uri, proj, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * Structured name data rows of one contact; the mimetype filter keeps phone, email and other
     * data kinds out.
     */
    private Cursor getNames(long androidContactId) {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String whereClause = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.CONTACT_ID + "=?";
        String[] selectionArgs = {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(androidContactId)};
        String[] projection = {
            ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
            ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
            ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};

        return getContext().getContentResolver().query(uri, projection, whereClause, selectionArgs, null);
    }

    /**
     * The single data row whose id is photoId, projected to DATA15, which holds the photo bytes.
     */
    private Cursor getPhoto(int photoId) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String selection = ContactsContract.Data._ID + "=?";
        String[] args = {String.valueOf(photoId)};
        String[] proj = new String[]{ContactsContract.Data.DATA15};

        return getContext().getContentResolver().query(uri, proj, selection, args, null);
    }

    /**
     * Every phone number of one contact, with its type.
     */
    private Cursor getPhone(long androidContactId) {
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        String[] proj = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String[] selectionArgs = {String.valueOf(androidContactId)};

        return getContext().getContentResolver().query(uri, proj, selection, selectionArgs, null);
    }

    /**
     * Only groups that are not deleted and are visible; hidden and deleted groups produce no
     * entries.
     */
    private Cursor getGroups() {
        Uri uri = ContactsContract.Groups.CONTENT_URI;

        String[] proj = new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        String selection = ContactsContract.Groups.DELETED + "=0 AND "
            + ContactsContract.Groups.GROUP_VISIBLE + "=1";

        return getContext().getContentResolver().query(uri, proj, selection, null, null);
    }

    /**
     * Group membership rows for one group; the id is a long, so it is concatenated directly into
     * the selection.
     */
    private Cursor getGroupContacts(long androidGroupId) {
        Uri uri = ContactsContract.Data.CONTENT_URI;

        String where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
            + "=" + androidGroupId;
        String[] proj = new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID};

        return getContext().getContentResolver().query(uri, proj, where, null, null);
    }

    /**
     * Substring search over display, first, last and middle names, matching if any column matches.
     * The query goes between % wildcards unchanged, so % or _ inside it act as wildcards. Returns
     * an empty list on SQLException.
     */
    public List<Contact> getAllContacts(String query) {
        List<Contact> list = new ArrayList<Contact>();
        try {
            list = contactDao.queryBuilder().
                    where().like("display_name", "%" + query + "%").
                or().like("first_name", "%" + query + "%").
                or().like("last_name", "%" + query + "%").
                or().like("middle_name", "%" + query + "%").
                query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
}
