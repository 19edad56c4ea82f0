package server;

import static server.TalkSGServer.b64;
import static server.TalkSGServer.err;
import static server.TalkSGServer.error;
import static server.TalkSGServer.ok;
import static server.TalkSGServer.payload;

import com.google.gson.Gson;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's organisation side, seeded from stubs/server/seed.json: organisations with their
 * group tree, roles, contacts and admins; which user is which contact; invitation and subscription
 * PINs; join requests and their review; group and link edits by an admin; call rooms and RTC tokens.
 * A user joins an organisation as the contact whose mobile is the user's, by an invitation PIN, or
 * by an approved subscription request.
 */
public class Directory {

    static class Org {
        String eid, name, sendimg = "Y", can_unsub = "N";
        Map<String, String> profile = new HashMap<>();
        List<Group> groups = new ArrayList<>();
        List<Contact> contacts = new ArrayList<>();
        List<Pin> pins = new ArrayList<>();
        int version = 1;
        transient Map<String, Group> g = new LinkedHashMap<>();
        transient Map<String, Contact> c = new LinkedHashMap<>();
    }

    static class Group {
        String id, name, parent = "";
        List<String> roles = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        /** Member links: {ext id, role}. */
        List<String[]> links = new ArrayList<>();
    }

    static class Contact {
        String id, name, mobile = "", email = "";
        /** The registered user this contact is, or null. */
        transient String userId;
    }

    static class Pin {
        String pin, eid, ext, grp, role;
        /** 0 invitation (join as contact ext), 1 subscription (ask to join grp as role). */
        int type;
        long expires;
    }

    /** A subscription (join) request; state 1 pending, 2 declined, 3 approved. */
    static class Req {
        long id, date;
        String eid, grp, role, userId, ext, name, gdname, remark = "", reason = "";
        int state = 1;
    }

    static class Room {
        String id, eid, caller, callee, state = "calling";
    }

    interface EnCommand {
        BSONObject run(TalkSGServer.Request r, Org o, Contact me) throws Exception;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** Directory entries (groups, then contacts) on one en_get_grp_info page. */
    static final int PAGE = 10;

    final Map<String, Org> orgs = new LinkedHashMap<>();
    final Map<String, Pin> pins = new LinkedHashMap<>();
    final Map<Long, Req> reqs = new LinkedHashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, String> rtcTokens = new HashMap<>();
    private final Store st;
    private long reqSeq, roomSeq = 1000, lastRegister;

    Directory(TalkSGServer s) throws IOException {
        st = s.store;
        try (Reader in = new FileReader(st.seed)) {
            for (Org o : new Gson().fromJson(in, Seed.class).orgs) {
                for (Group g : o.groups) {
                    o.g.put(g.id, g);
                }
                for (Contact c : o.contacts) {
                    o.c.put(c.id, c);
                }
                for (Pin p : o.pins) {
                    p.eid = o.eid;
                    pins.put(p.pin, p);
                }
                orgs.put(o.eid, o);
            }
        }
        commands(s);
    }

    static class Seed {
        List<Org> orgs;
    }

    // ---- membership ----

    /** Links the user to the contacts whose mobile is the user's, and sends the user's namespaces. */
    public void joined(Store.User u) {
        for (Org o : orgs.values()) {
            for (Contact c : o.c.values()) {
                if (c.userId == null && c.mobile.equals(u.mobile) && me(o, u) == null) {
                    c.userId = u.userId;
                    o.version++;
                    chkReg(o);
                }
            }
        }
        if (!enOrgs(u).isEmpty()) {
            register(u);
        }
    }

    /** The user deregistered: its contacts are no longer registered, its requests are dropped. */
    void left(Store.User u) {
        for (Org o : orgs.values()) {
            for (Contact c : o.c.values()) {
                if (u.userId.equals(c.userId)) {
                    c.userId = null;
                    o.version++;
                }
            }
        }
        reqs.values().removeIf(q -> q.userId.equals(u.userId));
    }

    /** "eid,ver;eid,ver" of the user's organisations. */
    String enOrgs(Store.User u) {
        StringBuilder sb = new StringBuilder();
        for (Org o : orgs.values()) {
            if (me(o, u) != null) {
                sb.append(sb.length() > 0 ? ";" : "").append(o.eid).append(',').append(o.version);
            }
        }
        return sb.toString();
    }

