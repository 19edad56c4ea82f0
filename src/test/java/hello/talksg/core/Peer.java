package hello.talksg.core;

import android.util.Pair;

import org.bson.BSON;
import org.bson.BSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import hello.talksg.AppHost;
import hello.talksg.entity.TalkSGMessage;
import server.Store;

/**
 * Another user's phone: sends a command, built with the app's own message class, to the stub server
 * as that user, the way the app's worker posts it (the pairs, then user_id); returns the reply document.
 */
public class Peer {

    /** A registered user with that number (and the organisation contact it stands for). */
    public static Store.User user(String mobile) {
        Store.User u = AppHost.server().store.newUser(mobile);
        AppHost.server().directory.joined(u);
        return u;
    }

    public static BSONObject send(Store.User as, TalkSGMessage msg) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Pair p : msg.getPairList()) {
            if (p.second != null) {
                body.append(URLEncoder.encode(String.valueOf(p.first), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.second), "UTF-8")).append('&');
            }
        }
        body.append("user_id=").append(as.userId);
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url()).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bos);
        }
        return BSON.decode(Base64.getDecoder().decode(bos.toString("UTF-8").trim()));
    }

    /** Queues an item for the user through the server's own queue (Store.queue). */
    public static void queue(Store.User u, BSONObject item) throws Exception {
        java.lang.reflect.Method q = Store.class.getDeclaredMethod("queue", Store.User.class, BSONObject.class);
        q.setAccessible(true);
        synchronized (AppHost.server().store) {
            q.invoke(AppHost.server().store, u, item);
        }
    }

    /** Has the server send a cmd_set entry with the user's next reply (Store.piggy). */
    public static void piggy(Store.User u, String name, Object value) throws Exception {
        java.lang.reflect.Method q = Store.class.getDeclaredMethod("piggy", Store.User.class, String.class, Object.class);
        q.setAccessible(true);
        synchronized (AppHost.server().store) {
            q.invoke(AppHost.server().store, u, name, value);
        }
    }

    /** The user's pending items on the server. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String, BSONObject> pending(Store.User u) throws Exception {
        java.lang.reflect.Field f = Store.User.class.getDeclaredField("unack");
        f.setAccessible(true);
        synchronized (AppHost.server().store) {
            return new java.util.LinkedHashMap<>((java.util.Map<String, BSONObject>) f.get(u));
        }
    }
}
