/*
 * Stands in for the Android contacts provider by serving a static list of {name, number} pairs.
 * Each person becomes a contact with one mobile number. with() replaces the list and registers the
 * provider under the contacts authority, so it must run before the app queries contacts. query()
 * builds one row per person from the requested columns. It filters by the last selection argument
 * as a contact id and answers only contacts, phones and mime-typed data paths.
 */
package hello.talksg.directory;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone's contacts as the contacts provider serves them: each contact with one mobile number. */
public class PhoneBook extends ContentProvider {

    /**
     * Static and shared by every instance and test; with() clears it, and each person's contact id
     * is their position plus one.
     */
    static final List<String[]> PEOPLE = new ArrayList<>();

    /** Registers the provider with the given {name, number} contacts. */
    static void with(String[]... people) {
        PEOPLE.clear();
        java.util.Collections.addAll(PEOPLE, people);
        // Registered under ContactsContract.AUTHORITY, so the app's contacts queries in the test
        // reach this provider.
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        // The cursor's columns are exactly the caller's projection, and every row below fills them
        // in the same order.
        MatrixCursor c = new MatrixCursor(proj);
        String path = uri.getPath();
        for (int i = 0; i < PEOPLE.size(); i++) {
            // Ids start at 1: the second person listed is contact "2".
            String id = String.valueOf(i + 1);
            // With no selection arguments every person matches; otherwise only the person whose id
            // equals the last argument does, e.g. args {"x", "2"} keeps just the second person.
            boolean mine = args == null || args.length == 0 || id.equals(args[args.length - 1]);
            List<Object> row = new ArrayList<>();
            // StructuredName.GIVEN_NAME and Phone.TYPE are the same column name, "data2", so the
            // path decides which one is meant: a name outside phone queries, the mobile type
            // inside them.
            boolean phones = path.startsWith("/data/phones");
            for (String col : proj) {
                if (col.equals(ContactsContract.Contacts._ID)) {
                    row.add(id);
                } else if (col.equals(ContactsContract.Contacts.DISPLAY_NAME) || (!phones && col.equals(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))) {
                    row.add(PEOPLE.get(i)[0]);
                } else if (col.equals(ContactsContract.Contacts.HAS_PHONE_NUMBER)) {
                    row.add(1);
                } else if (col.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) {
                    row.add(PEOPLE.get(i)[1]);
                } else if (col.equals(ContactsContract.CommonDataKinds.Phone.TYPE)) {
                    row.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                } else if (col.equals(ContactsContract.RawContacts.VERSION)) {
                    row.add("1");
                } else {
                    // Any other requested column is null, so the row still has one value per
                    // column.
                    row.add(null);
                }
            }
            // Rows are returned only for /contacts…, /data/phones…, or /data with a selection
            // naming MIMETYPE; any other path gets an empty cursor that still carries the
            // projection's columns.
            boolean served = path.startsWith("/contacts") || path.startsWith("/data/phones")
                    || (path.equals("/data") && sel != null && sel.contains(ContactsContract.Data.MIMETYPE));
            if (served && mine) {
                c.addRow(row);
            }
        }
        return c;
    }

    /**
     * All write calls are ignored: insert gives no uri, and delete and update report 0 rows.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
