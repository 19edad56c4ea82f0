/*
 * Keeps one process-wide recipient selection: sets of group, contact and alias entries and of role
 * strings, plus a filter, an enNsId, and receipt and role flags. Callers build it with the add and
 * remove methods and read it through getters that return the live sets. Calling clear resets
 * everything to the state the constructor creates. Each set holds an element once, as judged by
 * its equals and hashCode.
 */
package hello.talksg.util;

import hello.talksg.entity.dao.enterprise.EnFilter;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseGroupDuo;

import java.util.HashSet;

public class EnRecipientCollectionSingleton {
    private static EnRecipientCollectionSingleton singleton;

    private HashSet<EnterpriseGroupDuo> groupDuos;
    private HashSet<EnterpriseContactDuo> contactDuos;
    private HashSet<EnterpriseAliasDuo> enAliasDuos;
    private HashSet<String> roles;

    private EnFilter filter;
    private String enNsId;
    private boolean receiptSelected;    //Readreceipt requirement
    private boolean roleSelected;

    /**
     * Created lazily on the first call; every later call returns the same object, so its contents
     * persist until clear is called.
     */
    public static EnRecipientCollectionSingleton getInstance() {
        if(singleton == null) {
            singleton = new EnRecipientCollectionSingleton();
        }
        return singleton;
    }

    private EnRecipientCollectionSingleton() {
        groupDuos = new HashSet<>();
        contactDuos = new HashSet<>();
        enAliasDuos = new HashSet<>();
        roles = new HashSet<>();
        receiptSelected = false;
        roleSelected = false;
    }

    /**
     * Empties the existing sets rather than replacing them, so set references obtained earlier
     * from the getters see the cleared contents.
     */
    public void clear() {
        if(groupDuos != null) groupDuos.clear();
        if(contactDuos != null) contactDuos.clear();
        if(enAliasDuos != null) enAliasDuos.clear();
        if(roles != null) roles.clear();
        filter = null;
        enNsId = null;
        receiptSelected = false;
        roleSelected = false;
    }

    public String getEnNsId() { return enNsId; }

    public void setEnNsId(String enNsId) { this.enNsId = enNsId; }

    public void addContactDuo(EnterpriseContactDuo enterpriseContactDuo) {
        contactDuos.add(enterpriseContactDuo);
    }

    public void addGroupDuo(EnterpriseGroupDuo enterpriseGroupDuo) {
        groupDuos.add(enterpriseGroupDuo);
    }

    public void addEnAliasDuo(EnterpriseAliasDuo enAliasDuo){enAliasDuos.add(enAliasDuo);}

    public void addRole(String role){roles.add(role);}

    /**
     * The remove methods return true only when the element was present and has now been removed.
     */
    public boolean removeContactDuo(EnterpriseContactDuo enterpriseContactDuo) {
        return contactDuos.remove(enterpriseContactDuo);
    }

    public boolean removeGroupDuo(EnterpriseGroupDuo enterpriseGroupDuo) {
        return groupDuos.remove(enterpriseGroupDuo);
    }

    public boolean removeEnAliasDuo(EnterpriseAliasDuo enAliasDuo){ return enAliasDuos.remove(enAliasDuo);}

    public boolean removeRole(String role){ return roles.remove(role);}

    /**
     * Returns the internal set itself, so changes made through it alter the selection.
     */
    public HashSet<EnterpriseGroupDuo> getGroupDuos() {
        return groupDuos;
    }

    public HashSet<EnterpriseContactDuo> getContactDuos() {
        return contactDuos;
    }

    public HashSet<EnterpriseAliasDuo> getEnAliasDuos(){return enAliasDuos;}

    public EnFilter getFilter() {
        return filter;
    }

    public void setFilter(EnFilter filter) {
        this.filter = filter;
    }

    /**
     * A "*" entry stands for all roles: the result is then a new set holding only "*", dropping
     * other roles, and edits to it do not reach the stored set. Otherwise the live set is
     * returned.
     */
    public HashSet<String> getRoles() {
        if(roles.contains("*")){
            HashSet<String> allRoles = new HashSet<>();
            allRoles.add("*");
            return allRoles;
        }
        return roles;
    }

    public boolean isReceiptSelected() {
        return receiptSelected;
    }

    public void setReceiptSelected(boolean selected) {
        receiptSelected = selected;
    }

    public boolean isRoleSelected() {
        return roleSelected;
    }

    public void setRoleSelected(boolean selected) {
        roleSelected = selected;
    }

    /**
     * Counts groups, contacts and aliases only; roles, the filter and the flags do not affect the
     * result.
     */
    public boolean isEmpty() {
        return (groupDuos.size() == 0 && contactDuos.size() == 0 && enAliasDuos.size() == 0);
    }

}
