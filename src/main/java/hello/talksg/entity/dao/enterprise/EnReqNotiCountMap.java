/*
 * Keeps per-enterprise and per-group request notification counts in one process-wide map reached
 * through getInstance. Each key is an OrgRequestNotiCount holding its own total and group counts,
 * putRequestNotiCount stores 0 as every value, and totalCount is a running sum of all counts
 * added. putRequestNotiCount finds or creates the enterprise key and merges a group count into it.
 * clearIncomingReqCount drops every enterprise except "My Requests".
 */
package hello.talksg.entity.dao.enterprise;

import hello.talksg.util.TalkSGUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//Surround with Singleton pattern
public class EnReqNotiCountMap extends ConcurrentHashMap<EnReqNotiCountMap.OrgRequestNotiCount,Integer> {
    private static EnReqNotiCountMap singleton;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    private int totalCount;

    private EnReqNotiCountMap() {
    }

    /**
     * Lazily creates the single instance; synchronized so two first calls cannot create two maps.
     */
    public static synchronized EnReqNotiCountMap getInstance() {
        if(singleton == null)
            singleton = new EnReqNotiCountMap();
        return singleton;
    }

    /**
     * Removes through the iterator, which ConcurrentHashMap allows during iteration. totalCount
     * and the kept key's counts stay as they were, and a key with a null eid makes getEid().equals
     * throw.
     */
    public synchronized void clearIncomingReqCount() {
        TalkSGUtil.d("clearIncomingReqCount " + this);
        Iterator<Map.Entry<OrgRequestNotiCount, Integer>> iter = this.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<OrgRequestNotiCount, Integer> pair = iter.next();
            OrgRequestNotiCount orc = pair.getKey();
            if(!orc.getEid().equals("My Requests")) {
                iter.remove();
            }
        }
    }

    /**
     * Scans linearly to return the stored key object itself, since get would only yield its
     * Integer value; returns null when no key has this eid.
     */
    public OrgRequestNotiCount getOrgReqNotiCount(String eid) {
        for(Map.Entry<OrgRequestNotiCount,Integer> pair : this.entrySet()) {
            OrgRequestNotiCount orgReqNotiCount = pair.getKey();
            if(orgReqNotiCount.getEid().equals(eid))
                return orgReqNotiCount;
        }
        return null;
    }

    /**
     * Parses first, so a non-numeric count logs and returns false with nothing changed, while a
     * negative count lowers the totals. For an existing eid, put keeps the stored key and only
     * resets its value to 0, so counts build up in that key. For example, ("e1","g1","3") then
     * ("e1","g1","2") leaves e1 at orgCount 5, g1 at 5 and totalCount 5 higher.
     */
    public synchronized boolean putRequestNotiCount(String eid,String groupid,String count) {
        try {
            int groupCount = Integer.parseInt(count);
            OrgRequestNotiCount newEntry = new OrgRequestNotiCount(eid);
            if (this.containsKey(newEntry)) {
                newEntry = getOrgReqNotiCount(eid);
            }
            this.put(newEntry, 0);
            newEntry.addGroups(groupid, groupCount);
            totalCount += groupCount;
            return true;
        } catch (Exception e) {
            TalkSGUtil.e("setRequestNotiCount(eid=" + eid + ",groupId=" + groupid + ",countStr=" + count + ")", e);
            return false;
        }
    }


    /**
     * A non-static inner class, so each instance needs an enclosing map. Equality and hash use eid
     * only, so eid must not change while the object is a key.
     */
    public class OrgRequestNotiCount {
        private String eid;
        private Set<GroupRequestNotiCount> groups = new HashSet<GroupRequestNotiCount>();
        private int orgCount = 0;

        public OrgRequestNotiCount(String eid) {
            this.eid = eid;
        }

        public String getEid() {
            return eid;
        }

        public void setEid(String eid) {
            this.eid = eid;
        }

        public Set<GroupRequestNotiCount> getGroups() {
            return groups;
        }

        public void setGroups(Set<GroupRequestNotiCount> groups) {
            this.groups = groups;
        }

        public int getOrgCount() {
            return orgCount;
        }

        public void setOrgCount(int orgCount) {
            this.orgCount = orgCount;
        }

        /**
         * contains matches by groupId alone, so the loop fetches the stored object and adds to its
         * count; otherwise the new group is stored with this count.
         */
        public synchronized void addGroups(String groupId,int count) {
            this.orgCount += count;
            GroupRequestNotiCount newRequest = new GroupRequestNotiCount(groupId,count);
            if(groups.contains(newRequest)) {
                for(GroupRequestNotiCount grnc : groups) {
                    if(newRequest.equals(grnc)) {
                        grnc.setGroupCount(grnc.getGroupCount() + newRequest.getGroupCount());
                        break;
                    }
                }
            } else {
                groups.add(newRequest);
            }
        }
        /**
         * A null groupId throws NullPointerException from equals.
         */
        public GroupRequestNotiCount getGroupReqNotiCount(String groupId) {
            for(GroupRequestNotiCount grc : groups) {
                if(groupId.equals(grc.getGroupId()))
                    return grc;
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OrgRequestNotiCount that = (OrgRequestNotiCount) o;

            return !(eid != null ? !eid.equals(that.eid) : that.eid != null);

        }

        @Override
        public int hashCode() {
            return eid != null ? eid.hashCode() : 0;
        }
    }

    /**
     * Identified by groupId only, so groupCount may change while in a set, but groupId must not.
     */
    public class GroupRequestNotiCount {
        String groupId;
        int groupCount;

        public GroupRequestNotiCount(String groupId, int groupCount) {
            this.groupId = groupId;
            this.groupCount = groupCount;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public int getGroupCount() {
            return groupCount;
        }

        public void setGroupCount(int groupCount) {
            this.groupCount = groupCount;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupRequestNotiCount that = (GroupRequestNotiCount) o;

            return !(groupId != null ? !groupId.equals(that.groupId) : that.groupId != null);

        }

        @Override
        public int hashCode() {
            return groupId != null ? groupId.hashCode() : 0;
        }
    }
}
