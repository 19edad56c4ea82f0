/*
 * Shows BaseContact search results, each as a name line and a role line. Items with contact type 0
 * are cast to Contact and shown as a joined first, middle and last name with an empty role. Any
 * other item is cast to EnContact: it shows its name, with "/" and the GC link's lname added when
 * present, and the role line shows that link's label. getItem and getItemId both return the
 * position itself.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.BaseContact;
import hello.talksg.entity.dao.enterprise.EnContact;

import java.util.List;

public class ContactSearchListAdapter extends BaseAdapter {


    /**
     * Held by this adapter only, taken from its own activity.
     */
    private LayoutInflater inflater = null;
	
	private Activity activity;
    public Resources resources;
    private List<BaseContact> data;
    /**
     * Overwritten on every getView call, so it only ever holds the row last bound.
     */
    private EnContact entContact;
    private Contact pvtContact;
   
    public ContactSearchListAdapter(Activity act,Resources res,List<BaseContact> d){
    	activity=act;
    	resources=res;
        data=d;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
    	
    	if(data!=null){
    	    return data.size();
    	}
    	
    	return 0;
    }

    public Object getItem(int position) {
        // Returns the position as an Integer, not the contact at that position.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        
        if(convertView==null){
            // Inflating without a parent ignores the item layout's root layout parameters.
            view = inflater.inflate(R.layout.contact_search_list_item, null);
            holder = new ViewHolder();
            holder.contactNameView = (TextView) view.findViewById(R.id.contact_name );
            holder.contactRoleView = (TextView) view.findViewById(R.id.contact_role);
            view.setTag( holder );
        }
        else{
        	holder = (ViewHolder) view.getTag();
        }
        
        
        if(data!=null && data.size() > 0 ){
        	
        	// The type decides the cast, so a type-0 item that is not a Contact, or another item
        	// that is not an EnContact, throws ClassCastException.
        	if((data.get(position).getContactType())==0){
        	pvtContact =(Contact) data.get( position );
            	 holder.contactNameView.setText(extractName(pvtContact));
            	 holder.contactRoleView.setText("");
             }else{
            	 entContact =(EnContact) data.get( position );
            	 
            	 String name= entContact.getName();
            	 
            	 // Cleared first, so a recycled row loses its old label when this contact has no
            	 // GC link.
            	 holder.contactRoleView.setText("");
            	 if(entContact.getEntGCLink()!=null){
            		 if(entContact.getEntGCLink().getLname()!=null&&(!entContact.getEntGCLink().getLname().isEmpty())) {
            			 // Example: name "A" with lname "B" is shown as "A/B"; a null or empty
            			 // lname leaves "A".
            			 name+="/"+	entContact.getEntGCLink().getLname(); 
            		 }
            		 
            		 holder.contactRoleView.setText(entContact.getEntGCLink().getLabel());
            		
            	 }
            	 
            	 holder.contactNameView.setText(name);
            	 
            	 
             }
         		
           
        }
        return view;
    }
    
    static class ViewHolder {
    	 	TextView contactNameView;
    	 	TextView contactRoleView;
    }
    
    /**
     * Adds each non-blank part, putting a space before the middle and last names. Example: parts
     * "A", blank, "C" give "A C"; a blank first name with last name "C" gives " C" with a leading
     * space.
     */
    private String extractName(Contact contact) {
		String name = "";
		if (contact.getFirstName() != null && (!contact.getFirstName().isEmpty())
				&& (!contact.getFirstName().trim().isEmpty())) {
			name += contact.getFirstName();
		}
		if (contact.getMiddleName() != null && (!contact.getMiddleName().isEmpty())
				&& (!contact.getMiddleName().trim().isEmpty())) {
			name += " " + contact.getMiddleName();
		}
		if (contact.getLastName() != null && (!contact.getLastName().isEmpty())
				&& (!contact.getLastName().trim().isEmpty())) {
			name += " " + contact.getLastName();
		}
		return name;
	}
    public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public List<BaseContact> getData() {
		return data;
	}

	public void setData(List<BaseContact> data) {
		this.data = data;
	}


}
