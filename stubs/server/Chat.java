package server;

import static server.TalkSGServer.b64;
import static server.TalkSGServer.err;
import static server.TalkSGServer.ok;
import static server.TalkSGServer.payload;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's chats. Personal chats are between mobiles; organisation chats are between
 * directory contacts, their recipients expanded through {@link Directory}. Every message or change
 * is fanned out as a pending item (ref/protocol.md 3.1) into each registered recipient's queue;
 * per-recipient statuses (pending, fetched, read, acknowledged) come from those queues and from what
 * recipients report.
 */
class Chat {

    /** A personal conversation; its members are mobiles (country code and number). */
    static class PThread {
        String cid, sub = "", pid, pcreator;
        final Set<String> members = new LinkedHashSet<>();
    }

    /** An organisation conversation; recip holds recipient strings, left the contacts who left it. */
    static class EnThread {
        String cid, eid, sub = "", creator, reply = "all", msgMode, smsReminder, pid, pcreator;
        long persist, niceExpire;
        int nice;
        final List<String> recip = new ArrayList<>();
        final Set<String> left = new HashSet<>();
        final Map<String, Long> mute = new HashMap<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static class Msg {
        String ref, sender, text = "", imgurl, type = "1000", audio, mode;
        long time;
        /** Sent to every member (reply mode all, or from the creator), else only to the contacts in to. */
        boolean open;
        final Set<String> to = new LinkedHashSet<>();
        /** Recipient contact to the user its item was queued for. */
        final Map<String, String> queued = new HashMap<>();
        /** "read" or "ack" by contact, and when. */
        final Map<String, String> status = new HashMap<>();
        final Map<String, Long> date = new HashMap<>();
    }

    static final int PAGE = 20;
    private static final List<String> RANK = Arrays.asList("pending", "fetch", "read", "ack");

    final Map<String, PThread> pthreads = new HashMap<>();
    final Map<String, EnThread> threads = new LinkedHashMap<>();
    private final Store st;
    private final Directory d;
    private long lastTime;

    private Chat(TalkSGServer s) {
        st = s.store;
        d = s.directory;
    }

    static void register(TalkSGServer s) {
        Chat c = new Chat(s);
        s.chat = c;
        c.personal(s);
        c.enterprise(s);
    }

    /** Now, strictly increasing, so messages keep their order. */
    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static String sinfo(long time) {
        return b64(new BasicBSONObject("timestamp", time));
    }

    static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        for (String x : csv == null ? new String[0] : csv.split(",")) {
            if (!x.trim().isEmpty() && !out.contains(x.trim())) {
                out.add(x.trim());
            }
        }
        return out;
    }

    static String name(Store.User u) {
        return u.name == null || u.name.isEmpty() ? u.mobile : u.name;
    }

    // ---- personal ----

    PThread pthread(String cid, String sub, String creator) {
        PThread t = pthreads.get(cid);
        if (t == null) {
            t = new PThread();
            t.cid = cid;
            t.sub = sub == null ? "" : sub;
            t.members.add(creator);
            pthreads.put(cid, t);
        }
        return t;
    }

    /** A personal item of the thread from the sender; recip is every other member. */
    BasicBSONObject pItem(PThread t, String sub, String sender, long time) {
        List<String> others = new ArrayList<>(t.members);
        others.remove(sender);
        BasicBSONObject i = new BasicBSONObject("type", "msg").append("cid", t.cid).append("ref", st.next("m"))
                .append("time", String.valueOf(time)).append("sender", sender).append("sub", sub).append("recip", String.join(",", others));
        if (t.pid != null) {
            i.append("ref_id", t.pid).append("p_type", "0").append("p_creator", t.pcreator);
        }
        return i;
    }

    /** Queues the item for every registered member but the sender; returns the unregistered ones. */
    List<String> pSend(Collection<String> members, String sender, BSONObject item) {
        List<String> unreg = new ArrayList<>();
        for (String mobile : members) {
            Store.User u = st.userByMobile(mobile);
            if (u == null) {
                unreg.add(mobile);
            } else if (!mobile.equals(sender)) {
                st.queue(u, item);
            }
        }
        return unreg;
    }

