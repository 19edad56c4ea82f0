package hello.talksg.entity;

/**
 * An in-app notice posted on the event bus, e.g. an address book update of an organisation (eid)
 * with a message to show.
 */
public class NotiToken {

    public enum NOTI_TYPE {
        ADDR_BOOK_CHANGE,
        ADDR_BOOK_UPDATING,
        IN_SUB_REQUEST,
        OUT_SUB_REQUEST,
        SENT_MY_REQUEST,
        ORG_CHANGE
    }

    private NOTI_TYPE type;
    private String eid;
    private String message;

    public NOTI_TYPE getType() {
        return type;
    }

    public void setType(NOTI_TYPE type) {
        this.type = type;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "NotiToken{type=" + type + ", eid=" + eid + ", message=" + message + '}';
    }
}
