package server;

import static server.Chat.list;
import static server.Chat.name;
import static server.TalkSGServer.err;
import static server.TalkSGServer.error;
import static server.TalkSGServer.ok;
import static server.TalkSGServer.payload;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's votes. A personal vote is among mobiles; an organisation vote goes to directory
 * recipients (groups counted by their members). Answers are stored per voter; replies report the
 * options, each recipient's votes per option, the number of voters per option (pie) and my choice.
 * Creation, answers, recipient changes and the end are fanned out as pending items.
 */
class Votes {

    static class Vote {
        String id, cid, eid, creator, sub, reply = "all", addopt = "N", browse = "N", maxSel = "0", hide = "0";
        int remain;
        long time;
        boolean ended;
        /** {option id, text}, in order. */
        final List<String[]> options = new ArrayList<>();
        /** Personal: the members' mobiles. Organisation: the recipient strings. */
        final Set<String> members = new LinkedHashSet<>();
        /** Voter (mobile or contact id) to the options chosen. */
        final Map<String, List<String>> choices = new HashMap<>();

        boolean closed() {
            return ended || System.currentTimeMillis() > time + remain * 60000L;
        }
    }

    final Map<String, Vote> votes = new HashMap<>();
    private final Store st;
    private final Directory d;
    private final Chat c;

    private Votes(TalkSGServer s) {
        st = s.store;
        d = s.directory;
        c = s.chat;
    }

    static void register(TalkSGServer s) {
        Votes v = new Votes(s);
        v.personal(s);
        v.enterprise(s);
    }

    private static void readOptions(Vote v, TalkSGServer.Request r) {
        for (String id : list(r.get("option"))) {
            v.options.add(new String[] {id, r.get(id, "")});
        }
    }

    /** option and order (parallel comma lists) and each option's text under its id. */
    private static BSONObject options(Vote v, BSONObject doc) {
        List<String> ids = new ArrayList<>(), order = new ArrayList<>();
        for (String[] o : v.options) {
            ids.add(o[0]);
            order.add(String.valueOf(order.size() + 1));
            doc.put(o[0], o[1]);
        }
        doc.put("option", String.join(",", ids));
        doc.put("order", String.join(",", order));
        return doc;
    }

    private static void addOption(Vote v, TalkSGServer.Request r) {
        String id = r.get("new_option");
        if (id != null && v.options.stream().noneMatch(o -> o[0].equals(id))) {
            v.options.add(new String[] {id, r.get(id, "")});
        }
    }

    private static BSONObject closed() {
        return new BasicBSONObject("result", "FAIL");
    }

    // ---- personal ----

    private Vote personalVote(TalkSGServer.Request r) {
        Vote v = votes.get(r.get("ref_id", ""));
        return v != null && v.eid == null ? v : null;
    }

    private void personal(TalkSGServer s) {
        s.on("create_poll", r -> {
            String me = r.user.mobile;
            Vote v = new Vote();
            v.id = r.get("ref_id");
            v.cid = r.get("cid");
            v.creator = me;
            v.sub = r.get("sub", "");
            v.remain = Integer.parseInt(r.get("remain", "0"));
            v.time = c.now();
            readOptions(v, r);
            v.members.add(me);
            v.members.addAll(list(r.get("recip")));
            votes.put(v.id, v);
            Chat.PThread t = c.pthread(v.cid, v.sub, me);
            t.members.addAll(v.members);
            t.sub = v.sub;
            t.pid = v.id;
            t.pcreator = me;
            c.pSend(v.members, me, c.pItem(t, "HSM-INTERNAL-POLL-CREATE", me, v.time).append("msg", v.sub));
            BSONObject reply = ok();
            reply.put("sinfo", Chat.sinfo(v.time));
            return reply;
        });

        // An answer (my whole choice) or a new option with my unchanged choice.
        s.on("poll_ans", r -> {
            Vote v = personalVote(r);
            String me = r.user.mobile;
            if (v == null || !v.members.contains(me)) {
                return error("This vote no longer exists.");
            }
            if (v.closed()) {
                return closed();
            }
            addOption(v, r);
            v.choices.put(me, list(r.get("option")));
            long now = c.now();
            c.pSend(v.members, me, c.pItem(c.pthread(v.cid, v.sub, v.creator), "HSM-INTERNAL-POLL-UPDATE", me, now));
            return options(v, ok("time", String.valueOf(now)));
        });

        s.on("poll_info", r -> {
            Vote v = personalVote(r);
            if (v == null) {
                return error("This vote no longer exists.");
            }
            List<String> members = new ArrayList<>(v.members);
            BSONObject reply = ok("time", String.valueOf(v.time), "sub", v.sub, "msg", v.sub, "remain", String.valueOf(v.remain),
                    "cur_time", System.currentTimeMillis(), "p_type", 0, "ref_id", v.id, "cid", v.cid, "sender", v.creator,
                    "recip", String.join(",", members));
            for (int i = 0; i < members.size(); i++) {
                reply.put("recip" + i, String.join(",", v.choices.getOrDefault(members.get(i), Collections.<String>emptyList())));
            }
            return options(v, reply);
        });

        s.on("add_recip_poll", r -> {
            Vote v = personalVote(r);
            if (v == null) {
                return error("This vote no longer exists.");
            }
            List<String> added = list(r.get("addrecip"));
            v.members.addAll(added);
            Chat.PThread t = c.pthread(v.cid, v.sub, v.creator);
            t.members.addAll(v.members);
            c.pSend(v.members, r.user.mobile, c.pItem(t, "HSM-INTERNAL-POLL-ADDME", r.user.mobile, c.now())
                    .append("addrecip", String.join(",", added)).append("newsub", v.sub)
                    .append("msg", name(r.user) + " added " + String.join(", ", added)));
            return ok();
        });

        s.on("del_recip_poll", r -> {
            Vote v = personalVote(r);
            if (v == null) {
                return error("This vote no longer exists.");
            }
            List<String> gone = list(r.get("delrecip"));
            List<String> before = new ArrayList<>(v.members);
            v.members.removeAll(gone);
            v.choices.keySet().removeAll(gone);
            Chat.PThread t = c.pthread(v.cid, v.sub, v.creator);
            t.members.removeAll(gone);
            c.pSend(before, r.user.mobile, c.pItem(t, "HSM-INTERNAL-POLL-UNSUBME", r.user.mobile, c.now())
                    .append("delrecip", String.join(",", gone)).append("msg", name(r.user) + " left the vote"));
            return ok();
        });
    }

