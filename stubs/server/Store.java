package server;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub server's state, in memory: users and their devices, the OTPs it "sent" (its SMS outbox),
 * each user's queue of pending items (get_unack / del_unack), the cmd_set piggy-backs waiting for a
 * user's next reply, uploaded media and the reports it received. The organisation side is held by
 * {@link Directory}, seeded from the data file.
 */
public class Store {

    public static class User {
        public final String userId;
        /** The verified number; a legacy account holds "mob_" and its old id until it verifies one. */
        public String mobile;
        public String name = "";
        public String options = "";
        public String deviceToken;
        /** The numbers of the user's address book (chk_reg_recip). */
        final Set<String> book = new HashSet<>();
        /** Pending items, in the order they were queued, by ref. */
        final LinkedHashMap<String, BSONObject> unack = new LinkedHashMap<>();
        /** cmd_set name to its outer field, sent with the user's next reply. */
        final LinkedHashMap<String, Object> piggy = new LinkedHashMap<>();

        User(String userId, String mobile) {
            this.userId = userId;
            this.mobile = mobile;
        }
    }

    /** Items a get_unack page holds at most; the rest follow with more=Y. */
    static final int PAGE = 20;

    public final Map<String, User> users = new HashMap<>();
    /** The one-time codes the server sent, by phone number (cc + mobile), newest last. */
    public final Map<String, String> otps = new HashMap<>();
    /** Every SMS the server sent, as "number: text". */
    public final List<String> smsOutbox = new ArrayList<>();
    /** Reports received (feedback, crash, flight record, issue, late unack), as "cmd: pairs". */
    public final List<String> reports = new ArrayList<>();
    /** Export mails the server "sent", as "to | subject | body". */
    public final List<String> emails = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    final File seed;
    private long seq;

    Store(File seed) {
        this.seed = seed;
    }

    /** A new identifier with the given prefix, unique in this server. */
    String next(String prefix) {
        return prefix + (++seq);
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    public User newUser(String mobile) {
        User u = new User(next("u"), mobile);
        users.put(u.userId, u);
        return u;
    }

    /** Queues an item for the user; its ref is its key, as del_unack names it. */
    void queue(User u, BSONObject item) {
        if (item.get("ref") == null) {
            item.put("ref", next("r"));
        }
        if (item.get("time") == null) {
            item.put("time", String.valueOf(System.currentTimeMillis()));
        }
        u.unack.put((String) item.get("ref"), item);
    }

    /** Adds the next page of the user's pending items to a get_unack reply. */
    void page(User u, BasicBSONObject reply) {
        Iterator<Map.Entry<String, BSONObject>> it = u.unack.entrySet().iterator();
        for (int n = 0; it.hasNext(); n++) {
            Map.Entry<String, BSONObject> e = it.next();
            if (n == PAGE) {
                reply.put("more", "Y");
                break;
            }
            reply.put(e.getKey(), e.getValue());
        }
    }

    /** Sends a cmd_set entry with the user's next reply. */
    void piggy(User u, String name, Object value) {
        u.piggy.put(name, value);
    }

    /**
     * Adds the waiting cmd_set entries to a reply, once. While items are pending, en_register waits for
     * the get_unack reply that carries them: the app reads a reply's cmd_set before its items, and drops
     * an organisation's items while it does not know the organisation.
     */
    void piggyBack(User u, BSONObject reply, String cmd) {
        Object held = "get_unack".equals(cmd) || u.unack.isEmpty() ? null : u.piggy.remove("en_register");
        if (!u.piggy.isEmpty() && reply.get("cmd_set") == null) {
            reply.put("cmd_set", String.join(",", u.piggy.keySet()));
            for (Map.Entry<String, Object> e : u.piggy.entrySet()) {
                reply.put(e.getKey(), e.getValue());
            }
            u.piggy.clear();
        }
        if (held != null) {
            u.piggy.put("en_register", held);
        }
    }
}
