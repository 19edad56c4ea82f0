/*
 * Shows a list of mixed personal and enterprise contacts as rows with a name, a role and a
 * checkbox, so the user can tick message recipients. Each checkbox writes to one of two shared
 * selection stores. Personal contacts (contact type 0) go into the hosting activity's
 * selected-recipients map, keyed by contact id. Enterprise contacts go into the recipient
 * collection singleton as id–name pairs. On every bind, getView reads the checkbox state back from
 * the matching store, so the rows always mirror the stores rather than holding selection
 * themselves.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.AddressBookActivity_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.enterprise.BaseContact;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class ContactSearchSelectorListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Mixes Contact and EnContact rows; getContactType decides which cast getView applies.
     */
    private List<BaseContact> data; // contacts

    public Resources resources;

    /**
     * Held by this adapter only, taken from its own activity.
     */
    private LayoutInflater inflater = null;

    /**
     * The activity must be an AddressBookActivity_, because getView casts it to reach the
     * selected-recipients map.
     */
    public ContactSearchSelectorListAdapter(Activity activity,
                                            Resources resources, List<BaseContact> data) {
        this.activity = activity;
        this.resources = resources;
        this.data = data;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        final ViewHolder holder;

        // Only a freshly inflated row gets a new ViewHolder; a recycled row reuses the one stored
        // in its tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.contact_search_select_list_item, null);

            holder = new ViewHolder();
            holder.contactNameView = (TextView) vi.findViewById(R.id.contact_name);
            holder.contactRoleView = (TextView) vi.findViewById(R.id.contact_role);
            holder.checkBoxContact = (CheckBox) vi.findViewById(R.id.checkBox_contact);

            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // With no data, the row is returned without being bound.
        if (data == null || data.size() <= 0) {
            return vi;
        }

        // Type 0 is treated as a personal Contact and any other value as an EnContact; a
        // mismatched type makes the cast throw ClassCastException.
        if (data.get(position).getContactType() == 0) {
            final Contact pvtContact = (Contact) data.get(position);

            holder.contactNameView.setText(extractName(pvtContact));
            holder.contactRoleView.setText("");
            // The listener is replaced before setChecked runs. If the order were reversed, a
            // recycled row's old listener would fire and change the previous contact's selection.
            holder.checkBoxContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ((AddressBookActivity_) activity).getSelectedPvtRecipientsMap().put(pvtContact.getId(), pvtContact);
                    } else {
                        ((AddressBookActivity_) activity).getSelectedPvtRecipientsMap().remove(pvtContact.getId());
                    }
                }
            });
            // If this changes the box state, the new listener fires with the state already in the
            // map, so the map is only rewritten with the same entry.
            holder.checkBoxContact.setChecked(((AddressBookActivity_) activity).getSelectedPvtRecipientsMap().containsKey(pvtContact.getId()));
        } else {
            final EnContact entContact = (EnContact) data.get(position);

            holder.contactNameView.setText(entContact.getName());
            // The role text comes from the enterprise contact's group link label.
            holder.contactRoleView.setText(entContact.getEntGCLink().getLabel());
            holder.checkBoxContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changeRecipientList(entContact, isChecked);
                }
            });
            // A fresh pair is built for the lookup, so contains finds it only if
            // EnterpriseContactDuo compares by value.
            holder.checkBoxContact.setChecked(EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(new EnterpriseContactDuo(entContact.getContactId(), entContact.getName())));
        }

        return vi;
    }

    /**
     * Ticking also sets the singleton's namespace id from this contact, so it follows the last
     * ticked contact. Unticking removes the pair and leaves the namespace unchanged.
     */
    private void changeRecipientList(EnContact contact, boolean isChecked) {
        EnterpriseContactDuo enterpriseContactDuo = new EnterpriseContactDuo(contact.getContactId(), contact.getName());
        if (isChecked) {
            TalkSGUtil.i("add contact " + contact.getName());
            EnRecipientCollectionSingleton.getInstance().setEnNsId(contact.getEnNsId());
            EnRecipientCollectionSingleton.getInstance().addContactDuo(enterpriseContactDuo);
        } else {
            TalkSGUtil.i("remove contact " + contact.getName());
            EnRecipientCollectionSingleton.getInstance().removeContactDuo(enterpriseContactDuo);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a row.
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // holder for list view
    static class ViewHolder {
        TextView contactNameView;
        TextView contactRoleView;
        CheckBox checkBoxContact;
    }

    /**
     * Joins the name parts that are not null or blank after trimming, putting a space before the
     * middle and last names. For example, first "Ann", middle "  " and last "Lee" give "Ann Lee".
     */
    private String extractName(Contact contact) {
        String contactName = "";

        if (contact.getFirstName() != null
                && !contact.getFirstName().isEmpty()
                && !contact.getFirstName().trim().isEmpty())
            contactName += contact.getFirstName();

        if (contact.getMiddleName() != null
                && !contact.getMiddleName().isEmpty()
                && !contact.getMiddleName().trim().isEmpty())
            contactName += " " + contact.getMiddleName();

        if (contact.getLastName() != null
                && !contact.getLastName().isEmpty()
                && !contact.getLastName().trim().isEmpty())
            contactName += " " + contact.getLastName();

        return contactName;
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
