/*
 * Links one enterprise recipient to an alias, with its own id, the alias id and a position, and
 * moves it by Parcel or Java serialization. equals compares both ids, the position and the wrapped
 * recipient, while hashCode uses only the ids and the position. The recipient is written to the
 * parcel as a serialized object and cast back on reading. Writer and reader must therefore keep
 * the order id, enAliasId, order, recipient.
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A transferred object for EnterpriseFavouriteRecipient 
 * 
 */
public class EnterpriseFavouriteRecipientDuo implements Serializable, Parcelable {

    private static final long serialVersionUID = 3725484505679710929L;

    private String   id;
    private String   enAliasId; 
    private int      order;
    /**
     * The wrapped recipient. equals calls equals on it, so it must be non-null on this object when
     * comparing.
     */
    private EnterpriseRecipient enRecipient;
    
    /**
     * Sets only the recipient. id and enAliasId stay null and order stays 0.
     */
    public EnterpriseFavouriteRecipientDuo(EnterpriseRecipient enRecipient) {
        super();
        this.enRecipient = enRecipient;
    }

    public EnterpriseFavouriteRecipientDuo(String id, String enAliasId, int order,
            EnterpriseRecipient enRecipient) {
        super();
        this.id          = id;
        this.enAliasId   = enAliasId;
        this.order       = order;
        this.enRecipient = enRecipient;
    }

    /**
     * For an entry that has no id yet; id stays null.
     */
    public EnterpriseFavouriteRecipientDuo(String enAliasId, int order,
            EnterpriseRecipient enRecipient) {
        super();
        this.enAliasId   = enAliasId;
        this.order       = order;
        this.enRecipient = enRecipient;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEnAliasId() {
        return enAliasId;
    }

    public void setEnAliasId(String enAliasId) {
        this.enAliasId = enAliasId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public EnterpriseRecipient getEnRecipient() {
        return enRecipient;
    }

    public void setEnRecipient(EnterpriseRecipient recipient) {
        this.enRecipient = recipient;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof EnterpriseFavouriteRecipientDuo){
            EnterpriseFavouriteRecipientDuo fav = (EnterpriseFavouriteRecipientDuo) o;

            // Two null alias ids match; one null alias id and one set alias id do not.
            boolean sameAliasId = (this.enAliasId == fav.getEnAliasId() || 
                    (this.enAliasId != null && fav.getEnAliasId() != null && 
                    this.enAliasId.equals(fav.getEnAliasId())));
            // The same null rule applies to id as to enAliasId.
            boolean sameIds = (this.id == fav.getId() || 
                    (this.id != null && fav.getId() != null && this.id.equals(fav.getId())));
            
            // The recipient comparison uses EnterpriseRecipient.equals, which also compares names.
            // The argument's recipient may be null, but this object's recipient may not.
            if(sameAliasId && sameIds && this.order == fav.getOrder() && 
                    this.getEnRecipient().equals(fav.getEnRecipient())){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the fields that equals compares directly, so equal objects hash alike.
        int result = (id == null) ? 0 : id.hashCode();
        result = 31 * result + ((enAliasId == null) ? 0 : enAliasId.hashCode());
        result = 31 * result + order;
        return result;
    }

    @Override
    public String toString() {
        // Returns null itself, rather than the text null, when no recipient is set. Otherwise it
        // returns the recipient's own text form.
        return this.getEnRecipient()==null?null:this.getEnRecipient().toString();
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.enAliasId);
        dest.writeInt(this.order);
        // The recipient goes through Java serialization, so its whole object graph is written,
        // including the contact or group it holds.
        dest.writeSerializable(this.enRecipient);
    }

    private EnterpriseFavouriteRecipientDuo(Parcel in) {
        this.id          = in.readString();
        this.enAliasId   = in.readString();
        this.order       = in.readInt();
        this.enRecipient = (EnterpriseRecipient) in.readSerializable();
    }

    public static final Parcelable.Creator<EnterpriseFavouriteRecipientDuo> CREATOR
        = new Parcelable.Creator<EnterpriseFavouriteRecipientDuo>() {
            
        public EnterpriseFavouriteRecipientDuo createFromParcel(Parcel in) {
            return new EnterpriseFavouriteRecipientDuo(in);
        }

        public EnterpriseFavouriteRecipientDuo[] newArray(int size) {
            return new EnterpriseFavouriteRecipientDuo[size];
            }
        
    };
}
