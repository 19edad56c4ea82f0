package hello.talksg.entity;

/**
 * A row of a message's status lists: a status header, a role or a contact, named for display and
 * identified by id.
 */
public class EnRecipItem {

    protected String id;
    protected String name;

    public EnRecipItem() {
    }

    public EnRecipItem(String id, String name) {
        this.id = id;
        this.name = name;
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

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + '}';
    }
}
