/*
 * Holds an enterprise contact's id, display name and role labels, and moves them by Parcel or Java
 * serialization. Identity is the pair of contactId and name: equals and hashCode use only those
 * two and ignore the role list. The private Parcel constructor and writeToParcel share one field
 * order.
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import hello.talksg.util.TalkSGUtil;

import java.io.Serializable;
import java.util.List;

/**
 * A transferred object for EnterpriseContact
 * 
 */
public class EnterpriseContactDuo implements Serializable, Parcelable {

    private static final long serialVersionUID = -5377209292512112366L;

    private String            contactId;
    private String            name;
    private List<String>      roleLableList;

    public EnterpriseContactDuo() {
        super();
    }

    public EnterpriseContactDuo(String contactId, String name) {
        super();
        this.contactId = contactId;
        this.name = name;
    }

    public EnterpriseContactDuo(String contactId, String name, List<String> roleLableList) {
        super();
        this.contactId     = contactId;
        this.name          = name;
        this.roleLableList = roleLableList;
    }

    /**
     * @return the contactId
     */
    public String getContactId() {
        return contactId;
    }

    /**
     * @param contactId
     *            the contactId to set
     */
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the roleLableList
     */
    public List<String> getRoleLableList() {
        return roleLableList;
    }

    /**
     * @param roleLableList
     *            the roleLableList to set
     */
    public void setRoleLableList(List<String> roleLableList) {
        this.roleLableList = roleLableList;
    }

    @Override
    public boolean equals(Object o) {
        // The argument's contactId and name are dereferenced, so they must be non-null. A null on
        // this object's side just makes the match fail.
        if (null != o && o instanceof EnterpriseContactDuo) {
            EnterpriseContactDuo duo = (EnterpriseContactDuo) o;
            if (null != duo && duo.getContactId().equals(this.getContactId())
                    && duo.getName().equals(this.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 17 and folds in contactId and then name with multiplier 31, so both must be
        // non-null. The result is 31*(31*17 + contactId hash) + name hash.
        final int prime = 31;
        int result = 17;

        TalkSGUtil.d("EnterpriseContactDuo.hashCode() ---> contactId=" + this.getContactId()
                + ", name=" + this.getName());

        result = prime * result + this.getContactId().hashCode();
        result = prime * result + this.getName().hashCode();

        return result;
    }

    @Override
    public String toString() {
        // Gives name, then contactId, separated by a comma. For example, name "n1" and id "c1"
        // give "n1,c1", and a null field appears as the text null.
        return this.name + "," + this.contactId;
    }

    /**
     * Reads in the same order writeToParcel writes: contactId, then name, then the role list.
     */
    private EnterpriseContactDuo(Parcel in) {
        this.contactId = in.readString();
        this.name      = in.readString();
        // A null role list written by writeStringList comes back as null here, not as an empty
        // list.
        this.roleLableList = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.contactId);
        dest.writeString(this.name);
        dest.writeStringList(this.roleLableList);
	}
	
	/**
	 * Parcel readers use this to rebuild a contact; newArray gives an array of nulls of the
	 * requested length.
	 */
	public static final Parcelable.Creator<EnterpriseContactDuo> CREATOR = new Parcelable.Creator<EnterpriseContactDuo>() {
		public EnterpriseContactDuo createFromParcel(Parcel in) {
			return new EnterpriseContactDuo(in);
		}

		public EnterpriseContactDuo[] newArray(int size) {
			return new EnterpriseContactDuo[size];
		}
	};
}