    // ---- organisation ----

    /** The vote's voters: its recipients expanded, and its creator. */
    private Map<String, Directory.Contact> voters(Directory.Org o, Vote v) {
        Map<String, Directory.Contact> m = d.expand(o, v.members);
        if (o.c.containsKey(v.creator)) {
            m.putIfAbsent(v.creator, o.c.get(v.creator));
        }
        return m;
    }

    private int count(Vote v, Iterable<String> voters, String option) {
        int n = 0;
        for (String x : voters) {
            n += v.choices.getOrDefault(x, Collections.<String>emptyList()).contains(option) ? 1 : 0;
        }
        return n;
    }

    /** The options, votes {recipient: {option: n}}, pie {option: voters}, mychoice and cur_time. */
    private BSONObject results(Directory.Org o, Vote v, Directory.Contact me, BSONObject doc) {
        options(v, doc);
        if ("0".equals(v.hide) || me.id.equals(v.creator) || v.closed()) {
            BasicBSONObject votesDoc = new BasicBSONObject(), pie = new BasicBSONObject();
            for (String key : v.members) {
                Set<String> members = d.expand(o, Collections.singletonList(key)).keySet();
                BasicBSONObject per = new BasicBSONObject();
                for (String[] opt : v.options) {
                    int n = count(v, members, opt[0]);
                    if (n > 0) {
                        per.put(opt[0], n);
                    }
                }
                if (!per.isEmpty()) {
                    votesDoc.put(key, per);
                }
            }
            for (String[] opt : v.options) {
                pie.put(opt[0], count(v, v.choices.keySet(), opt[0]));
            }
            doc.put("votes", votesDoc);
            doc.put("pie", pie);
        }
        List<String> mine = v.choices.get(me.id);
        if (mine != null && !mine.isEmpty()) {
            doc.put("mychoice", String.join(",", mine));
        }
        doc.put("cur_time", System.currentTimeMillis());
        return doc;
    }

    private Vote enVote(Directory.Org o, TalkSGServer.Request r) {
        Vote v = votes.get(r.get("ref_id", ""));
        return v != null && o.eid.equals(v.eid) ? v : null;
    }

