/*
 * Orders pairs of EnGCLink and EnContact by a name compared in lower case: the link's lname when
 * it is non-empty, otherwise the contact's name. So a pair with lname "bob" sorts after one with
 * an empty lname and the name "Alice".
 */
package hello.talksg.util;

import android.util.Pair;

import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGCLink;

import java.util.Comparator;

public class EnLinkContactComparator implements Comparator<Pair<EnGCLink, EnContact>> {

    @Override
    public int compare(Pair<EnGCLink, EnContact> lhs, Pair<EnGCLink, EnContact> rhs) {
        String nameLHS;
        String nameRHS;

        String lhsLName = lhs.first.getLname();
        if(lhsLName == null || lhsLName.isEmpty()) {
            nameLHS = lhs.second.getName();
        } else {
            nameLHS = lhsLName;
        }

        String rhsLName = rhs.first.getLname();
        if(rhsLName == null || rhsLName.isEmpty()) {
            nameRHS = rhs.second.getName();
        } else {
            nameRHS = rhsLName;
        }

        return nameLHS.toLowerCase().compareTo(nameRHS.toLowerCase());
    }
}
