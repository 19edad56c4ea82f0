package hello.talksg.activity.task;

import android.util.Pair;

import com.j256.ormlite.dao.CloseableIterator;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnGGLink;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnPendingProcess;
import hello.talksg.entity.dao.enterprise.EnRole;
import hello.talksg.entity.message.enterprise.EnPendingProcessExtraInfo;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Address book loader. Loads the groups and the role/contact map of an enterprise, either at top level or
 * under a given parent group.
 * 
 * If {@link #pickerMode} is true, this task also checks for each group whether it has contacts other than
 * the current user, and pending group creations are not added.
 * 
 */
@EBean
public class EnAddressBookLoadingTask extends BaseTask<List<Object>, String> {

    @Bean
    EnContactHelper enContactHelper;

    private String enNsId;

    private String myId;

    /**
     * {@link #pickerMode} is false by default. Indicates if the address book is in Picker mode or not.
     */
    private boolean pickerMode;

    /**
     * {@link #onlyAdminGroups} is false by default.
     */
    private boolean onlyAdminGroups;

    private List<String> requestForRoles;

    /**
     * the ID of the Enterprise that the task loads data from.
     * 
     * @see {@link #myId}
     */
    public String getEnNsId() {
        return enNsId;
    }

    /**
     * @see {@link #getEnNsId()}
     */
    public void setEnNsId(String enNsId) {
        this.enNsId = enNsId;
    }

    /**
     * @see {@link #enNsId}
     */
    public String getMyId() {
        return myId;
    }

    /**
     * @see {@link #getMyId()}
     */
    public void setMyId(String myId) {
        this.myId = myId;
    }

    public boolean isPickerMode() {
        return pickerMode;
    }

    public void setPickerMode(boolean pickerMode) {
        this.pickerMode = pickerMode;
    }

    public boolean isOnlyAdminGroups() {
        return onlyAdminGroups;
    }

    public void setOnlyAdminGroups(boolean onlyAdminGroups) {
        this.onlyAdminGroups = onlyAdminGroups;
    }

    public List<String> getRequestForRoles() {
        return requestForRoles;
    }

    public void setRequestForRoles(List<String> requestForRoles) {
        this.requestForRoles = requestForRoles;
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<List<Object>> callBack, String... parrentId) {
        super.doInBackground(callBack, parrentId);

        // The payload always holds two entries in this order: the role/contact map first, then the
        // group wrapper. Receivers read them by position.
        List<Object> returnPayload = new ArrayList<Object>(2);
        // Index 0 holds my groups, or null when there are none; index 1 holds the other groups,
        // always a list, possibly empty.
        List<List<EnGroup>> groupWrapper = new ArrayList<List<EnGroup>>(2);

        List<EnGroup> myGroups = new ArrayList<EnGroup>();
        List<EnGroup> otherGroups = new ArrayList<EnGroup>();

        TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contactsMap = new TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>>();

        // load groups. if parentId is null then load top groups
        // else load sub lists under this parentId.
        long timeStamp = System.currentTimeMillis();

        // parrentId must be null or have at least one element, because element 0 is read here. A
        // null first element also loads the top level.
        if (parrentId != null && parrentId[0] != null) {
            List<EnGroup> subGroups = enContactHelper.getSubGroups(enNsId, parrentId[0]);
            if (subGroups != null && subGroups.size() > 0) {
                for (EnGroup g : subGroups) {
                    if (!g.isMyGroup())
                        otherGroups.add(g);
                    else
                        myGroups.add(g);
                }
            }

            // nested groups is fetched, now load roles. then contacts.
            TreeMap<EnRole, List<Pair<EnGCLink, EnContact>>> contactsMapTemp = enContactHelper
                            .getRoleContactMapUnderGroup(enNsId, parrentId[0], requestForRoles);
            // If the helper returns null, the empty map is kept, so the payload never carries a
            // null map.
            if (contactsMapTemp != null) {
                contactsMap = contactsMapTemp;
            }

            // check if there is any offline creating group tasks
            addPendingGroup(myGroups, parrentId[0]);
        }
        /*
         * no parent group given: load the top level groups.
         */
        else {
            // all groups that I am admin
            List<EnGroup> enAdminGroups = enContactHelper.getEnAdminGroups(enNsId);
            // Null entries are skipped, so the sort and the picker check never see a null group.
            if (enAdminGroups != null && enAdminGroups.size() > 0) {
                for (EnGroup g : enAdminGroups) {
                    if (g == null)
                        continue;
                    myGroups.add(g);
                }
            }
            /*
             * top normal groups are added into the otherGroups list.
             */
            otherGroups.addAll(enContactHelper.getNormalTopEnGroups(enNsId));

            // check if there is any offline creating group tasks
            addPendingGroup(myGroups);
        }

        // EnGroup must be Comparable. The admin and normal groups arrive in helper order, so both
        // lists are sorted here.
        Collections.sort(myGroups);
        Collections.sort(otherGroups);

        // Null rather than an empty list marks "no groups of mine". The picker loop below skips
        // it.
        groupWrapper.add(myGroups.isEmpty() ? null : myGroups);
        groupWrapper.add(otherGroups);

        returnPayload.add(contactsMap);
        returnPayload.add(groupWrapper);

        // test performance
        TalkSGUtil.d("Time elapsed for " + (parrentId == null ? "TOP" : parrentId[0]) + " BEFORE isContactExist CHECK= "
                        + (System.currentTimeMillis() - timeStamp));

        timeStamp = System.currentTimeMillis();
        // Each group is checked recursively through its nested groups, so this step is timed
        // separately from the loading.
        if (pickerMode) {
            // go through all lists and check if has contacts that exist
            for (List<EnGroup> groups : groupWrapper) {
                if (groups == null)
                    continue;
                for (EnGroup g : groups) {
                    TalkSGUtil.i(g.getName() + " check has contacts groupId=" + g.getGroupId());

                    // but need to check if there is any contacts no matter
                    // what roles
                    boolean hasContacts = isContactsExist(g.getGroupId());

                    TalkSGUtil.i(g.getName() + " has contacts (exclusive himself) = " + hasContacts);

                    // set attribute
                    g.setContactsExist(hasContacts);
                }
            }
        }
        TalkSGUtil.d("Time eclapsed for " + (parrentId != null ? parrentId[0] : "TOP") + " = "
                        + (System.currentTimeMillis() - timeStamp));

        // The result is handed to the callback on the UI thread.
        showResult(returnPayload);
    }

    /**
     * Adds placeholder groups for group creations that are still pending. A pending creation whose group
     * already exists at the same level under the same name is deleted instead. Other pending processes are
     * attached to the matching group in the list, or deleted once their group is no longer stored.
     * 
     * @see {@link EnPendingProcessExtraInfo}
     * @param genId
     *            the parent group ID; empty for the top level.
     */
    public void addPendingGroup(List<EnGroup> groups, String... genId) {

        // In picker mode no placeholders are added and no pending process is deleted.
        if (pickerMode) return;

        List<EnPendingProcess> results = enContactHelper.getAllGroupProcess(enNsId);

        if (results == null || results.isEmpty())
            return;

        for (EnPendingProcess process : results) {
            if (process.getExtraInfo() == null)
                continue;

            // pending group creation
            if (process.getProcess() == 100) {
                // genId[0] must not be null when given. Non-creation processes are not filtered by
                // parent.
                if (genId.length > 0 && !genId[0].equals(process.getParentId()))
                    continue;

                // The placeholder counts as my group with no members. It keeps the pending process
                // type so it can be told apart from a real group.
                EnGroup fakeEnGroup = new EnGroup();
                fakeEnGroup.setEnNsId(enNsId);
                fakeEnGroup.setContactsExist(false);
                fakeEnGroup.setMyGroup(true);
                fakeEnGroup.setSize(0);
                fakeEnGroup.setGroupId(process.getTargetId());
                fakeEnGroup.setProcessType(process.getProcess());

                // the group name is kept in the extra info
                CloseableIterator<EnPendingProcessExtraInfo> foreignCollectionIt = process.getExtraInfo()
                                .closeableIterator();
                try {
                    while (foreignCollectionIt.hasNext()) {
                        EnPendingProcessExtraInfo current = foreignCollectionIt.next();

                        // If several "name" entries exist, the last one wins. If there are none,
                        // setName is never called.
                        if (current.getKey().equals("name")) {
                            fakeEnGroup.setName(current.getValue());
                        }
                    }
                }
                catch (Exception e) {
                    TalkSGUtil.e("addPendingGroup occurred exception.", e);
                }
                finally {
                    try {
                        foreignCollectionIt.close();
                    }
                    catch (Exception e) {
                        TalkSGUtil.e("addPendingGroup iterator.close().", e);
                    }
                }

                // Real groups are looked up under the process's own parent, even when loading the
                // top level.
                List<EnGroup> groupsAtTheSameLevel = enContactHelper.getSubGroups(enNsId, process.getParentId());
                boolean groupTurnedLive = false;
                if (groupsAtTheSameLevel != null) {
                    for (EnGroup g : groupsAtTheSameLevel) {
                        if (g.getName().equals(fakeEnGroup.getName())) {
                            // the group already exists, so it is removed from the pending list.
                            enContactHelper.deletePendingProcess(process);
                            groupTurnedLive = true;
                            break;
                        }
                    }
                }

                if (!groupTurnedLive) groups.add(fakeEnGroup);
            }
            else {
                // attach the pending process to the matching group

                boolean clean = true;

                // Only real groups of type 999 in the given list match. Placeholders carry type
                // 100, so they never match. A process for a group outside this list is kept while
                // its group is still stored.
                for (EnGroup g : groups) {
                    if (g.getProcessType() == 999
                                    && g.getGroupId().equals(process.getTargetId())) {
                        g.setProcessType(process.getProcess());
                        clean = false;
                        break;
                    }
                }

                // group doesn't exist. clean this process
                if (clean && enContactHelper.getEnGroup(enNsId, process.getTargetId()) == null) enContactHelper.deletePendingProcess(process);
            }
        }

        // Placeholders were appended at the end, so the list is sorted again.
        Collections.sort(groups);
    }

    /**
     * This method checks if the group or any of its nested groups has a contact other than 'me'.
     */
    public boolean isContactsExist(String groupExtId) {

        TalkSGUtil.i("Check has contacts groupExtId=" + groupExtId);

        // check if this group has any contacts, exclusively mine
        List<EnGCLink> links = enContactHelper.getGCLinksUnderGroup(enNsId, groupExtId);
        if (links != null) {
            for (EnGCLink link : links) {
                TalkSGUtil.i("Check has contacts  myId=" + myId + ",link=" + link);
                // If myId is null, every link counts as another contact.
                if (!link.getContact().equals(myId)) {
                    return true;
                }
            }
        }

        // check nested contacts
        List<EnGGLink> childLinks = enContactHelper.getGGLinksUnderGroup(enNsId, groupExtId);
        if (childLinks != null) {
            for (EnGGLink childLink : childLinks) {
                TalkSGUtil.i("Nested has contacts childLink=" + childLink);

                // The search is depth first and stops at the first contact found. A group with no
                // links and no children gives false.
                if (isContactsExist(childLink.getChild()))
                    return true;
            }
        }

        return false;
    }

    @Override
    @UiThread
    public void showResult(List<Object> result) {
        super.showResult(result);
    }
}
