package hello.talksg.entity.dao.enterprise;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import hello.talksg.entity.BaseVoteOption;

import java.util.ArrayList;

/**
 * An option of an organisation vote. Each responder carries its vote count (a group votes with
 * the weight of its members); uniqueIndividualCount, the option's count, is the number of
 * distinct people as the server counts them.
 */
@DatabaseTable(tableName = "ts_en_vote_option")
public class EnVoteOption implements BaseVoteOption {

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
    private String url;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<EnterpriseResponder> responders = new ArrayList<EnterpriseResponder>();

    @DatabaseField(columnName = "unique_individual_count")
    private int uniqueIndividualCount;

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

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ArrayList<EnterpriseResponder> getResponders() {
        return responders;
    }

    /**
     * Takes the list itself. Some callers reset the responders with an empty list of another
     * element type, hence the wildcard.
     */
    @SuppressWarnings("unchecked")
    public void setResponders(ArrayList<?> responders) {
        this.responders = (ArrayList<EnterpriseResponder>) responders;
    }

    public int getUniqueIndividualCount() {
        return uniqueIndividualCount;
    }

    public void setUniqueIndividualCount(int uniqueIndividualCount) {
        this.uniqueIndividualCount = uniqueIndividualCount;
    }

    /**
     * The votes this option got: each person once, as the server counts them (a voter who is a
     * recipient and also in a recipient group is in two responders' vote counts).
     */
    @Override
    public long getCount() {
        return uniqueIndividualCount;
    }

    @Override
    public int getVoteOptionType() {
        return VOTE_TYPE_ENTERPRISE;
    }

    @Override
    public String toString() {
        return "EnVoteOption{voteId=" + voteId + ", optionId=" + optionId + ", text=" + text
                + ", order=" + order + ", uniqueIndividualCount=" + uniqueIndividualCount + '}';
    }
}
