package hello.talksg.core.helper;

import java.io.UnsupportedEncodingException;

/**
 * Outcome of one POST. code 0 is an HTTP 200 answer whose body is held here; the negative
 * constants are the failures that never got an answer, and reach the handler as its
 * deliverStatus.
 */
public class PostStatus {

    /** No server URL configured. */
    public static final PostStatus NULL_URL = new PostStatus(-1);
    /** Every URL failed or answered other than 200. */
    public static final PostStatus POST_FAILURE = new PostStatus(-2);
    /** The phone has no network; AbstractHandler shows the "internet disabled" text for -9. */
    public static final PostStatus NO_CONNECTIVITY = new PostStatus(-9);

    private int code;
    private byte[] body;
    /** As reported by the server, -1 when unknown. */
    private long contentLength = -1;

    public PostStatus() {
    }

    private PostStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * The body as UTF-8 text, null when there is none.
     */
    public String getBodyStr() {
        if (body == null)
            return null;
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    @Override
    public String toString() {
        return "PostStatus{code=" + code + ", contentLength=" + contentLength + "}";
    }
}
