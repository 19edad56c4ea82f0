package hello.talksg.entity;

import hello.talksg.entity.dao.ConversationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Search results grouped for an expandable list: the headers in display order and the matching
 * messages under each header.
 */
public class ConversationSearchData {

    private final List<String> listDataHeader = new ArrayList<String>();
    private final HashMap<String, List<ConversationMessage>> listDataChild = new HashMap<String, List<ConversationMessage>>();

    public List<String> getListDataHeader() {
        return listDataHeader;
    }

    public HashMap<String, List<ConversationMessage>> getListDataChild() {
        return listDataChild;
    }
}
