/*
 * Gives EnRecipItem identity by id alone: items with equal ids, or both ids null, are equal and
 * hash alike, so sets and maps collapse duplicates.
 */
package hello.talksg.entity;

public class EnReadStatusItem extends EnRecipItem {

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EnReadStatusItem)) {
            return false;
        }

        EnReadStatusItem item = (EnReadStatusItem) o;
        return (id == null && id == item.getId()) || (id != null && id.equals(item.getId()));
    }
}
