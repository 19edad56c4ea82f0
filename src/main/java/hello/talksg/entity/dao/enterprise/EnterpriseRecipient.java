/*
 * Represents a message recipient that is either a contact or a group, chosen by corg: 0
 * (IS_CONTACT) uses contactDuo and 1 (IS_GROUP) uses groupDuo. getContactId and getName read the
 * id or name from whichever holder corg selects, and hashCode and both equality checks build on
 * them. Roles and filterId refine identity: roles count only when corg is non-zero, and filterId
 * must match, with two nulls counting as a match. The parcel layout is enNsId, group, contact,
 * role count and roles, filterId, corg. The public Parcel constructor reads them in that order,
 * and EnterpriseResponder reaches it through super(in).
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import hello.talksg.entity.dao.BaseDao;

import java.io.Serializable;
import java.util.HashSet;

/**
 * 
 * A transferred data object for EnterpriseRecipient
 * 
 */
public class EnterpriseRecipient implements BaseDao, Parcelable, Serializable {

    public static final int     IS_CONTACT       = 0;
    public static final int     IS_GROUP         = 1;

    private static final long   serialVersionUID = 3272763155588957670L;

    private String              enNsId;
    private int                 corg;
    private EnterpriseContactDuo contactDuo;
    private EnterpriseGroupDuo   groupDuo;
    /**
     * The no-argument constructor makes this non-null, and toString and writeToParcel iterate over
     * it; setRoles can replace it.
     */
    private HashSet<String>     roles;
    private String              filterId;

    public EnterpriseRecipient() {
        roles = new HashSet<String>();
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public EnterpriseGroupDuo getGroupDuo() {
        return groupDuo;
    }

    public void setGroupDuo(EnterpriseGroupDuo groupDuo) {
        this.groupDuo = groupDuo;
    }

    public EnterpriseContactDuo getContactDuo() {
        return contactDuo;
    }

    public void setContactDuo(EnterpriseContactDuo contactDuo) {
        this.contactDuo = contactDuo;
    }

    /**
     * @return the roles
     */
    public HashSet<String> getRoles() {
        return roles;
    }

    /**
     * @param roles
     *            the roles to set
     */
    public void setRoles(HashSet<String> roles) {
        this.roles = roles;
    }

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    /**
     * @return the corg
     */
    public int getCorg() {
        return corg;
    }

    /**
     * @param corg
     *            the corg to set
     */
    public void setCorg(int corg) {
        this.corg = corg;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;

        // enNsId, contactId, name and roles must all be non-null here; filterId may be null.
        result = prime * result + this.getEnNsId().hashCode();
        // Roles add to the hash only when corg is non-zero. This matches equals, which compares
        // roles only in that case.
        result = prime * result + this.getCorg();
        result = prime * result + this.getContactId().hashCode();
        result = prime * result + this.getName().hashCode();
        result = prime * result + (this.getCorg() != 0 ? this.getRoles().hashCode() : 0);
        result = prime * result + (this.getFilterId() == null ? 0 : this.getFilterId().hashCode());
        
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return this.equals(o, true);
    }

    /**
     * Works like equals, except the final check compares only getContactId. A contact or group
     * whose name differs on one side therefore still matches.
     */
    public boolean equalsIgnoreName(Object o) {
        return this.equals(o, false);
    }

    private boolean equals(Object o, boolean withName) {

        if (null != o) {
            if (o instanceof EnterpriseRecipient) {
                EnterpriseRecipient recipient = (EnterpriseRecipient) o;
                // Shared checks: the same enNsId (the argument's must be non-null), filterId both
                // null or equal, the same corg, and equal role sets when corg is non-zero.
                if (recipient.getEnNsId().equals(this.getEnNsId())
                        && (recipient.getFilterId() == null && this.getFilterId() == null || recipient
                                .getFilterId() != null
                                && recipient.getFilterId().equals(this.getFilterId()))
                        && recipient.getCorg() == this.getCorg()
                        && (recipient.getCorg() == 0 || recipient.getRoles().equals(this.getRoles()))) {
                    if (withName) {
                        // A non-zero corg compares the group holders, which match on groupId and
                        // name. A zero corg compares the contact holders on contactId and name.
                        if (recipient.getCorg() != 0) { // group
                            return recipient.getGroupDuo().equals(this.getGroupDuo()); 
                        }
                        else { // contact
                            return recipient.getContactDuo().equals(this.getContactDuo());
                        }
                    }
                    else { // without name
                        // getContactId gives the contact id for corg 0 and the group id for corg
                        // 1, so this compares ids only.
                        return recipient.getContactId().equals(this.getContactId()); 
                    }


                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        // For example, enNsId "ns", corg 0, a contact whose text is "n,c", one role "r" and no
        // filterId give "ns,0,n,c,r,null". Roles appear in HashSet iteration order.
        StringBuilder sb = new StringBuilder();
        sb.append(enNsId);
        sb.append(",");
        sb.append(corg);
        sb.append(",");
        if (corg != 0) {
            sb.append(this.getGroupDuo());
        }
        else {
            sb.append(this.getContactDuo());
        }

        for (String role : this.getRoles()) {
            sb.append(",");
            sb.append(role);
        }

        sb.append(",");
        sb.append(this.filterId);
        return sb.toString();
    }

    public EnterpriseRecipient(Parcel in) {
        this.enNsId     = in.readString();
        // Both holders are read back as serialized objects, and a holder that was null when
        // written comes back null.
        this.groupDuo   = (EnterpriseGroupDuo) in.readSerializable();
        this.contactDuo = (EnterpriseContactDuo) in.readSerializable();

        // Roles arrive as a count followed by that many strings. The set is rebuilt fresh, so it
        // is never null after unparceling.
        int size        = in.readInt();
        this.roles      = new HashSet<String>();

        for (int i = 0; i < size; i++) {
            this.roles.add(in.readString());
        }

        this.filterId = in.readString();
        this.corg     = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(this.enNsId);
        out.writeSerializable(this.groupDuo);
        out.writeSerializable(this.contactDuo);

        out.writeInt(this.roles.size());
        for (String role : this.roles) {
            out.writeString(role);
        }

        out.writeString(this.filterId);
        out.writeInt(this.corg);
    }

    public static final Parcelable.Creator<EnterpriseRecipient> CREATOR = new Parcelable.Creator<EnterpriseRecipient>() {
                                                                            public EnterpriseRecipient createFromParcel(
                                                                                    Parcel in) {
                                                                                return new EnterpriseRecipient(
                                                                                        in);
                                                                            }

                                                                            public EnterpriseRecipient[] newArray(
                                                                                    int size) {
                                                                                return new EnterpriseRecipient[size];
                                                                            }
                                                                        };
    
    /**
     * Returns the contact's id for IS_CONTACT, the group's id for IS_GROUP, and null for any other
     * corg. The selected holder must be non-null.
     */
    public String getContactId(){
        if(this.getCorg() == IS_CONTACT){
            return this.getContactDuo().getContactId();
        }
        else if(this.getCorg() == IS_GROUP){
            return this.getGroupDuo().getGroupId();
        }
        else
            return null;
    }
    
    /**
     * Uses the same selection as getContactId, but returns the display name.
     */
    public String getName(){
        if(this.getCorg() == IS_CONTACT){
            return this.getContactDuo().getName();
        }
        else if(this.getCorg() == IS_GROUP){
            return this.getGroupDuo().getName();
        }
        
        return null;
    }
}
