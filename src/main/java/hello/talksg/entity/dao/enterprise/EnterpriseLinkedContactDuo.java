/*
 * Describes a labelled link from one contact to another, carrying the source id and name, the
 * target id and the label. It supports Java serialization only, not Parcel. equals uses fromId,
 * toId and label, while hashCode uses fromId and label, a subset, so equal objects hash alike.
 */
package hello.talksg.entity.dao.enterprise;

import java.io.Serializable;

/**
 * A transferred object for EnterpriseLinkedContact
 * 
 */
public class EnterpriseLinkedContactDuo implements Serializable{

    private static final long serialVersionUID = -5377209292512112366L;

    private String            fromId;
	private String            fromName;
	private String            toId;
	private String            label;
	
	
    public EnterpriseLinkedContactDuo(String fromId, String fromName, String toId, String label) {
        super();
        this.fromId = fromId;
        this.fromName = fromName;
        this.toId = toId;
        this.label = label;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Joins the label and the source name. For example, label "x" and fromName "y" give "x of y".
     */
    public String getLabelAlias() {
        return this.label +" of "+ this.fromName;
    }
    
    @Override
	public boolean equals(Object o) {
		if (null != o && o instanceof EnterpriseLinkedContactDuo) {
			EnterpriseLinkedContactDuo duo = (EnterpriseLinkedContactDuo) o;
			// The argument's fromId, toId and label are dereferenced, so they must be non-null.
			// fromName plays no part in the comparison.
			if (null != duo && duo.getFromId().equals(this.getFromId())
					&& duo.getToId().equals(this.getToId())
					&& duo.getLabel().equals(this.getLabel())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;

		result = prime * result + this.getFromId().hashCode();
		result = prime * result + this.getLabel().hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		// For example, from "a", to "b", label "x" and fromName "y" give "from=a,to=b,alias=x of
		// y".
		return "from=" + this.fromId + ",to=" + this.toId + "," + "alias=" + this.getLabelAlias();
	}

    
}
