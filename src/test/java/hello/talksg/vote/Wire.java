package hello.talksg.vote;

import android.util.Pair;

import org.bson.BSON;
import org.bson.BSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;

import hello.talksg.AppHost;
import hello.talksg.entity.TalkSGMessage;
import server.Store;

/** Another user's device on the wire: posts a request the app's message class builds, as that user. */
class Wire {

    /** A second registered user of the organisation (a seed contact's mobile). */
    static Store.User user(String mobile, String name) {
        Store.User u = AppHost.server().store.newUser(mobile);
        u.name = name;
        AppHost.server().directory.joined(u);
        return u;
    }

    /** The reply document; a "result" that holds a Base64 BSON payload is decoded in its place. */
    static BSONObject post(Store.User as, TalkSGMessage m) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Pair p : (List<Pair>) m.getPairList()) {
            if (p.second != null) {
                body.append(URLEncoder.encode(String.valueOf(p.first), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(p.second), "UTF-8")).append('&');
            }
        }
        body.append("user_id=").append(as.userId);
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url()).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        BSONObject reply = BSON.decode(Base64.getDecoder().decode(b.toString("UTF-8").trim()));
        Object r = reply.get("result");
        if (r instanceof String && !"SUCCESS".equals(r) && !"FAIL".equals(r) && !"ERROR".equals(r)) {
            return BSON.decode(Base64.getDecoder().decode((String) r));
        }
        return reply;
    }
}
