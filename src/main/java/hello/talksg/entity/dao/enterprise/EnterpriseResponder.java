/*
 * Extends a recipient with a vote count and keeps that count through Parcel by writing it after
 * the inherited fields. It needs its own CREATOR because the parent's CREATOR would build a plain
 * EnterpriseRecipient. The static helpers turn recipients into responders with a vote count of 0.
 */
package hello.talksg.entity.dao.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseResponder extends  EnterpriseRecipient{
    
    private static final long   serialVersionUID      = 7181847991080336893L;
    private int voteSize;
    public int getVoteSize() {
        return voteSize;
    }

    public void setVoteSize(int voteSize) {
        this.voteSize = voteSize;
    }

    public EnterpriseResponder(){
        super();
    }

    /**
     * Reads exactly what writeToParcel writes: the inherited fields, then the vote count.
     */
    private EnterpriseResponder(Parcel in){
        super(in);
        voteSize = in.readInt();
    }

    /**
     * The parent's fields must come first. The Parcel constructor calls super(in) before reading
     * voteSize, so this order keeps the two aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(voteSize);
    }
 
    /**
     * Copies field references, not contents. The responder shares the role set and the contact and
     * group holders with its source, and voteSize stays 0.
     */
    public static EnterpriseResponder responderFromRecipient(EnterpriseRecipient recipient){
        EnterpriseResponder responder= new EnterpriseResponder();
        responder.setContactDuo(recipient.getContactDuo());
        responder.setCorg(recipient.getCorg());
        responder.setEnNsId(recipient.getEnNsId());
        responder.setFilterId(recipient.getFilterId());
        responder.setGroupDuo(recipient.getGroupDuo());
        responder.setRoles(recipient.getRoles());
        
        return responder;
    }
    
    /**
     * Keeps the input order, producing one responder per recipient; an empty list gives an empty
     * list.
     */
    public static ArrayList<EnterpriseResponder> respondersFromRecipients(List<? extends EnterpriseRecipient> recipients){
        ArrayList<EnterpriseResponder> responders = new ArrayList<EnterpriseResponder>();
        for(EnterpriseRecipient recipient : recipients){
            responders.add(responderFromRecipient(recipient));
        }
        return responders;
    }
    
    public static final Parcelable.Creator<EnterpriseResponder> CREATOR = new Parcelable.Creator<EnterpriseResponder>() {
        public EnterpriseResponder createFromParcel(Parcel in) {
            return new EnterpriseResponder(in);
        }

        public EnterpriseResponder[] newArray(int size) {
            return new EnterpriseResponder[size];
        }
    };
}
