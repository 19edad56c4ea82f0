/*
 * Sorts vote threads newest first by last-updated date, like the conversation thread comparator; a
 * null thread on either side gives -1.
 */
package hello.talksg.entity.comparator;

import hello.talksg.entity.BaseVoteThread;

import java.util.Comparator;

public class VThreadComparator implements Comparator<BaseVoteThread>{
    @Override
    public int compare(BaseVoteThread first, BaseVoteThread second) {
        if(first!=null && second!=null){
            return second.getLastUpdated().compareTo(first.getLastUpdated());
        }else{
            return -1;
        }
    }

}
