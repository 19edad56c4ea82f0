/*
 * Sorts conversation threads newest first by comparing the second thread's last-updated date to
 * the first's; a null thread on either side returns -1.
 */
package hello.talksg.entity.comparator;

import hello.talksg.entity.BaseConversationThread;

import java.util.Comparator;

public class CThreadComparator implements Comparator<BaseConversationThread>{
    @Override
    public int compare(BaseConversationThread first, BaseConversationThread second) {
        if(first!=null && second!=null){
            return second.getLastUpdated().compareTo(first.getLastUpdated());
        }else{
            return -1;
        }
    }

}
