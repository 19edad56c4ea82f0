/*
 * Contract for one choice in a vote: ids, text, display order, tally count, owning vote id, a URL,
 * and a type taken from the two constants below.
 */
package hello.talksg.entity;

import hello.talksg.entity.dao.BaseDao;

public interface BaseVoteOption extends BaseDao {
    public static final int VOTE_TYPE_TALKSG = 20;
    public static final int VOTE_TYPE_ENTERPRISE = 21;

    public String getOptionId();

    public long getId();

    public String getText();

    public int getOrder();

    public long getCount();

    public String getVoteId();

    public int getVoteOptionType();

    public String getUrl();

}
