/*
 * Sorts enterprise groups by name in case-sensitive String order, so "Zeta" sorts before "alpha";
 * a null group on either side gives -1.
 */
package hello.talksg.entity.comparator;

import hello.talksg.entity.dao.enterprise.EnGroup;

import java.util.Comparator;

public class EnGroupByNameComparator implements Comparator<EnGroup>{
    @Override
    public int compare(EnGroup first, EnGroup second) {
        if(first!=null && second!=null){
            return first.getName().compareTo(second.getName());
        }else{
            return -1;
        }
    }
}
