package hello.talksg.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.dao.enterprise.BaseContact;

import java.util.Arrays;

/**
 * A phone-book entry. type 0 is one phone number of a contact, type 1 a phone-book group (its
 * canonicalPhone then lists the member Android contact ids and phone a readable summary), type 2
 * a number with no stored contact. groupId lists the Android group ids the contact belongs to.
 */
@DatabaseTable(tableName = "contact")
public class Contact extends BaseContact implements Comparable<Contact>, Parcelable {

    public static final int CONTACT_TYPE = 0;

    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "android_contact_id", index = true)
    private long androidContactId;

    @DatabaseField(columnName = "display_name")
    private String displayName;

    @DatabaseField(columnName = "first_name")
    private String firstName;

    @DatabaseField(columnName = "middle_name")
    private String middleName;

    @DatabaseField(columnName = "last_name")
    private String lastName;

    @DatabaseField
    private String phone;

    @DatabaseField(columnName = "canonical_phone", index = true)
    private String canonicalPhone;

    @DatabaseField(columnName = "phone_type")
    private int phoneType;

    @DatabaseField
    private int type;

    @DatabaseField
    private boolean registered;

    @DatabaseField(columnName = "group_id")
    private String groupId;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] photo;

    /**
     * Picked on the current screen; not stored.
     */
    private boolean selected;

    public Contact() {
    }

    private Contact(Parcel in) {
        id = in.readLong();
        androidContactId = in.readLong();
        displayName = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        phone = in.readString();
        canonicalPhone = in.readString();
        phoneType = in.readInt();
        type = in.readInt();
        registered = in.readInt() != 0;
        groupId = in.readString();
        photo = in.createByteArray();
        selected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(androidContactId);
        out.writeString(displayName);
        out.writeString(firstName);
        out.writeString(middleName);
        out.writeString(lastName);
        out.writeString(phone);
        out.writeString(canonicalPhone);
        out.writeInt(phoneType);
        out.writeInt(type);
        out.writeInt(registered ? 1 : 0);
        out.writeString(groupId);
        out.writeByteArray(photo);
        out.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int getContactType() {
        return CONTACT_TYPE;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAndroidContactId() {
        return androidContactId;
    }

    public void setAndroidContactId(long androidContactId) {
        this.androidContactId = androidContactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCanonicalPhone() {
        return canonicalPhone;
    }

    public void setCanonicalPhone(String canonicalPhone) {
        this.canonicalPhone = canonicalPhone;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The order of the contact table's "display_name, canonical_phone collate nocase" listing:
     * display name as is (null first), then the canonical phone ignoring case.
     */
    @Override
    public int compareTo(Contact another) {
        int order = compare(displayName, another.displayName, false);
        return order != 0 ? order : compare(canonicalPhone, another.canonicalPhone, true);
    }

    private static int compare(String s1, String s2, boolean ignoreCase) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    }

    /**
     * Same phone-book entry with the same details. The row id, the registered flag (set from the
     * server) and the selection are left out, so an entry read from the phone equals its stored
     * row until the phone book changes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Contact)) return false;
        Contact that = (Contact) o;
        return androidContactId == that.androidContactId
                && type == that.type
                && phoneType == that.phoneType
                && eq(canonicalPhone, that.canonicalPhone)
                && eq(phone, that.phone)
                && eq(displayName, that.displayName)
                && eq(firstName, that.firstName)
                && eq(middleName, that.middleName)
                && eq(lastName, that.lastName)
                && eq(groupId, that.groupId)
                && Arrays.equals(photo, that.photo);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Identity of the entry: the phone-book id, the number and the kind. Details that may change
     * (names, photo, groups) are left out, so a changed entry still finds its stored row.
     */
    @Override
    public int hashCode() {
        int result = (int) (androidContactId ^ (androidContactId >>> 32));
        result = 31 * result + (canonicalPhone != null ? canonicalPhone.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public String toString() {
        return "Contact{id=" + id + ", androidContactId=" + androidContactId + ", displayName=" + displayName
                + ", canonicalPhone=" + canonicalPhone + ", type=" + type + ", registered=" + registered + '}';
    }
}
