/*
 * Contract for a vote thread stored through BaseDao: question and preview text, created, updated
 * and read dates, closed, delivered and unread flags, the caller's own choices as strings, a
 * myself flag, a vote type, a status, a duration and a cid.
 */
package hello.talksg.entity;

import hello.talksg.entity.dao.BaseDao;

import java.util.ArrayList;
import java.util.Date;

public interface BaseVoteThread extends BaseDao {
    /**
     * Zero is the only non-negative status; every other listed state is a distinct negative code.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UNSUB = -1;
    public static final int STATUS_AWAITING_INFO = -2;
    public static final int STATUS_FAIL = -3;
    public static final int STATUS_DRAFT = -4;

    /**
     * These reuse the values 20 and 21 that BaseVoteOption gives its own two type constants.
     */
    public static final int VOTE_TYPE_PERSONAL = 20; // Personal vote
    public static final int VOTE_TYPE_ENTERPRISE = 21; // Enterprise vote

    public String getId();

    public String getPreview();

    public String getQuestion();

    public Date getLastUpdated();

    public Date getCreatedDate();

    public Date getLastRead();

    public boolean isClosed();

    public boolean isDelivered();

    public boolean isUnread();

    public ArrayList<String> getMyChoices();

    public void setCreatedDate(Date createdDate);

    public void setLastRead(Date readDate);

    public boolean isMyself();

    public int getVoteType();

    public int getStatus();

    public String getCid();

    public void setPreview(String preview);

    public int getDuration();
}
