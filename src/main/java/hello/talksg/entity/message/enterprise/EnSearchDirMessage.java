/*
 * Builds the en_search_dir request, carrying the sender and the search text. getPairList adds
 * both, in that order, after the base class's pairs.
 */
package hello.talksg.entity.message.enterprise;

import android.util.Pair;

import hello.talksg.entity.EnTalkSGMessage;

import java.util.List;

/**
 * Searches the namespace directory for contacts and groups.
 */
public class EnSearchDirMessage extends EnTalkSGMessage {

    private String sender;
    private String search_text;

    public EnSearchDirMessage() {
        setCommand("en_search_dir");
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSearch_text(String search_text) {
        this.search_text = search_text;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        list.add(new Pair("sender", sender));
        // The text goes out exactly as set, with no trimming or length check; a null text is still
        // added as a pair.
        list.add(new Pair("search_text", search_text));
        return list;
    }
}
