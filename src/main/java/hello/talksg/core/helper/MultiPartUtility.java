/*
 * Sends one multipart/form-data request. The constructor sets up the POST and opens the output
 * stream, each add call writes one part at once, and post must come last: it writes the closing
 * boundary, reads a 200 answer into memory and disconnects. After post the object cannot be used
 * again.
 */
package hello.talksg.core.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One multipart/form-data POST. The connection is opened by the constructor; fields and files are
 * written as they are added, and post() closes the body and reads the answer.
 */
public class MultiPartUtility {
    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection conn;
    private final OutputStream out;

    public MultiPartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The millisecond clock keeps the boundary different between requests. Part data that
        // contains the same text would break the body.
        boundary = "----TalkSGBoundary" + System.currentTimeMillis();
        conn = (HttpURLConnection) new URL(requestURL).openConnection();
        conn.setReadTimeout(HttpClientHelper.TIMEOUT);
        conn.setConnectTimeout(HttpClientHelper.TIMEOUT);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Setup calls must all come before this line, because opening the output stream connects.
        out = conn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each part opens with "--" plus the boundary, then its headers, a blank line and its
        // content.
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=" + charset + LINE_FEED);
        write(LINE_FEED);
        write(value + LINE_FEED);
    }

    public void addFilePart(String fieldName, String fileName, byte[] data) throws IOException {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        write("Content-Type: application/octet-stream" + LINE_FEED);
        write(LINE_FEED);
        // File bytes go out raw, with no charset conversion.
        out.write(data);
        write(LINE_FEED);
    }

    /**
     * Finishes the body. Returns the answer as code 0 for HTTP 200, or null for any other status
     * so the caller tries its next URL.
     */
    public PostStatus post() throws IOException {
        try {
            // The closing boundary carries a trailing "--", which ends the body.
            write("--" + boundary + "--" + LINE_FEED);
            out.flush();
            out.close();
            // The finally below still disconnects on this path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            PostStatus status = new PostStatus();
            status.setCode(0);
            // The length is -1 when the server sends none.
            status.setContentLength(conn.getContentLength());
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
                status.setBody(bos.toByteArray());
            } finally {
                in.close();
            }
            return status;
        } finally {
            conn.disconnect();
        }
    }

    private void write(String s) throws IOException {
        // An unsupported charset name throws UnsupportedEncodingException, an IOException.
        out.write(s.getBytes(charset));
    }
}
