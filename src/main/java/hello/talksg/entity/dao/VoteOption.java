/*
 * Stores one option of a personal vote in ts_vote_option and exposes it through BaseVoteOption.
 * The people who picked the option are kept as one comma separated responders string.
 * getRecipArray splits that string into trimmed entries, and getCount derives a number from it
 * through TalkSGUtil.countTokens. voteId and optionId are both indexed, so options can be found by
 * vote or by option id.
 */
package hello.talksg.entity.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseVoteOption;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * An option of a personal vote. responders holds the comma separated phone numbers that chose it.
 */
@DatabaseTable(tableName = "ts_vote_option")
public class VoteOption implements BaseVoteOption {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField(columnName = "vote_id", index = true)
    private String voteId;

    @DatabaseField(columnName = "option_id", index = true)
    private String optionId;

    @DatabaseField
    private String text;

    @DatabaseField
    private int order;

    @DatabaseField
    private String responders;

    @DatabaseField
    private String url;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getVoteId() {
        return voteId;
    }

    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    @Override
    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getResponders() {
        return responders;
    }

    public void setResponders(String responders) {
        this.responders = responders;
    }

    /**
     * The responders one by one, blanks left out; null while responders is null.
     */
    public String[] getRecipArray() {
        // A null responders gives null rather than an empty array, so callers must check before
        // iterating; an empty string gives an empty array.
        if (responders == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        // Example: " 111, ,222," splits into " 111", " " and "222", because String.split drops
        // trailing empty strings; the blank entry is skipped, giving ["111", "222"].
        for (String r : responders.split(",")) {
            if (!r.trim().isEmpty()) {
                list.add(r.trim());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    @Override
    public long getCount() {
        // Derived from the responders text on each call rather than stored, so it follows
        // setResponders at once.
        return TalkSGUtil.countTokens(responders);
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int getVoteOptionType() {
        // Always VOTE_TYPE_TALKSG, marking this as the personal kind of option for code that sees
        // only a BaseVoteOption.
        return VOTE_TYPE_TALKSG;
    }

    @Override
    public String toString() {
        return "VoteOption{voteId=" + voteId + ", optionId=" + optionId + ", text=" + text
                + ", order=" + order + ", responders=" + responders + '}';
    }
}
