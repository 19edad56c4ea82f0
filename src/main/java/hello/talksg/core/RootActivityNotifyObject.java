/*
 * Mutable holder for one integer root-activity tag, set in the constructor and changeable through
 * the setter.
 */
package hello.talksg.core;

public class RootActivityNotifyObject {
    private int rootActivityTag;

    public RootActivityNotifyObject(int rootActivityTag) {
        this.rootActivityTag = rootActivityTag;
    }

    public int getRootActivityTag() {
        return rootActivityTag;
    }

    public void setRootActivityTag(int rootActivityTag) {
        this.rootActivityTag = rootActivityTag;
    }
}
