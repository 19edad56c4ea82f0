/*
 * Rebuilds an in-memory cache of enterprise linked-contact duos for one enterprise id.
 * cacheEnLinkedContactAlias serializes rebuilds; the reload clears the shared cache, loads the
 * duos from EnContactHelper, groups them by target id and by group, and publishes the target-id
 * map to EnAddressBookCacheUtil.
 */
package hello.talksg.core.helper;

import hello.talksg.entity.dao.enterprise.EnGCLink;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnAddressBookCacheHelper {


    @Bean
    EnAddressBookCacheUtil enAddressBookCacheUtil;
    @Bean
    EnContactHelper enContactHelper;

    /**
     * synchronized so that two reloads never interleave their writes to the shared cache.
     */
    public synchronized void cacheEnLinkedContactAlias(String eid) {
        reloadEnLinkedContactAlias(eid);
    }


    /**
     * EnterpriseLinkedContactDuo cache
     */
    private void reloadEnLinkedContactAlias(String eid) {
        TalkSGUtil.d("reloadEnLinkedContact(" + eid + ") = start");
        long startTime = System.currentTimeMillis();
        // The cache is emptied first, so readers see no entries rather than stale ones while the
        // maps are rebuilt; a null list leaves it empty.
        enAddressBookCacheUtil.setEnLinkedContactDuosCache(new HashMap<String, List<EnterpriseLinkedContactDuo>>());
        HashMap<String, List<EnterpriseLinkedContactDuo>> mapByToId = new HashMap<String, List<EnterpriseLinkedContactDuo>>();
        HashMap<String, List<EnterpriseLinkedContactDuo>> mapByGroupId = new HashMap<String, List<EnterpriseLinkedContactDuo>>();
        List<EnterpriseLinkedContactDuo> list = enContactHelper.getEnLinkedContactDuosByEid(eid);
        if (list != null) {
            updateLinkedContactAliasCache(eid, mapByToId, mapByGroupId, list);
        }
        // Only the map keyed by target id is stored; it replaces the empty placeholder set above.
        enAddressBookCacheUtil.setEnLinkedContactDuosCache(mapByToId);
        TalkSGUtil.d("Time elapse by reloadEnLinkedContact(" + eid + ") = "
                + (System.currentTimeMillis() - startTime));
    }

    private void updateLinkedContactAliasCache(String eid,
                                               Map<String, List<EnterpriseLinkedContactDuo>> mapByToId,
                                               Map<String, List<EnterpriseLinkedContactDuo>> mapByGroup,
                                               List<EnterpriseLinkedContactDuo> list) {
        // Each duo is listed under its toId once, with duplicates found by contains, and is also
        // appended under every group its fromId links to, with no duplicate check there; one
        // group-link query runs per duo. E.g. A(to x, from p), B(to x, from q), then A again, with
        // p in groups g1 and g2: mapByToId becomes {x:[A,B]}, and g1 and g2 each hold A twice.
        for (EnterpriseLinkedContactDuo llc : list) {
            if (mapByToId.containsKey(llc.getToId()) && !mapByToId.get(llc.getToId()).contains(llc)) {
                mapByToId.get(llc.getToId()).add(llc);
            } else if (!mapByToId.containsKey(llc.getToId())) {
                List<EnterpriseLinkedContactDuo> l = new ArrayList<EnterpriseLinkedContactDuo>();
                l.add(llc);
                mapByToId.put(llc.getToId(), l);
            }
            List<EnGCLink> gcLinks = enContactHelper.getGCLinksByContact(eid, llc.getFromId());
            if (gcLinks != null) {
                for (EnGCLink link : gcLinks) {
                    if (!mapByGroup.containsKey(link.getGroup())) {
                        mapByGroup.put(link.getGroup(),
                                new ArrayList<EnterpriseLinkedContactDuo>());
                    }
                    mapByGroup.get(link.getGroup()).add(llc);
                }
            }
        }
    }

}
