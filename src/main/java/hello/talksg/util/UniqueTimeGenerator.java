package hello.talksg.util;

/**
 * Epoch milliseconds that never repeat within the process: a call in the same millisecond as the
 * previous one gets the next value, so the result can name temp files and ids.
 */
public class UniqueTimeGenerator {
    private static long last;

    public static synchronized long currentTimeMillis() {
        long now = System.currentTimeMillis();
        if (now <= last)
            now = last + 1;
        last = now;
        return now;
    }
}
