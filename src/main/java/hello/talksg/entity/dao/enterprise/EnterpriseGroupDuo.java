/*
 * Holds an enterprise group's id, name, member size, total contact count, a string map and a role
 * set, and moves them by Parcel or Java serialization. Identity is groupId plus name: equals and
 * hashCode use only those two, so objects with different sizes or roles still compare equal. The
 * parcel layout is groupId, name, size, totalContactCount, then two bundles, each either holding
 * the map or the role set or written as null. The private constructor reads them back in that
 * order. isContactExist is not written to the parcel, so it arrives null after unparceling, while
 * Java serialization keeps it.
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A transferred object for EnterpriseGroup
 * 
 */
public class EnterpriseGroupDuo implements Serializable, Parcelable {
    private static final long                 serialVersionUID = 5221734413010522649L;

    private String                            groupId;
    private String                            name;
    private int                               size;
    /**
     * Boxed, so it can be null for unknown as well as true or false.
     */
    private Boolean                           isContactExist;
    private HashMap<String, String>           meta;
    private int                               totalContactCount;
    private HashSet<String>                   roles;
    
    public EnterpriseGroupDuo() {
        super();
    }

    /**
     * Starts with size 0; meta, roles and isContactExist stay null.
     */
    public EnterpriseGroupDuo(String groupId, String name) {
        super();
        this.groupId = groupId;
        this.name    = name;
        this.size    = 0;
    }

    public EnterpriseGroupDuo(String groupId, String name, int size) {
        super();
        this.groupId = groupId;
        this.name    = name;
        this.size    = size;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId
     *            the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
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
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @return the isContactExist
     */
    public Boolean getIsContactExist() {
        return isContactExist;
    }

    /**
     * @param isContactExist the isContactExist to set
     */
    public void setIsContactExist(Boolean isContactExist) {
        this.isContactExist = isContactExist;
    }

    /**
     * @return the meta
     */
    public HashMap<String, String> getMeta() {
        return meta;
    }

    /**
     * @param meta the meta to set
     */
    public void setMeta(HashMap<String, String> meta) {
        this.meta = meta;
    }

    /**
     * @return the totalContactCount
     */
    public int getTotalContactCount() {
        return totalContactCount;
    }

    /**
     * @param totalContactCount the totalContactCount to set
     */
    public void setTotalContactCount(int totalContactCount) {
        this.totalContactCount = totalContactCount;
    }
    
    /**
     * @return the roles
     */
    public HashSet<String> getRoles() {
        return roles;
    }

    /**
     * @param roles the roles to set
     */
    public void setRoles(HashSet<String> roles) {
        this.roles = roles;
    }

    @Override
    public boolean equals(Object o) {
        if (null != o && o instanceof EnterpriseGroupDuo) {
            EnterpriseGroupDuo duo = (EnterpriseGroupDuo) o;
            // The argument's groupId and name are dereferenced, so they must be non-null. size,
            // meta and roles play no part in the comparison.
            if (null != duo && duo.getGroupId().equals(this.getGroupId())
                    && duo.getName().equals(this.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;

        // Folds groupId and then name into 17 with multiplier 31, so both must be non-null. The
        // result is 31*(31*17 + groupId hash) + name hash.
        result = prime * result + this.getGroupId().hashCode();
        result = prime * result + this.getName().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Joins name, id and size with commas. For example, name "g", id "id1" and size 3 give
        // "g,id1,3".
        return this.name + "," + this.groupId + "," + this.size;
    }

    private EnterpriseGroupDuo(Parcel in) {
        this.groupId     = in.readString();
        this.name        = in.readString();
        this.size        = in.readInt();
        this.totalContactCount = in.readInt();
        
        // A null bundle here means the writer had no map, so meta stays null.
        Bundle bundle = in.readBundle();
        if(bundle != null) {
            this.meta   = (HashMap<String, String>) bundle.getSerializable("map");
        }
        
        // This bundle is read with this class's loader. A null bundle leaves roles null.
        Bundle bundleRole = in.readBundle(this.getClass().getClassLoader());
        if(bundleRole != null) {
            this.roles  = (HashSet<String>) bundleRole.getSerializable("roles");
        }

    } 

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {     
        dest.writeString(this.groupId);
        dest.writeString(this.name);
        dest.writeInt(this.size);
        dest.writeInt(this.totalContactCount);

        // a null bundle is written for a missing value so the reader stays aligned
        if (this.getMeta() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("map", this.getMeta());
            dest.writeBundle(bundle);
        } else {
            dest.writeBundle(null);
        }
        
        // Roles follow the map in their own bundle, under the key the reader looks up.
        if(this.roles != null) {
            Bundle bundleRole = new Bundle();
            bundleRole.putSerializable("roles", roles);
            dest.writeBundle(bundleRole);
        } else {
            dest.writeBundle(null);
        }
    }

    /**
     * Parcel readers use this to rebuild a group through the private Parcel constructor.
     */
    public static final Parcelable.Creator<EnterpriseGroupDuo> CREATOR = new Parcelable.Creator<EnterpriseGroupDuo>() {
        public EnterpriseGroupDuo createFromParcel(Parcel in) {
            return new EnterpriseGroupDuo(in);
        }

        public EnterpriseGroupDuo[] newArray(int size) {
            return new EnterpriseGroupDuo[size];
        }
    };
}
