/*
 * Contract for a conversation thread stored through BaseDao: id, subject, preview, last-updated
 * and last-read dates, an unread counter, a previous subject that callers can set, and an int
 * thread type taken from the constants below.
 */
package hello.talksg.entity;

import hello.talksg.entity.dao.BaseDao;

import java.util.Date;

public interface BaseConversationThread extends BaseDao {
    public static final int THREAD_TYPE_UNDEFINED = -1;
    public static final int THREAD_TYPE_TALKSG = 0;
    public static final int THREAD_TYPE_ENTERPRISE = 1;

    public String getId();

    public String getSubject();

    public String getPreview();

    public Date getLastUpdated();

    public Date getLastRead();

    public long getUnreadCount();

    public String getPrevSubject();

    public void setPrevSubject(String prevSubject);

    public void setUnreadCount(long unreadCount);

    public void setLastRead(Date lastDate);

    public int getThreadType();
}