    private void enterprise(TalkSGServer s) {
        s.on("en_create_poll", d.en((r, o, me) -> {
            Vote v = new Vote();
            v.id = r.get("ref_id");
            v.cid = r.get("cid");
            v.eid = o.eid;
            v.creator = me.id;
            v.sub = r.get("sub", "");
            v.remain = Integer.parseInt(r.get("remain", "0"));
            v.time = c.now();
            v.reply = r.get("reply", "all");
            v.addopt = r.get("addopt", "N");
            v.browse = r.get("browse_recip", "N");
            v.maxSel = r.get("max_selection", "0");
            v.hide = r.get("hide_results", "0");
            readOptions(v, r);
            v.members.addAll(Directory.recips(r.get("recip")));
            votes.put(v.id, v);
            Chat.EnThread t = c.threads.get(v.cid);
            if (t == null) {
                t = new Chat.EnThread();
                t.cid = v.cid;
                t.eid = o.eid;
                t.creator = me.id;
                t.recip.addAll(v.members);
                t.reply = v.reply;
                c.threads.put(t.cid, t);
            }
            t.sub = v.sub;
            t.pid = v.id;
            t.pcreator = me.id;
            c.send(voters(o, v).values(), me.id, c.item("en_poll_create", o, t, st.next("m"), v.time, me.id).append("msg", v.sub), null);
            BasicBSONObject sizes = new BasicBSONObject();
            for (String key : v.members) {
                if (key.contains("/")) {
                    sizes.put(key, d.expand(o, Collections.singletonList(key)).size());
                }
            }
            BSONObject reply = ok("group_recip", sizes);
            reply.put("sinfo", Chat.sinfo(v.time));
            return reply;
        }));

        // An answer (my whole choice) or a new option; FAIL once the vote is closed.
        s.on("en_poll_ans", d.en((r, o, me) -> {
            Vote v = enVote(o, r);
            if (v == null || !voters(o, v).containsKey(me.id)) {
                return error("This vote no longer exists.");
            }
            if (v.closed()) {
                return closed();
            }
            if (r.get("new_option") != null && !"Y".equals(v.addopt) && !me.id.equals(v.creator)) {
                return error("New options cannot be added to this vote.");
            }
            List<String> mine = list(r.get("option"));
            int max = Integer.parseInt(v.maxSel);
            if (max > 0 && mine.size() > max) {
                return error("You can choose at most " + max + " options in this vote.");
            }
            addOption(v, r);
            v.choices.put(me.id, mine);
            c.send(voters(o, v).values(), me.id, c.item("en_poll_update", o, c.threads.get(v.cid), st.next("m"), c.now(), me.id), null);
            return results(o, v, me, ok());
        }));

        s.on("en_poll_info", d.en((r, o, me) -> {
            Vote v = enVote(o, r);
            if (v == null) {
                return err(3, "This vote no longer exists.");
            }
            return results(o, v, me, ok("time", String.valueOf(v.time), "sub", v.sub, "remain", String.valueOf(v.remain),
                    "p_type", 0, "ref_id", v.id, "cid", v.cid, "eid", v.eid, "max_selection", v.maxSel, "hide_results", v.hide,
                    "sender", d.contactDoc(o, v.creator), "recip", d.recipDoc(o, v.members), "reply", v.reply,
                    "addopt", v.addopt, "browse_recip", v.browse));
        }));

        s.on("en_end_poll", d.en((r, o, me) -> {
            Vote v = enVote(o, r);
            if (v == null || !me.id.equals(v.creator)) {
                return err(1, "Only the creator of this vote can end it.");
            }
            long now = c.now();
            if (!v.closed()) {
                v.remain = (int) ((now - v.time) / 60000);
            }
            v.ended = true;
            c.send(voters(o, v).values(), me.id, c.item("en_poll_end", o, c.threads.get(v.cid), st.next("m"), now, me.id)
                    .append("msg", me.name + " ended the vote"), null);
            return ok();
        }));

        // Who in a recipient group chose an option (when the vote lets voters browse).
        s.on("en_browse_recip", d.en((r, o, me) -> {
            Vote v = enVote(o, r);
            List<String> who = new ArrayList<>();
            if (v != null && ("Y".equals(v.browse) || me.id.equals(v.creator))) {
                for (String x : d.expand(o, Collections.singletonList(Directory.norm(r.get("group", "")))).keySet()) {
                    if (v.choices.getOrDefault(x, Collections.<String>emptyList()).contains(r.get("option", ""))) {
                        who.add(x);
                    }
                }
            }
            return payload(d.recipDoc(o, who));
        }));

        s.on("en_export_vote", d.en((r, o, me) -> {
            Vote v = enVote(o, r);
            if (v == null) {
                return err(1, "This vote no longer exists.");
            }
            StringBuilder csv = new StringBuilder("option,votes,voters\n");
            for (String[] opt : v.options) {
                List<String> names = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : v.choices.entrySet()) {
                    if (e.getValue().contains(opt[0]) && o.c.containsKey(e.getKey())) {
                        names.add(o.c.get(e.getKey()).name);
                    }
                }
                csv.append(opt[1]).append(',').append(names.size()).append(',').append(String.join(" / ", names)).append('\n');
            }
            return c.mail(r.get("to", ""), "Vote results of \"" + v.sub + "\"", csv.toString());
        }));
    }
}