    /** Queues the en_register piggy-back: the user's full namespace list (no ref key). */
    void register(Store.User u) {
        if (u == null) {
            return;
        }
        lastRegister = Math.max(System.currentTimeMillis(), lastRegister + 1);
        BasicBSONObject doc = new BasicBSONObject();
        for (Org o : orgs.values()) {
            Contact c = me(o, u);
            if (c != null) {
                doc.put(o.name, new BasicBSONObject("eid", o.eid).append("auth", "N").append("myid", c.id)
                        .append("timestamp", lastRegister).append("sendimg", o.sendimg).append("can_unsub", o.can_unsub));
            }
        }
        st.piggy(u, "en_register", b64(doc));
    }

    /** Tells every registered member which contacts of the organisation are registered. */
    void chkReg(Org o) {
        BasicBSONObject doc = new BasicBSONObject(o.eid, registered(o));
        for (Contact c : o.c.values()) {
            Store.User u = user(c);
            if (u != null) {
                st.piggy(u, "en_chk_reg_recip", b64(doc));
            }
        }
    }

    String registered(Org o) {
        List<String> ids = new ArrayList<>();
        for (Contact c : o.c.values()) {
            if (user(c) != null) {
                ids.add(c.id);
            }
        }
        return String.join(",", ids);
    }

    /** "eid,grpId,n;..." of pending requests in the groups the user administers. */
    String subreqCount(Store.User u) {
        StringBuilder sb = new StringBuilder();
        for (Org o : orgs.values()) {
            Contact me = me(o, u);
            for (Group g : me == null ? Collections.<Group>emptyList() : o.g.values()) {
                long n = reqs.values().stream().filter(q -> q.state == 1 && q.eid.equals(o.eid) && q.grp.equals(g.id)).count();
                if (n > 0 && admin(o, g, me)) {
                    sb.append(sb.length() > 0 ? ";" : "").append(o.eid).append(',').append(g.id).append(',').append(n);
                }
            }
        }
        return sb.toString();
    }

    Contact me(Org o, Store.User u) {
        if (o == null || u == null) {
            return null;
        }
        for (Contact c : o.c.values()) {
            if (u.userId.equals(c.userId)) {
                return c;
            }
        }
        return null;
    }

    Store.User user(Contact c) {
        return c == null || c.userId == null ? null : st.users.get(c.userId);
    }

    /** The request's organisation: its eid, else the user's organisation where it is the sender. */
    Org org(TalkSGServer.Request r) {
        Org o = orgs.get(r.get("eid", ""));
        if (o == null) {
            for (Org x : orgs.values()) {
                Contact c = me(x, r.user);
                if (c != null && c.id.equals(r.get("sender"))) {
                    return x;
                }
            }
        }
        return o;
    }

    /** A command for members only: others are answered ENT_UNREG ("removed from this organization"). */
    TalkSGServer.Command en(EnCommand c) {
        return r -> {
            Org o = org(r);
            Contact me = me(o, r.user);
            return me == null ? new BasicBSONObject("result", "ENT_UNREG") : c.run(r, o, me);
        };
    }

    // ---- recipients (ref/protocol.md 2.3) ----

    /** A recipient string in the client's form: contact id, or group/roles sorted[/filter]. */
    static String norm(String r) {
        String[] p = r.trim().split("/");
        if (p.length == 1) {
            return p[0];
        }
        List<String> roles = new ArrayList<>(Arrays.asList(p[1].split(";")));
        Collections.sort(roles);
        return p[0] + "/" + String.join(";", roles) + (p.length > 2 ? "/" + p[2] : "");
    }

    static List<String> recips(String list) {
        List<String> out = new ArrayList<>();
        for (String r : list == null ? new String[0] : list.split(",")) {
            if (!r.trim().isEmpty() && !out.contains(norm(r))) {
                out.add(norm(r));
            }
        }
        return out;
    }

