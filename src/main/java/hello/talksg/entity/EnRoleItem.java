/*
 * Makes EnRecipItem role entries equal when ids match or both are null, with a hash built from id
 * alone.
 */
package hello.talksg.entity;

public class EnRoleItem extends EnRecipItem{

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EnRoleItem)) {
            return false;
        }

        EnRoleItem item = (EnRoleItem) o;
        return (id == null && id == item.getId()) || (id != null && id.equals(item.getId()));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

}