    private String names(Collection<String> mobiles) {
        List<String> out = new ArrayList<>();
        for (String m : mobiles) {
            Store.User u = st.userByMobile(m);
            out.add(u == null ? m : name(u));
        }
        return String.join(", ", out);
    }

    private void personal(TalkSGServer s) {
        s.on("send", r -> {
            String me = r.user.mobile;
            if (pthreads.containsKey(r.get("cid")) && !pthreads.get(r.get("cid")).members.contains(me)) {
                return err(3, "You are no longer a recipient of this chat.");
            }
            PThread t = pthread(r.get("cid"), r.get("sub"), me);
            t.members.addAll(list(r.get("recip")));
            if (r.get("ref_id") != null && t.pid == null) {
                t.pid = r.get("ref_id");
                t.pcreator = r.get("p_creator");
            }
            long now = now();
            BasicBSONObject item = pItem(t, t.sub, me, now).append("msg", r.get("msg", "")).append("msg_type", r.get("msg_type", "1000"));
            if (r.get("img_url") != null) {
                item.put("imgurl", r.get("img_url"));
            }
            List<String> unreg = pSend(t.members, me, item);
            BSONObject reply = payload(new BasicBSONObject("ref", item.get("ref")).append("nrecip", String.join(",", unreg)));
            reply.put("sinfo", sinfo(now));
            return reply;
        });

        s.on("chg_sub", r -> {
            String me = r.user.mobile;
            PThread t = pthread(r.get("cid"), "", me);
            t.members.addAll(list(r.get("recip")));
            t.sub = r.get("newsub", "");
            pSend(t.members, me, pItem(t, "HSM-INTERNAL-NEWSUB", me, now()).append("newsub", t.sub)
                    .append("msg", name(r.user) + " changed the subject to \"" + t.sub + "\""));
            return ok();
        });

        s.on("add_recip", r -> {
            String me = r.user.mobile;
            PThread t = pthread(r.get("cid"), r.get("sub"), me);
            t.members.addAll(list(r.get("recip")));
            List<String> added = list(r.get("addrecip"));
            t.members.addAll(added);
            pSend(t.members, me, pItem(t, "HSM-INTERNAL-ADDME", me, now()).append("addrecip", String.join(",", added))
                    .append("newsub", t.sub).append("msg", name(r.user) + " added " + names(added)));
            return ok();
        });

        s.on("del_recip", r -> {
            String me = r.user.mobile;
            PThread t = pthread(r.get("cid"), r.get("sub"), me);
            List<String> gone = list(r.get("delrecip"));
            t.members.addAll(list(r.get("recip")));
            List<String> before = new ArrayList<>(t.members);
            t.members.removeAll(gone);
            String text = gone.equals(Collections.singletonList(me)) ? name(r.user) + " left the conversation"
                    : name(r.user) + " removed " + names(gone);
            pSend(before, me, pItem(t, "HSM-INTERNAL-UNSUBME", me, now()).append("delrecip", String.join(",", gone)).append("msg", text));
            return ok();
        });

        // The address book: the full list, "2" numbers added, "3" numbers removed.
        s.on("chk_reg_recip", r -> {
            List<String> numbers = list(r.get("numbers"));
            String mode = r.get("mode", "");
            if ("3".equals(mode)) {
                r.user.book.removeAll(numbers);
                return ok();
            }
            if (!"2".equals(mode)) {
                r.user.book.clear();
            }
            r.user.book.addAll(numbers);
            List<String> reg = new ArrayList<>();
            for (String n : numbers) {
                if (st.userByMobile(n) != null) {
                    reg.add(n);
                }
            }
            if ("2".equals(mode) && numbers.size() == 1) {
                // the add-contact screen reads the one number back as Base64
                return payload(new BasicBSONObject("recip", reg.isEmpty() ? "SUCCESS"
                        : Base64.getEncoder().encodeToString(reg.get(0).getBytes())));
            }
            return payload(new BasicBSONObject("recip", String.join(",", reg)));
        });

        s.on("send_email", r -> email(r, "Conversation export"));
    }