    /** The contacts that recipient strings stand for (a group: its subtree's members with those roles). */
    Map<String, Contact> expand(Org o, Collection<String> recips) {
        Map<String, Contact> m = new LinkedHashMap<>();
        for (String r : recips) {
            String[] p = r.split("/");
            if (p.length == 1) {
                if (o.c.containsKey(p[0])) {
                    m.put(p[0], o.c.get(p[0]));
                }
                continue;
            }
            Set<String> roles = new LinkedHashSet<>(Arrays.asList(p[1].split(";")));
            for (Group g : subtree(o, p[0])) {
                for (String[] l : g.links) {
                    if ((roles.contains("*") || roles.contains(l[1])) && o.c.containsKey(l[0])) {
                        m.put(l[0], o.c.get(l[0]));
                    }
                }
            }
        }
        return m;
    }

    /** The reply form of recipients: {id: {name, role}} or {groupId: {name, g_role, size}}. */
    BasicBSONObject recipDoc(Org o, Collection<String> recips) {
        BasicBSONObject doc = new BasicBSONObject();
        for (String r : recips) {
            String[] p = r.split("/");
            if (p.length == 1) {
                Contact c = o.c.get(p[0]);
                doc.put(p[0], new BasicBSONObject("name", c == null ? p[0] : c.name).append("role", role(o, p[0])));
            } else {
                Group g = o.g.get(p[0]);
                BasicBSONObject e = new BasicBSONObject("name", g == null ? p[0] : g.name).append("g_role", p[1])
                        .append("size", expand(o, Collections.singletonList(r)).size());
                if (p.length > 2) {
                    e.put("filter", p[2]);
                }
                doc.put(p[0], e);
            }
        }
        return doc;
    }

    BasicBSONObject contactDoc(Org o, String ext) {
        return recipDoc(o, Collections.singletonList(ext));
    }

    /** The contact's first role in the directory, or "". */
    String role(Org o, String ext) {
        for (Group g : o.g.values()) {
            for (String[] l : g.links) {
                if (l[0].equals(ext)) {
                    return l[1];
                }
            }
        }
        return "";
    }

    List<Group> subtree(Org o, String gid) {
        List<Group> out = new ArrayList<>();
        if (o.g.containsKey(gid)) {
            out.add(o.g.get(gid));
            for (int i = 0; i < out.size(); i++) {
                out.addAll(children(o, out.get(i).id));
            }
        }
        return out;
    }

    List<Group> children(Org o, String gid) {
        List<Group> out = new ArrayList<>();
        for (Group g : o.g.values()) {
            if (g.parent.equals(gid)) {
                out.add(g);
            }
        }
        return out;
    }

    /** Admin of the group or of one of its ancestors. */
    boolean admin(Org o, Group g, Contact me) {
        for (; g != null; g = o.g.get(g.parent)) {
            if (g.admins.contains(me.id)) {
                return true;
            }
        }
        return false;
    }

    private static String yn(boolean b) {
        return b ? "y" : "n";
    }

    private BasicBSONObject groupDoc(Org o, Group g, Contact me) {
        return new BasicBSONObject("name", g.name).append("is_admin", yn(admin(o, g, me))).append("grp_id", g.id)
                .append("contact_count", expand(o, Collections.singletonList(g.id + "/*")).size())
                .append("roles", roleCounts(g)).append("can_delete", yn(admin(o, o.g.get(g.parent), me)));
    }

    private BasicBSONObject roleCounts(Group g) {
        BasicBSONObject counts = new BasicBSONObject();
        for (String role : g.roles) {
            counts.put(role, 0);
        }
        for (String[] l : g.links) {
            counts.put(l[1], (Integer) counts.getOrDefault(l[1], 0) + 1);
        }
        return counts;
    }

    private BasicBSONObject contactEntry(Org o, String ext, String role) {
        Contact c = o.c.get(ext);
        return new BasicBSONObject("registered", yn(user(c) != null)).append("role", role).append("role_label", role)
                .append("ext_id", ext).append("name", c.name);
    }

    private Group link(Group g, String ext, String role) {
        if (!g.roles.contains(role)) {
            g.roles.add(role);
        }
        for (String[] l : g.links) {
            if (l[0].equals(ext) && l[1].equals(role)) {
                return g;
            }
        }
        g.links.add(new String[] {ext, role});
        return g;
    }

