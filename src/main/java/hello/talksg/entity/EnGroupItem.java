package hello.talksg.entity;

/**
 * A group header row in the acknowledgement status list.
 */
public class EnGroupItem extends EnRecipItem {

    public EnGroupItem() {
        super();
    }

    public EnGroupItem(String id, String name) {
        super(id, name);
    }
}
