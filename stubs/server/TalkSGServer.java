package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend server, which cannot be had: a small working replacement bound to
 * 127.0.0.1 (JDK HttpServer), its state in memory ({@link Store}), seeded from stubs/server/seed.json.
 * <ul>
 * <li>/talksg: the commands, a form-encoded POST (cmd and the message's pairs, then di, user_id, ver)
 * in the plain form the app sends; the reply is Base64 of a BSON document (result, the fields the
 * app's handler reads, and the cmd_set piggy-backs).</li>
 * <li>/img: the media upload (multipart/form-data), answered with the stored file's URL, which GET serves.</li>
 * <li>/face/recognition/face_pair_verification: the face-compare REST service (a plain comparison).</li>
 * <li>/faq, /terms, /report-vulnerability, /notification-help, /admin-group-help: plain help pages.</li>
 * </ul>
 * Run alone with {@code java server.TalkSGServer [port]}; tests start it in-process with {@link #start(int)}.
 */
public class TalkSGServer {

    /** One command of the protocol: the request's pairs in, the reply document out. */
    public interface Command {
        BSONObject run(Request r) throws Exception;
    }

    /** A command request: its pairs, and the user that user_id names (null before the OTP). */
    public static class Request {
        public final Map<String, String> p;
        public final Store.User user;

        Request(Map<String, String> p, Store.User user) {
            this.p = p;
            this.user = user;
        }

        public String get(String key) {
            return p.get(key);
        }

        public String get(String key, String def) {
            String v = p.get(key);
            return v == null ? def : v;
        }
    }

    /** The commands a device sends before it has a user. */
    private static final java.util.Set<String> OPEN = new java.util.HashSet<>(java.util.Arrays.asList("init", "register",
            "verify_otp", "get_user_info", "feedback", "crash_report", "flight_record", "report_issue"));

    public final Store store;
    public final Directory directory;
    Chat chat;
    final Map<String, Command> commands = new HashMap<>();
    private final HttpServer http;

    private TalkSGServer(int port, File seed) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(seed);
        http.createContext("/talksg", this::command);
        http.createContext("/img", this::media);
        http.createContext("/face/", this::face);
        // the help pages the app's settings name (config.xml): a title and one line each
        for (String[] page : new String[][] {{"/faq", "FAQ", "Answers to common questions about TalkSG."},
                {"/terms", "Terms of Service", "The terms under which TalkSG is offered."},
                {"/report-vulnerability", "Report a Vulnerability", "Tell us about a security problem you found in TalkSG."},
                {"/notification-help", "Notification Help", "How to make sure TalkSG notifications reach you."},
                {"/admin-group-help", "Admin Group Help", "How to create and manage the groups you administrate."}}) {
            http.createContext(page[0], ex -> send(ex, 200, ("<html><head><title>" + page[1] + "</title></head><body><h1>" + page[1]
                    + "</h1><p>" + page[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html"));
        }
        http.setExecutor(Executors.newCachedThreadPool());
        Identity.register(this);
        directory = new Directory(this);
        Chat.register(this);
        Votes.register(this);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static TalkSGServer start(int port) throws IOException {
        return new TalkSGServer(port, new File("stubs/server/seed.json"));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/talksg";
    }

    public String imgUrl() {
        return "http://127.0.0.1:" + port() + "/img";
    }

    public String faceUrl() {
        return "http://127.0.0.1:" + port() + "/face/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TalkSGServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TalkSG stub server at " + s.url());
    }

    void on(String cmd, Command c) {
        commands.put(cmd, c);
    }

    // ---- replies (ref/protocol.md 1.4) ----

    /** result SUCCESS, err_code 0 and the given fields at the top level. */
    static BasicBSONObject ok(Object... kv) {
        BasicBSONObject o = new BasicBSONObject("result", "SUCCESS").append("err_code", 0);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** result = Base64(BSON(payload)), for handlers that read every key of the payload. */
    static BasicBSONObject payload(BSONObject doc) {
        return new BasicBSONObject("result", b64(doc));
    }

    /** An error the handler reads as err_code/err_msg. */
    static BasicBSONObject err(int code, String msg) {
        return payload(new BasicBSONObject("err_code", code).append("err_msg", msg));
    }

    /** result ERROR with error_msg, shown by the app as an error dialog. */
    static BasicBSONObject error(String msg) {
        return new BasicBSONObject("result", "ERROR").append("error_msg", msg);
    }

    static String b64(BSONObject doc) {
        return Base64.getEncoder().encodeToString(BSON.encode(doc));
    }

    // ---- transport ----

    private void command(HttpExchange ex) throws IOException {
        BSONObject reply;
        String cmd = null;
        try {
            Map<String, String> p = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            cmd = p.get("cmd");
            Store.User user;
            Command c = commands.get(cmd);
            synchronized (store) {
                user = store.users.get(p.get("user_id"));
                if (c == null) {
                    reply = error("Unknown command " + cmd);
                } else if (user == null && !OPEN.contains(cmd)) {
                    reply = error("Unknown user. Please register this device again. (UNREG)");
                } else {
                    reply = c.run(new Request(p, user));
                    if (user == null) {
                        user = store.users.get(p.get("user_id"));
                    }
                    if (user != null) {
                        store.piggyBack(user, reply, cmd);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error("Server error in " + cmd + ": " + e);
        }
        send(ex, 200, b64(reply).getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private void media(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] b = store.media.get(ex.getRequestURI().getPath().replaceFirst("^/img/?", ""));
            send(ex, b == null ? 404 : 200, b == null ? new byte[0] : b, "application/octet-stream");
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(read(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9));
        String url = null;
        synchronized (store) {
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                if (e.getKey().endsWith(".jpg") && (url == null || e.getKey().startsWith("image"))) {
                    String name = "m" + (store.media.size() + 1) + "_" + e.getKey();
                    store.media.put(name, e.getValue());
                    if (url == null || e.getKey().startsWith("image")) {
                        url = imgUrl() + "/" + name;
                    }
                }
            }
        }
        send(ex, 200, (url == null ? "Upload Failed" : url).getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** The face-compare service: the same picture matches, another does not. */
    private void face(HttpExchange ex) throws IOException {
        com.google.gson.JsonObject in = com.google.gson.JsonParser.parseString(
                new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        boolean same = in.get("database_image_content").getAsString().equals(in.get("query_image_content").getAsString());
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        out.addProperty("rtn", 0);
        out.addProperty("message", "OK");
        out.addProperty("pair_verify_result", same ? 0 : 1);
        out.addProperty("pair_verify_similarity", same ? 100.0 : 0.0);
        send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Parses a form body; empty fields (the app writes "&&" for a null pair) are skipped. */
    static Map<String, String> form(String body) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }

    /** The parts of a multipart/form-data body: a file part under its file name, a field under its name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + boundary)) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h);
            String data = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
            String name = attr(head, "filename");
            parts.put(name != null ? name : attr(head, "name"), data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String attr(String head, String a) {
        int i = head.indexOf(" " + a + "=\"");
        return i < 0 ? null : head.substring(i + a.length() + 3, head.indexOf('"', i + a.length() + 3));
    }
}