    /** An id with the prefix that the map does not hold yet. */
    private static String fresh(String prefix, Map<String, ?> taken) {
        int n = taken.size() + 1;
        while (taken.containsKey(prefix + n)) {
            n++;
        }
        return prefix + n;
    }

    /** Why the user cannot use this PIN (100 invalid, 102 expired, 101 joined as another contact), or null. */
    private BSONObject check(Pin p, Store.User u) {
        if (p == null) {
            return err(100, "Invalid PIN.");
        }
        if (p.expires > 0 && p.expires < System.currentTimeMillis()) {
            return err(102, "This PIN has expired. Please ask your administrator for a new one.");
        }
        Org o = orgs.get(p.eid);
        Contact mine = me(o, u);
        if (p.type == 0) {
            Contact c = o.c.get(p.ext);
            return (mine != null && mine != c) || (c.userId != null && !c.userId.equals(u.userId))
                    ? err(101, "You have joined the organisation as another contact.") : null;
        }
        Group g = o.g.get(p.grp);
        return mine != null && g.links.stream().anyMatch(l -> l[0].equals(mine.id) && l[1].equals(p.role))
                ? err(101, "You are already in " + g.name + " as " + p.role + ".") : null;
    }

    /** The user's pending request to join the group. */
    private Req pending(Store.User u, Org o, String grp) {
        for (Req q : reqs.values()) {
            if (q.state == 1 && q.userId.equals(u.userId) && q.eid.equals(o.eid) && q.grp.equals(grp)) {
                return q;
            }
        }
        return null;
    }

    private String newPin() {
        String pin;
        do {
            pin = String.format("%06d", RANDOM.nextInt(1000000));
        } while (pins.containsKey(pin));
        return pin;
    }

    private String token(Store.User u) {
        String t = "rtc-" + u.userId + "-" + Long.toHexString(RANDOM.nextLong());
        rtcTokens.put(u.userId, t);
        return t;
    }

    // ---- commands ----

