/*
 * Holds an array of removed ids. The constructor and setter store the reference as passed, and the
 * getter returns that same array.
 */
package hello.talksg.core;

public class RemovedIdsNotifyObject {
    private String[] removedIds;

    public RemovedIdsNotifyObject() {
    }

    public RemovedIdsNotifyObject(String[] removedIds) {
        this.removedIds = removedIds;
    }

    public String[] getRemovedIds() {
        return removedIds;
    }

    public void setRemovedIds(String[] removedIds) {
        this.removedIds = removedIds;
    }
}