    /** An export mail: stored in the outbox with its attachments' names and sizes. */
    BSONObject email(TalkSGServer.Request r, String subject) {
        StringBuilder body = new StringBuilder();
        for (String a : list(r.get("attachments"))) {
            body.append(a).append(" (").append(Base64.getMimeDecoder().decode(r.get(a, "")).length).append(" bytes) ");
        }
        return mail(r.get("to", ""), subject + " from " + r.get("sender", r.user.mobile), body.toString().trim());
    }

    BSONObject mail(String to, String subject, String body) {
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err(1, "Email cannot be sent because the email address is not correct.");
        }
        st.emails.add(to + " | " + subject + " | " + body);
        return ok();
    }

    // ---- organisation ----

    /** The thread's members: its recipients expanded, and its creator, without those who left. */
    Map<String, Directory.Contact> members(Directory.Org o, EnThread t) {
        Map<String, Directory.Contact> m = d.expand(o, t.recip);
        if (o.c.containsKey(t.creator)) {
            m.putIfAbsent(t.creator, o.c.get(t.creator));
        }
        m.keySet().removeAll(t.left);
        return m;
    }

    /** Queues the item for each registered contact but the sender; returns the unregistered ones. */
    List<String> send(Collection<Directory.Contact> to, String sender, BSONObject item, Msg m) {
        List<String> unreg = new ArrayList<>();
        for (Directory.Contact c : to) {
            Store.User u = d.user(c);
            if (m != null) {
                m.to.add(c.id);
            }
            if (c.id.equals(sender)) {
                continue;
            }
            if (u == null) {
                unreg.add(c.id);
            } else {
                st.queue(u, item);
                if (m != null) {
                    m.queued.put(c.id, u.userId);
                }
            }
        }
        return unreg;
    }

    BasicBSONObject item(String type, Directory.Org o, EnThread t, String ref, long time, String sender) {
        BasicBSONObject i = new BasicBSONObject("type", type).append("eid", t.eid).append("cid", t.cid).append("ref", ref)
                .append("time", String.valueOf(time)).append("sender", d.contactDoc(o, sender));
        if (t.pid != null) {
            i.append("ref_id", t.pid).append("p_type", "0").append("p_creator", t.pcreator);
        }
        return i;
    }

    BasicBSONObject msgItem(Directory.Org o, EnThread t, Msg m) {
        BasicBSONObject i = item("en_msg", o, t, m.ref, m.time, m.sender).append("sub", t.sub).append("msg", m.text)
                .append("msg_type", m.type);
        if (m.imgurl != null) {
            i.put("imgurl", m.imgurl);
        }
        if (m.audio != null) {
            i.put("audio_call", m.audio);
        }
        return i;
    }

    /** A status change shown in the chat (new subject, reply mode) from the sender to the others. */
    void event(Directory.Org o, EnThread t, Directory.Contact me, String sub, String text, String key, String value) {
        send(members(o, t).values(), me.id, item("en_msg", o, t, st.next("m"), now(), me.id).append("sub", sub)
                .append("msg", text).append(key, value), null);
    }

    EnThread thread(Directory.Org o, TalkSGServer.Request r) {
        EnThread t = threads.get(r.get("cid", ""));
        return t != null && t.eid.equals(o.eid) ? t : null;
    }

    Msg find(EnThread t, String ref) {
        for (Msg m : t == null ? Collections.<Msg>emptyList() : t.msgs) {
            if (m.ref.equals(ref)) {
                return m;
            }
        }
        return null;
    }

    boolean visible(Directory.Org o, EnThread t, Msg m, Directory.Contact me) {
        return m.to.contains(me.id) || (m.open && members(o, t).containsKey(me.id));
    }

    /** A recipient's status: read or ack as reported, else pending while queued, fetch once fetched, dereg. */
    String status(Msg m, String ext) {
        if (m.status.containsKey(ext)) {
            return m.status.get(ext);
        }
        Store.User u = m.queued.containsKey(ext) ? st.users.get(m.queued.get(ext)) : null;
        return u == null ? "dereg" : u.unack.containsKey(m.ref) ? "pending" : "fetch";
    }

    private String names(Directory.Org o, Collection<String> recips) {
        List<String> out = new ArrayList<>();
        for (Object e : d.recipDoc(o, recips).values()) {
            out.add((String) ((BSONObject) e).get("name"));
        }
        return String.join(", ", out);
    }

    private BasicBSONObject info(Directory.Org o, EnThread t, Directory.Contact me) {
        BasicBSONObject i = new BasicBSONObject("sub", t.sub).append("recip", d.recipDoc(o, t.recip)).append("reply", t.reply)
                .append("m_creator", d.contactDoc(o, t.creator)).append("persist_expire", t.persist)
                .append("mute_until", t.mute.getOrDefault(me.id, 0L));
        if (t.nice < 0) {
            i.append("nice", t.nice).append("nice_expire", t.niceExpire);
        }
        if (t.smsReminder != null) {
            i.put("sms_reminder", t.smsReminder);
        }
        if (t.msgMode != null) {
            i.put("msg_mode", t.msgMode);
        }
        if (t.pid != null) {
            i.append("ref_id", t.pid).append("p_type", "0").append("p_creator", d.contactDoc(o, t.pcreator));
        }
        return i;
    }

    private void enterprise(TalkSGServer s) {
        s.on("en_send", d.en((r, o, me) -> {
            EnThread t = threads.get(r.get("cid", ""));
            if (t == null) {
                t = new EnThread();
                t.cid = r.get("cid");
                t.eid = o.eid;
                t.sub = r.get("sub", "");
                t.creator = r.get("m_creator", "").isEmpty() ? me.id : r.get("m_creator");
                t.recip.addAll(Directory.recips(r.get("recip")));
                if (!t.recip.contains(t.creator)) {
                    // each member counts the others in recip, the creator among them, as the app lists itself
                    t.recip.add(t.creator);
                }
                t.reply = r.get("reply", "all");
                t.msgMode = r.get("msg_mode");
                threads.put(t.cid, t);
            } else if (!t.eid.equals(o.eid)) {
                return err(1, "This chat belongs to another organisation.");
            }
            Map<String, Directory.Contact> members = members(o, t);
            if (!members.containsKey(me.id)) {
                return err(3, "You are no longer a recipient of this chat.");
            }
            boolean creator = me.id.equals(t.creator);
            if ("none".equals(t.reply) && !creator) {
                return err(3, "Replies are turned off in this chat.");
            }
            if (r.get("persist_expire") != null) {
                t.persist = Long.parseLong(r.get("persist_expire"));
            }
            if (r.get("nice") != null) {
                t.nice = Integer.parseInt(r.get("nice"));
                t.niceExpire = Long.parseLong(r.get("nice_expire", "0"));
            }
            if (r.get("sms_reminder") != null) {
                t.smsReminder = r.get("sms_reminder");
            }
            Msg m = new Msg();
            m.ref = st.next("m");
            m.time = now();
            m.sender = me.id;
            m.text = r.get("msg", "");
            m.imgurl = r.get("img_url");
            m.type = r.get("msg_type", "1000");
            m.audio = r.get("audio_call");
            m.mode = r.get("msg_mode", t.msgMode);
            m.open = creator || "all".equals(t.reply);
            t.msgs.add(m);
            List<Directory.Contact> to = new ArrayList<>(m.open ? members.values() : Collections.singletonList(me));
            if (!m.open && members.containsKey(t.creator)) {
                to.add(members.get(t.creator));
            }
            List<String> unreg = send(to, me.id, msgItem(o, t, m), m);
            return ok("time", m.time, "ref", m.ref, "nrecip", String.join(",", unreg));
        }));

        s.on("en_conversation_info", d.en((r, o, me) -> {
            BasicBSONObject doc = new BasicBSONObject("time", now());
            EnThread t = thread(o, r);
            if (t != null) {
                doc.put(t.cid, info(o, t, me));
            }
            return payload(doc);
        }));

        s.on("en_add_recip", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null || !members(o, t).containsKey(me.id)) {
                return err(1, "You are no longer a recipient of this chat.");
            }
            List<String> add = Directory.recips(r.get("addrecip"));
            for (String a : add) {
                if (!t.recip.contains(a)) {
                    t.recip.add(a);
                }
            }
            t.left.removeAll(d.expand(o, add).keySet());
            send(members(o, t).values(), me.id, item("en_add_recip", o, t, st.next("m"), now(), me.id)
                    .append("recip", d.recipDoc(o, t.recip)).append("msg", me.name + " added " + names(o, add)), null);
            return ok();
        }));

        s.on("en_del_recip", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null) {
                return err(1, "This chat no longer exists.");
            }
            Map<String, Directory.Contact> before = members(o, t);
            boolean creator = me.id.equals(t.creator);
            if ("y".equalsIgnoreCase(r.get("del_chat")) && creator) {
                // the creator deletes the chat for everyone: no more replies
                t.reply = "none";
                send(before.values(), me.id, item("en_del_recip", o, t, st.next("m"), now(), me.id).append("recip", d.recipDoc(o, t.recip))
                        .append("delrecip", "Y").append("msg", me.name + " deleted this chat"), null);
                return ok();
            }
            List<String> del = "y".equalsIgnoreCase(r.get("del_chat")) ? Collections.singletonList(me.id) : Directory.recips(r.get("delrecip"));
            boolean self = del.equals(Collections.singletonList(me.id));
            if (!creator && !self) {
                return err(1, "Only the creator of this chat can remove its recipients.");
            }
            String text = self ? me.name + " left this chat" : me.name + " removed " + names(o, del);
            t.recip.removeAll(del);
            for (String x : del) {
                if (!x.contains("/")) {
                    t.left.add(x);
                }
            }
            send(before.values(), me.id, item("en_del_recip", o, t, st.next("m"), now(), me.id).append("recip", d.recipDoc(o, t.recip))
                    .append("delrecip", String.join(",", del)).append("msg", text), null);
            return ok();
        }));

        s.on("en_chg_sub", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null || !members(o, t).containsKey(me.id)) {
                return err(1, "You are no longer a recipient of this chat.");
            }
            t.sub = r.get("newsub", "");
            event(o, t, me, "HSM-INTERNAL-NEWSUB", me.name + " changed the subject to \"" + t.sub + "\"", "newsub", t.sub);
            return ok();
        }));

        s.on("en_update_chat", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null || !me.id.equals(t.creator)) {
                return err(1, "Only the creator of this chat can change who may reply.");
            }
            t.reply = r.get("reply", "all");
            event(o, t, me, "HSM-INTERNAL-NEWREPLYMODE", me.name + " changed the reply setting", "new_reply_mode", t.reply);
            return ok();
        }));

        s.on("en_chg_persistent_expire", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null) {
                return err(1, "This chat no longer exists.");
            }
            t.persist = Long.parseLong(r.get("new_persist_expire", "0"));
            return ok();
        }));

        s.on("en_set_mute", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if (t == null) {
                return err(1, "This chat no longer exists.");
            }
            t.mute.put(me.id, Long.parseLong(r.get("mute_until", "0")));
            return ok();
        }));

        // The device dropped its copy of an organisation's directory (on purge or no action): acknowledged.
        s.on("en_sync_delete", r -> ok());

        // Persistent threads: the client lists those it has; the messages of the others are queued.
        s.on("en_sync_persist_threads", d.en((r, o, me) -> {
            List<String> have = list(r.get("cids")), cids = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (EnThread t : threads.values()) {
                if (t.eid.equals(o.eid) && t.persist > now && members(o, t).containsKey(me.id)) {
                    cids.add(t.cid);
                    for (Msg m : have.contains(t.cid) ? Collections.<Msg>emptyList() : t.msgs) {
                        if (visible(o, t, m, me)) {
                            st.queue(r.user, msgItem(o, t, m));
                        }
                    }
                }
            }
            return payload(new BasicBSONObject("eid", o.eid).append("cids", String.join(",", cids)));
        }));

        // Older messages come back as a piggy-backed get_unack page; NO_MORE when none are left.
        s.on("en_get_persist_msgs", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            long before = Long.parseLong(r.get("timestamp", String.valueOf(Long.MAX_VALUE)));
            List<Msg> older = new ArrayList<>();
            for (Msg m : t == null ? Collections.<Msg>emptyList() : t.msgs) {
                if (m.time < before && visible(o, t, m, me)) {
                    older.add(m);
                }
            }
            List<Msg> page = older.subList(Math.max(0, older.size() - PAGE), older.size());
            BasicBSONObject reply = new BasicBSONObject("result", older.size() > page.size() ? "SUCCESS" : "NO_MORE");
            if (!page.isEmpty()) {
                BasicBSONObject unack = new BasicBSONObject();
                for (Msg m : page) {
                    unack.put(m.ref, msgItem(o, t, m));
                }
                reply.append("cmd_set", "get_unack").append("get_unack", b64(unack));
            }
            return reply;
        }));

        s.on("en_get_msglst", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            BasicBSONObject lst = new BasicBSONObject();
            for (String id : list(r.get("msg_ids"))) {
                Msg m = find(t, id);
                if (m != null && visible(o, t, m, me)) {
                    BasicBSONObject e = new BasicBSONObject("eid", o.eid).append("sender", d.contactDoc(o, m.sender))
                            .append("time", String.valueOf(m.time)).append("ref", m.ref).append("cid", t.cid)
                            .append("msg_type", m.type).append("msg", m.text).append("imgurl", m.imgurl);
                    if (t.pid != null) {
                        e.put("p_creator", t.pcreator);
                    }
                    lst.put(m.ref, e);
                }
            }
            return ok("msg_lst", lst);
        }));

        // The status of my messages as "<status>=<percent>" (the bubble shows "40% Read"): the most advanced
        // status a recipient reached, and the share of the recipients at it or past it.
        s.on("en_get_msglst_status", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            BSONObject reply = ok();
            for (String id : list(r.get("msg_ids"))) {
                Msg m = find(t, id);
                List<Integer> ranks = new ArrayList<>();
                for (String ext : m == null ? Collections.<String>emptySet() : m.queued.keySet()) {
                    ranks.add(Math.max(0, RANK.indexOf(status(m, ext))));
                }
                int best = ranks.isEmpty() ? 0 : Collections.max(ranks);
                if (best > 0) {
                    reply.put(m.ref, RANK.get(best) + "=" + ranks.stream().filter(k -> k >= best).count() * 100 / ranks.size());
                }
            }
            return reply;
        }));

        s.on("en_set_msglst_status", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            String status = "ack".equals(r.get("status")) ? "ack" : "read";
            for (String id : list(r.get("msg_ids"))) {
                Msg m = find(t, id);
                if (m != null && !"ack".equals(m.status.get(me.id))) {
                    m.status.put(me.id, status);
                    m.date.put(me.id, System.currentTimeMillis());
                }
            }
            return ok();
        }));

        // Who has the message in which status: tab 0 not delivered, 1 delivered, 2 read (or acknowledged).
        s.on("en_get_msg_status", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            Msg m = find(t, r.get("msgRef", ""));
            if (m == null) {
                return err(1, "This message no longer exists.");
            }
            boolean ack = "Y".equalsIgnoreCase(r.get("ack"));
            int tab = Integer.parseInt(r.get("status", "0")), page = Integer.parseInt(r.get("page", "0"));
            int[] counts = new int[3];
            Map<String, Integer> roleTotal = new HashMap<>(), roleIn = new HashMap<>();
            List<String> in = new ArrayList<>();
            for (String ext : m.to) {
                if (ext.equals(m.sender)) {
                    continue;
                }
                String stat = status(m, ext), role = roleLabel(o, ext);
                int level = "ack".equals(stat) || ("read".equals(stat) && !ack) ? 2 : "fetch".equals(stat) || "read".equals(stat) ? 1 : 0;
                counts[level]++;
                roleTotal.merge(role, 1, Integer::sum);
                if (level == tab) {
                    in.add(ext);
                    roleIn.merge(role, 1, Integer::sum);
                }
            }
            BasicBSONObject members = new BasicBSONObject();
            for (String ext : in.subList(Math.min(in.size(), page * PAGE), Math.min(in.size(), (page + 1) * PAGE))) {
                String stat = status(m, ext), role = roleLabel(o, ext);
                String label = role + " (" + roleIn.get(role) + " of " + roleTotal.get(role) + " people)";
                BasicBSONObject byRole = (BasicBSONObject) members.computeIfAbsent(stat, k -> new BasicBSONObject());
                BasicBSONObject entry = new BasicBSONObject("name", o.c.get(ext).name).append("status", stat);
                if (m.date.containsKey(ext)) {
                    entry.put("date", m.date.get(ext));
                }
                ((BasicBSONObject) byRole.computeIfAbsent(label, k -> new BasicBSONObject())).put(ext, entry);
            }
            return ok("hasMore", (page + 1) * PAGE < in.size() ? "Y" : "N", "count0", counts[0], "count1", counts[1],
                    "count2", counts[2], "members", members);
        }));

        s.on("en_export_msg_status", d.en((r, o, me) -> {
            Msg m = find(thread(o, r), r.get("msgRef", ""));
            if (m == null) {
                return err(1, "This message no longer exists.");
            }
            StringBuilder csv = new StringBuilder("name,role,status,date\n");
            for (String ext : m.to) {
                if (!ext.equals(m.sender)) {
                    csv.append(o.c.get(ext).name).append(',').append(roleLabel(o, ext)).append(',').append(status(m, ext))
                            .append(',').append(m.date.getOrDefault(ext, 0L)).append('\n');
                }
            }
            return mail(r.get("to", ""), "Message status of \"" + m.text + "\"", csv.toString());
        }));

        // Messages that must be acknowledged: get lists mine still unacknowledged, set acknowledges them.
        s.on("en_process_ack", d.en((r, o, me) -> {
            EnThread t = thread(o, r);
            if ("set".equals(r.get("cmd_sub"))) {
                for (String id : list(r.get("msgRef"))) {
                    Msg m = find(t, id);
                    if (m != null) {
                        m.status.put(me.id, "ack");
                        m.date.put(me.id, System.currentTimeMillis());
                    }
                }
                return ok();
            }
            List<String> need = new ArrayList<>();
            for (Msg m : t == null ? Collections.<Msg>emptyList() : t.msgs) {
                if (!m.sender.equals(me.id) && "force_ack".equals(m.mode) && "1000".equals(m.type)
                        && visible(o, t, m, me) && !"ack".equals(m.status.get(me.id))) {
                    need.add(m.ref);
                }
            }
            return need.isEmpty() ? ok() : payload(new BasicBSONObject("msgRef", String.join(",", need)));
        }));

        s.on("en_send_email", d.en((r, o, me) -> email(r, "Conversation export")));
    }

    private String roleLabel(Directory.Org o, String ext) {
        String role = d.role(o, ext);
        return role.isEmpty() ? "Members" : role;
    }
}