    private void commands(TalkSGServer s) {
        s.on("en_profile", en((r, o, me) -> {
            BasicBSONObject doc = new BasicBSONObject();
            doc.put(o.eid, new BasicBSONObject(o.profile));
            return payload(doc);
        }));

        s.on("en_chk_reg_recip", en((r, o, me) -> payload(new BasicBSONObject(o.eid, registered(o)))));

        s.on("en_get_grp_info", en((r, o, me) -> {
            String gid = r.get("grp_id", "");
            int page = Integer.parseInt(r.get("page", "0"));
            Group g = o.g.get(gid);
            if (!gid.isEmpty() && g == null) {
                return err(1, "This group no longer exists.");
            }
            List<Group> kids = children(o, gid);
            List<String[]> links = g == null ? Collections.<String[]>emptyList() : g.links;
            BasicBSONObject groups = new BasicBSONObject(), contacts = new BasicBSONObject();
            int from = page * PAGE, to = Math.min(from + PAGE, kids.size() + links.size());
            for (int i = from; i < to; i++) {
                if (i < kids.size()) {
                    groups.put(kids.get(i).id, groupDoc(o, kids.get(i), me));
                } else {
                    String[] l = links.get(i - kids.size());
                    contacts.put(l[0] + "|" + l[1], contactEntry(o, l[0], l[1]));
                }
            }
            int adminKids = (int) kids.stream().filter(k -> admin(o, k, me)).count();
            return ok("is_admin", yn(g != null && admin(o, g, me)), "name", g == null ? o.name : g.name, "grp_id", gid,
                    "has_more", yn(to < kids.size() + links.size()), "page", page, "grp_cnt", kids.size(),
                    "admin_grp_cnt", adminKids, "child_roles", g == null ? new BasicBSONObject() : roleCounts(g),
                    "groups", groups, "contacts", contacts);
        }));

        s.on("en_search_dir", en((r, o, me) -> {
            String q = r.get("search_text", "").trim().toLowerCase();
            BasicBSONObject groups = new BasicBSONObject(), contacts = new BasicBSONObject();
            for (Group g : o.g.values()) {
                if (g.name.toLowerCase().contains(q)) {
                    groups.put(g.id, groupDoc(o, g, me));
                }
                for (String[] l : g.links) {
                    Contact c = o.c.get(l[0]);
                    if (c != null && (c.name.toLowerCase().contains(q) || c.id.equals(q) || (!q.isEmpty() && c.mobile.contains(q)))) {
                        contacts.put(l[0] + "|" + l[1], contactEntry(o, l[0], l[1]));
                    }
                }
            }
            return ok("contacts", contacts, "groups", groups);
        }));

        s.on("en_get_contact_info", en((r, o, me) -> {
            Contact c = o.c.get(r.get("ext_id", ""));
            if (c == null) {
                return err(1, "This contact is no longer in " + o.name + ".");
            }
            return ok("name", c.name, "role", role(o, c.id), "registered", yn(user(c) != null), "ext_id", c.id,
                    "mobile", c.mobile, "email", c.email);
        }));

        s.on("en_get_recip_info", en((r, o, me) -> {
            List<String> invalid = new ArrayList<>();
            for (String id : recips(r.get("recip"))) {
                if (!(id.contains("/") ? o.g.containsKey(id.split("/")[0]) : o.c.containsKey(id))) {
                    invalid.add(id);
                }
            }
            return ok("invalid_ids", String.join(",", invalid));
        }));

        // Group and link edits: an admin's edit is applied at once, anyone else's is refused.
        s.on("en_cm_new_grp", en((r, o, me) -> {
            Group parent = o.g.get(r.get("grp_id", ""));
            String name = r.get("grp_name", "").trim();
            if (parent == null || !admin(o, parent, me)) {
                return error("Only an administrator of the parent group can create a group in it.");
            }
            for (Group k : children(o, parent.id)) {
                if (k.name.equalsIgnoreCase(name)) {
                    return error("A group named " + name + " already exists here.");
                }
            }
            Group g = new Group();
            g.id = fresh("g", o.g);
            g.name = name;
            g.parent = parent.id;
            g.roles.addAll(parent.roles);
            o.g.put(g.id, g);
            o.version++;
            return ok("grp_id", g.id);
        }));

        s.on("en_cm_dlt_grp", en((r, o, me) -> {
            Group g = o.g.get(r.get("grp_id", ""));
            if (g == null || !admin(o, o.g.get(g.parent), me)) {
                return error("Only an administrator of the parent group can remove this group.");
            }
            for (Group k : subtree(o, g.id)) {
                o.g.remove(k.id);
                pins.values().removeIf(p -> o.eid.equals(p.eid) && k.id.equals(p.grp));
                reqs.values().removeIf(q -> q.eid.equals(o.eid) && q.grp.equals(k.id));
            }
            o.version++;
            return ok();
        }));

        s.on("en_cm_add_gclink", en((r, o, me) -> {
            Group g = o.g.get(r.get("grp_id", ""));
            if (g == null || !admin(o, g, me)) {
                return error("Only an administrator of this group can add members to it.");
            }
            for (String ext : expand(o, recips(r.get("ext_ids"))).keySet()) {
                link(g, ext, r.get("role", "Member"));
            }
            o.version++;
            return ok();
        }));

        s.on("en_cm_dlt_gclink", en((r, o, me) -> {
            Group g = o.g.get(r.get("grp_id", ""));
            if (g == null || !admin(o, g, me)) {
                return error("Only an administrator of this group can remove its members.");
            }
            List<String> ids = recips(r.get("ext_ids"));
            g.links.removeIf(l -> ids.contains(l[0]) && (r.get("role") == null || l[1].equals(r.get("role"))));
            o.version++;
            return ok();
        }));

        // PINs: a group admin sees and resets the subscription PIN of each role.
        s.on("en_get_grp_pins", en((r, o, me) -> {
            Group g = o.g.get(r.get("grp_id", ""));
            if (g == null || !admin(o, g, me)) {
                return err(1, "Only an administrator of this group can see its PINs.");
            }
            BasicBSONObject doc = new BasicBSONObject();
            for (String role : g.roles) {
                doc.put(role, "");
            }
            for (Pin p : pins.values()) {
                if (p.type == 1 && o.eid.equals(p.eid) && g.id.equals(p.grp)) {
                    doc.put(p.role, p.pin);
                }
            }
            return ok("pins", doc);
        }));

        s.on("en_reset_sub_pin", en((r, o, me) -> {
            Group g = o.g.get(r.get("grp_id", ""));
            String role = r.get("role", "");
            if (g == null || !admin(o, g, me)) {
                return err(1, "Only an administrator of this group can change its PINs.");
            }
            pins.values().removeIf(p -> p.type == 1 && o.eid.equals(p.eid) && g.id.equals(p.grp) && role.equals(p.role));
            Pin p = new Pin();
            p.pin = newPin();
            p.type = 1;
            p.eid = o.eid;
            p.grp = g.id;
            p.role = role;
            pins.put(p.pin, p);
            if (!g.roles.contains(role)) {
                g.roles.add(role);
            }
            return ok("pins", new BasicBSONObject(role, p.pin));
        }));

        // A PIN: an invitation joins at once as its contact; a subscription PIN is checked here and
        // then asked for with en_add_pin_subs.
        s.on("en_add_pin", r -> {
            Pin p = pins.get(r.get("pin", "").trim());
            BSONObject bad = check(p, r.user);
            if (bad != null) {
                return bad;
            }
            Org o = orgs.get(p.eid);
            Contact mine = me(o, r.user);
            if (p.type == 0) {
                Contact c = o.c.get(p.ext);
                c.userId = r.user.userId;
                if (c.mobile.isEmpty()) {
                    c.mobile = r.user.mobile;
                }
                pins.remove(p.pin);
                o.version++;
                register(r.user);
                chkReg(o);
                String grp = "";
                for (Group g : o.g.values()) {
                    for (String[] l : g.links) {
                        grp = grp.isEmpty() && l[0].equals(c.id) ? g.name : grp;
                    }
                }
                return ok("type", 0, "eid", o.eid, "etp_name", o.name, "ext_id", c.id, "grp_name", grp, "role", role(o, c.id), "name", c.name);
            }
            boolean similar = pending(r.user, o, p.grp) != null;
            return ok("type", 1, "eid", o.eid, "etp_name", o.name, "ext_id", mine == null ? "" : mine.id, "grp_name", o.g.get(p.grp).name,
                    "role", p.role, "name", mine != null ? mine.name : r.user.name, "similar", similar ? 1 : 0);
        });

        // The join request of a subscription PIN (a second one replaces the pending one); its admins are told.
        s.on("en_add_pin_subs", r -> {
            Pin p = pins.get(r.get("pin", "").trim());
            BSONObject bad = p != null && p.type != 1 ? err(100, "Invalid PIN.") : check(p, r.user);
            if (bad != null) {
                return bad;
            }
            Org o = orgs.get(p.eid);
            Group g = o.g.get(p.grp);
            Contact mine = me(o, r.user);
            Req q = pending(r.user, o, g.id);
            if (q == null) {
                q = new Req();
                q.id = ++reqSeq;
                q.eid = o.eid;
                q.grp = g.id;
                q.userId = r.user.userId;
                reqs.put(q.id, q);
            }
            q.role = p.role;
            q.date = System.currentTimeMillis();
            q.ext = mine == null ? null : mine.id;
            q.name = r.user.name.isEmpty() ? r.user.mobile : r.user.name;
            q.gdname = r.get("gdname", "").trim().isEmpty() ? q.name : r.get("gdname").trim();
            q.remark = r.get("remark", "");
            for (Contact a : o.c.values()) {
                if (user(a) != null && admin(o, g, a)) {
                    st.piggy(user(a), "subreq_pin", String.valueOf(q.id));
                }
            }
            return ok();
        });

        // Requests page by page: type 1 my own, else those of a group (or of all groups) I administer.
        s.on("en_get_subreq", r -> {
            int page = Integer.parseInt(r.get("page", "0"));
            boolean mine = "1".equals(r.get("type"));
            Org org = orgs.get(r.get("eid", ""));
            List<Req> list = new ArrayList<>();
            for (Req q : reqs.values()) {
                Org o = orgs.get(q.eid);
                Group g = o.g.get(q.grp);
                Contact me = me(o, r.user);
                if (mine ? q.userId.equals(r.user.userId) : q.state == 1 && (org == null || org == o)
                        && (r.get("grp_id") == null || q.grp.equals(r.get("grp_id"))) && me != null && g != null && admin(o, g, me)) {
                    list.add(q);
                }
            }
            BasicBSONObject requests = new BasicBSONObject();
            for (Req q : list.subList(Math.min(list.size(), page * PAGE), Math.min(list.size(), (page + 1) * PAGE))) {
                Org o = orgs.get(q.eid);
                requests.put(String.valueOf(q.id), new BasicBSONObject("name", q.name).append("gdname", q.gdname)
                        .append("grp_name", o.g.containsKey(q.grp) ? o.g.get(q.grp).name : "").append("role", q.role)
                        .append("remark", q.remark).append("etp_name", o.name).append("eid", o.eid).append("grp_id", q.grp)
                        .append("reason", q.reason).append("ext_ids", q.ext == null ? "" : q.ext).append("type", q.ext == null ? 1 : 2)
                        .append("state", String.valueOf(q.state)).append("date", String.valueOf(q.date)));
            }
            return ok("more", (page + 1) * PAGE < list.size() ? "Y" : "N", "page", String.valueOf(page), "requests", requests);
        });

        s.on("en_get_subreq_cnt", r -> ok("count", subreqCount(r.user)));

        s.on("en_review_subreq", r -> {
            for (String id : r.get("req_ids", "").split(",")) {
                Req q = id.trim().isEmpty() ? null : reqs.get(Long.parseLong(id.trim()));
                if (q == null) {
                    return err(1, "This request no longer exists.");
                }
                Org o = orgs.get(q.eid);
                Group g = o.g.get(q.grp);
                Contact me = me(o, r.user);
                boolean admin = me != null && g != null && admin(o, g, me);
                if ("y".equalsIgnoreCase(r.get("delete"))) {
                    if (!admin && !q.userId.equals(r.user.userId)) {
                        return err(1, "Only the requester or an administrator can delete this request.");
                    }
                    reqs.remove(q.id);
                    continue;
                }
                if (!admin) {
                    return err(1, "Only an administrator of this group can review this request.");
                }
                if (q.state != 1) {
                    continue;
                }
                q.state = "3".equals(r.get("state")) ? 3 : 2;
                Store.User u = st.users.get(q.userId);
                if (u == null) {
                    continue;
                }
                if (q.state == 3) {
                    Contact c = me(o, u);
                    if (c == null) {
                        c = new Contact();
                        c.id = fresh("c", o.c);
                        c.name = r.get("gdname", "").trim().isEmpty() ? q.gdname : r.get("gdname").trim();
                        c.mobile = u.mobile;
                        c.userId = u.userId;
                        o.c.put(c.id, c);
                    }
                    link(g, c.id, q.role);
                    o.version++;
                    register(u);
                    chkReg(o);
                }
                st.piggy(u, "subreq_resultsender", "Your request to join " + g.name + " as " + q.role + " was "
                        + (q.state == 3 ? "approved." : "declined."));
            }
            return ok();
        });

        // Calls: a room per call; the callee must be registered. A reject, hang-up or busy closes it.
        s.on("en_call", en((r, o, me) -> {
            if (r.get("room_id") != null || r.get("msg_type") != null || r.get("busy") != null) {
                Room rm = rooms.get(r.get("room_id", ""));
                for (Room x : rooms.values()) {
                    // a busy reply names no room: the caller's ringing call to me
                    if (rm == null && x.callee.equals(me.id) && x.caller.equals(r.get("recip")) && "calling".equals(x.state)) {
                        rm = x;
                    }
                }
                if (rm != null) {
                    rm.state = "y".equalsIgnoreCase(r.get("busy")) ? "busy" : "ended";
                }
                return ok("room_id", r.get("room_id", ""));
            }
            Contact callee = o.c.get(r.get("recip", ""));
            Store.User cu = user(callee);
            if (cu == null) {
                return err(1, (callee == null ? "This contact" : callee.name) + " is not registered and cannot be called.");
            }
            Room rm = new Room();
            rm.id = String.valueOf(++roomSeq);
            rm.eid = o.eid;
            rm.caller = me.id;
            rm.callee = callee.id;
            rooms.put(rm.id, rm);
            return ok("user_id", cu.userId, "name", callee.name, "room_id", rm.id, "user_sig", token(r.user));
        }));

        s.on("get_rong_token", r -> ok("token", token(r.user)));
    }
}
