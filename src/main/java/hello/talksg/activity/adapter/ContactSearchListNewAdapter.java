/*
 * Shows mixed search results (groups, enterprise contacts and private contacts), each as a name
 * line and a second line. An EnGroup shows its name and a member count chosen from plural
 * resources, an EnContact shows its name and role label, and a Contact shows its display name with
 * an empty second line. Each kind is checked with its own instanceof test. An item that matches
 * none of them leaves a recycled row's old text in place.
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
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGroup;

import java.util.List;

public class ContactSearchListNewAdapter extends BaseAdapter {


	/**
	 * Held per instance and obtained from the adapter's own activity.
	 */
	private LayoutInflater inflater = null;

	private Activity activity;
	public Resources resources;
	private List<BaseDao> data;
	private EnContact entContact;
	private Contact pvtContact;

	public ContactSearchListNewAdapter(Activity act,Resources res,List<BaseDao> d){
		activity=act;
		resources=res;
		data=d;

		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {

		if(data==null){
			return 0;
		}

		return data.size();
	}

	/**
	 * Gives null when there is no list; otherwise the position must be in range.
	 */
	public BaseDao getItem(int position) {
		if(data==null){
			return null;
		}

		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View itemView;

		if(convertView==null){
			holder = new ViewHolder();
			// Inflating against the parent without attaching keeps the item layout's layout
			// parameters, and the list attaches the row itself.
			itemView= inflater.inflate(R.layout.contact_search_list_item, parent,false);
			holder.contactNameView = (TextView) itemView.findViewById(R.id.contact_name);
			holder.contactRoleView = (TextView) itemView.findViewById(R.id.contact_role);

			itemView.setTag( holder );
		}
		else{
			holder = (ViewHolder) convertView.getTag();
			itemView = convertView;
		}


		if(data!=null && data.size() > 0 ){

			BaseDao baseDao = getItem(position);

			//Group with its member count
			if(baseDao instanceof EnGroup){
				EnGroup item = (EnGroup)baseDao;
				holder.contactNameView.setText(   item.getName() );
				// getQuantityString picks the plural form from the count and also formats that
				// count in, so 1 and 5 members can read differently.
				holder.contactRoleView.setText( resources.getQuantityString(R.plurals.people_number,item.getGroupCount(),item.getGroupCount()));
			}

			//Enterprise contact
			if(baseDao instanceof EnContact) {
				EnContact item = (EnContact)baseDao;
				holder.contactNameView.setText(   item.getName() );
				holder.contactRoleView.setText(item.getRole_label());
			}

			//Private contact
			if(baseDao instanceof Contact) {
				Contact item = (Contact) baseDao;
				holder.contactNameView.setText( item.getDisplayName());
				// Cleared, so a recycled row does not keep a previous role or member count.
				holder.contactRoleView.setText("");
			}

		}
		return itemView;
	}

	static class ViewHolder {
		TextView contactNameView;
		TextView contactRoleView;
	}

	/**
	 * Joins the non-blank first, middle and last names, adding a space before the middle and last
	 * ones. A blank first name leaves a leading space, e.g. " C".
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

	public List<BaseDao> getData() {
		return data;
	}

	public void setData(List<BaseDao> data) {
		this.data = data;
	}

}
