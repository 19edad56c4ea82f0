/*
 * Carries a named alias list made of an id, name, namespace id, position and a list of
 * favourite-recipient entries, and moves it between Android components by Parcel or across Java
 * streams by serialization. equals first compares the scalar fields and then compares the member
 * lists by content. hashCode uses only the scalar fields, so equal objects still hash alike.
 * writeToParcel and the private Parcel constructor must keep the same order: id, name, enNsId,
 * order, member count, then each member as a serialized object.
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A transferred object for EnterpriseAlias
 * 
 */
public class EnterpriseAliasDuo implements Serializable, Parcelable {

    private static final long                     serialVersionUID = -4361707289327403383L;

    private String                                id;
    private String                                name;
    private String                                enNsId;
    private int                                   order;

    /**
     * Members of this alias. A constructor may leave this null, but writeToParcel needs it
     * non-null because it reads the list's size first.
     */
    private List<EnterpriseFavouriteRecipientDuo> enMembers;

    public EnterpriseAliasDuo(String id, String name, String enNsId, int order,
            List<EnterpriseFavouriteRecipientDuo> enMembers) {
        super();
        this.id        = id;
        this.name      = name;
        this.enNsId    = enNsId;
        this.order     = order;
        this.enMembers = enMembers;
    }

    /**
     * Leaves id null and order 0, for an alias that has no stored id yet.
     */
    public EnterpriseAliasDuo(String name, String enNsId,
            List<EnterpriseFavouriteRecipientDuo> enMembers) {
        super();
        this.name      = name;
        this.enNsId    = enNsId;
        this.enMembers = enMembers;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEnNsId() {
        return enNsId;
    }

    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<EnterpriseFavouriteRecipientDuo> getEnMembers() {
        return enMembers;
    }

    public void setEnMembers(List<EnterpriseFavouriteRecipientDuo> enMembers) {
        this.enMembers = enMembers;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EnterpriseAliasDuo) {
            EnterpriseAliasDuo obj = (EnterpriseAliasDuo) o;
            // True when both ids are the same reference, which includes both being null, or when
            // both are non-null and equal. One null id and one set id gives false.
            boolean sameId = (this.id == obj.getId() || (this.id != null && obj.getId() != null && this.id
                    .equals(obj.getId())));

            // name and enNsId are dereferenced on this object, so both must be non-null here.
            // order is compared as a plain int.
            if (sameId && name.equals(obj.getName()) && enNsId.equals(obj.getEnNsId())
                    && order == obj.getOrder()) {
                // The same list object, including both lists being null, counts as equal without
                // walking it.
                if (enMembers != obj.getEnMembers()) { // are they same referenced
                                                       // objects
                    if (enMembers == null || obj.getEnMembers() == null) {
                        return false;
                    }
                    // Lists of different length can never match.
                    if (enMembers.size() != obj.getEnMembers().size()) {
                        return false;
                    }
                    // Each member of this list must be found in the other list. Order is ignored
                    // and repeats are not counted: this list [a, a] against [a, b] passes because
                    // each a is found.
                    for (EnterpriseFavouriteRecipientDuo favDuo : enMembers) {
                        if (!obj.getEnMembers().contains(favDuo)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes id, name, enNsId and order, using 0 for a null string. With id, name and enNsId
        // all null and order 5, the result is 31*(31*(31*0+0)+0)+5 = 5.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (enNsId != null ? enNsId.hashCode() : 0);
        result = 31 * result + order;
        return result;
    }

    private EnterpriseAliasDuo(Parcel in) {
        this.id        = in.readString();
        this.name      = in.readString();
        this.enNsId    = in.readString();
        this.order     = in.readInt();

        // The count written by writeToParcel says how many serialized members follow. An
        // unparceled alias therefore always has a list, which is empty when the count is 0.
        int size       = in.readInt();
        this.enMembers = new ArrayList<EnterpriseFavouriteRecipientDuo>(size);

        for (int i = 0; i < size; i++) {
            Serializable obj = in.readSerializable();
            this.enMembers.add((EnterpriseFavouriteRecipientDuo) obj);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.enNsId);
        dest.writeInt(this.order);

        // The count is written first so the reader knows how many members to read back.
        dest.writeInt(this.enMembers.size());
        for (EnterpriseFavouriteRecipientDuo enFav : this.enMembers) {
            dest.writeSerializable(enFav);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use this to rebuild an alias through the private constructor.
     */
    public static final Parcelable.Creator<EnterpriseAliasDuo> CREATOR = new Parcelable.Creator<EnterpriseAliasDuo>() {
                                                                           @Override
                                                                           public EnterpriseAliasDuo createFromParcel(
                                                                                   Parcel in) {
                                                                               return new EnterpriseAliasDuo(in);
                                                                           }

                                                                           @Override
                                                                           public EnterpriseAliasDuo[] newArray(
                                                                                   int size) {
                                                                               return new EnterpriseAliasDuo[size];
                                                                           }
                                                                       };
}
