/*
 * Mutable holder for one enterprise group entry in an address book stack: group id, display name,
 * an admin-group flag, and selected and enabled flags. Getters and setters expose every field, and
 * nothing here checks or derives any value.
 */
package hello.talksg.entity;

public class EnAddressBookStackItem {
    /**
     * The fields are package-private, so classes in this package can read and write them directly
     * without going through the setters.
     */
    String enGroupId;
    String enGroupName;
    boolean isAdminGroup;
    boolean selected;
    boolean enabled;

    /**
     * Leaves both strings null and all three booleans false.
     */
    public EnAddressBookStackItem() {

    }

    /**
     * The three-argument form always starts the entry unselected and disabled; use the
     * five-argument constructor to set both flags at creation.
     */
    public EnAddressBookStackItem(String enGroupId, String enGroupName, boolean isAdminGroup) {
        this.enGroupId = enGroupId;
        this.enGroupName = enGroupName;
        this.isAdminGroup = isAdminGroup;
        selected = false;
        enabled = false;
    }

    public EnAddressBookStackItem(String enGroupId, String enGroupName, boolean isAdminGroup, boolean selected, boolean enabled) {
        this.enGroupId = enGroupId;
        this.enGroupName = enGroupName;
        this.isAdminGroup = isAdminGroup;
        this.selected = selected;
        this.enabled = enabled;
    }

    public String getEnGroupId() {
        return enGroupId;
    }

    public void setEnGroupId(String enGroupId) {
        this.enGroupId = enGroupId;
    }

    public String getEnGroupName() {
        return enGroupName;
    }

    public void setEnGroupName(String enGroupName) {
        this.enGroupName = enGroupName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAdminGroup() {
        return isAdminGroup;
    }

    public void setAdminGroup(boolean isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
    }
}
