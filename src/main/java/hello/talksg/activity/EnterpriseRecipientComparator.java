/*
 * Orders enterprise recipients by their corg value first and then by name, ignoring case; a null
 * name on either side makes two recipients with equal corg values compare as equal.
 */
package hello.talksg.activity;

import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.Comparator;

class EnterpriseRecipientComparator implements Comparator<EnterpriseRecipient> {

	@Override
	public int compare(EnterpriseRecipient lhs, EnterpriseRecipient rhs) {
		if (lhs.getCorg() == rhs.getCorg()) {
			if (lhs.getName() != null && rhs.getName() !=null) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
			else {
				return 0;
			}
		}
		else {
			return lhs.getCorg() - rhs.getCorg();
		}
	}

}
