/*
 * Holds an array of changed ids that is set through the constructor or the setter and returned as
 * given; the no-argument constructor leaves it null.
 */
package hello.talksg.core;

public class ChangedIdsNotifyObject {
    private String[] changedIds;

    public ChangedIdsNotifyObject() {
    }

    public ChangedIdsNotifyObject(String[] changedIds) {
        super();
        this.changedIds = changedIds;
    }

    public String[] getChangedIds() {
        return changedIds;
    }

    public void setChangedIds(String[] changedIds) {
        this.changedIds = changedIds;
    }
}
