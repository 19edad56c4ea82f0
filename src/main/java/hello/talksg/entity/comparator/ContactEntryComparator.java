/*
 * Orders contact entries by type ascending, then, for type 0 only, primary entries before
 * non-primary ones, then by register date.
 */
package hello.talksg.entity.comparator;

import hello.talksg.entity.dao.ContactEntry;

import java.util.Comparator;

public class ContactEntryComparator implements Comparator<ContactEntry>{
    @Override
    public int compare(ContactEntry first, ContactEntry second) {
        if(first.getType()!=second.getType()){
            return first.getType()-second.getType();
        }
        if(first.getType()==0){
            if(first.isPrimary()&&!second.isPrimary()){
                return -1;
            }else if(second.isPrimary()&&!first.isPrimary()){
                return 1;
            }
        }
        // Reached when types match and, for type 0, primary flags match; e.g. dates one day apart
        // put the older entry first, and equal instants return 0.
        if(first.getRegisterDate().before(second.getRegisterDate())){
            return -1;
        }else if(first.getRegisterDate().after(second.getRegisterDate())){
            return 1;
        }else{
            return 0;
        }
    }
}
