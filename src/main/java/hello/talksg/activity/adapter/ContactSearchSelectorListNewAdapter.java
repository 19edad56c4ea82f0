/*
 * Fills a search result list with enterprise groups, enterprise contacts and personal contacts,
 * telling the three apart by their runtime type. Enterprise contacts and personal contacts can be
 * ticked as recipients. A ticked enterprise contact is stored in the recipient collection
 * singleton as an id–name pair, and a ticked personal contact in the hosting activity's
 * selected-recipients map, keyed by id. Group rows show a member count, and their checkbox is
 * detached from both stores. On each bind, the row's checkbox is rebuilt from the store that
 * matches its item.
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
import hello.talksg.activity.AddressBookNewActivity_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.BaseDao;
import hello.talksg.entity.dao.enterprise.EnContact;
import hello.talksg.entity.dao.enterprise.EnGroup;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

public class ContactSearchSelectorListNewAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Items may be EnGroup, EnContact or Contact, each bound by its own instanceof branch in
     * getView.
     */
    private List<BaseDao> data; // contacts

    public Resources resources;

    /**
     * Held by this adapter only, taken from its own activity.
     */
    private LayoutInflater inflater = null;

    /**
     * The activity must be an AddressBookNewActivity_, because personal-contact rows cast it to
     * reach the selected-recipients map.
     */
    public ContactSearchSelectorListNewAdapter(Activity activity,
                                               Resources resources, List<BaseDao> data) {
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

        // With no data, the inflated or recycled row is returned unbound.
        if (data == null || data.size() <= 0) {
            return vi;
        }

        // getItem has already returned null for a null list, but the check above means data is
        // non-empty at this point.
        BaseDao baseDao = getItem(position);
        if (baseDao instanceof EnGroup) {
            EnGroup enGroup = (EnGroup) baseDao;
            // The listener is removed before unchecking. Otherwise a recycled row's listener would
            // deselect the contact that row showed before. Ticking a group row afterwards changes
            // no store.
            holder.checkBoxContact.setOnCheckedChangeListener(null);
            holder.checkBoxContact.setChecked(false);
            holder.contactNameView.setText(enGroup.getName());
            // The member count is passed twice: first to choose the plural form and then as the
            // format argument. For example, a count of 1 picks the singular form and 5 the plural
            // form.
            holder.contactRoleView.setText(resources.getQuantityString(R.plurals.people_number,
                    enGroup.getGroupCount(), enGroup.getGroupCount()));
        }
        if (baseDao instanceof EnContact) {
            final EnContact enContact = (EnContact) baseDao;

            holder.contactNameView.setText(enContact.getName());
            holder.contactRoleView.setText(enContact.getRole_label());

            // The new listener is attached before setChecked so that a state change made during
            // binding updates this contact, not the row's previous one.
            holder.checkBoxContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    changeRecipientList(enContact, isChecked);
                }
            });
            // The lookup builds a new pair, so it matches only if EnterpriseContactDuo compares by
            // value.
            holder.checkBoxContact.setChecked(EnRecipientCollectionSingleton.getInstance().getContactDuos().contains(new EnterpriseContactDuo(enContact.getContactId(), enContact.getName())));
        }

        if (baseDao instanceof Contact) {
            final Contact prContact = (Contact) baseDao;
            holder.contactNameView.setText(prContact.getDisplayName());
            holder.contactRoleView.setText("");

            // Personal selections are keyed by contact id, so two rows with the same id share one
            // tick.
            holder.checkBoxContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ((AddressBookNewActivity_) activity).getSelectedPvtRecipientsMap().put(prContact.getId(), prContact);
                    } else {
                        ((AddressBookNewActivity_) activity).getSelectedPvtRecipientsMap().remove(prContact.getId());
                    }
                }
            });
            // Restores the tick from the map after the listener is in place. A resulting state
            // change only re-puts or re-removes the same key.
            holder.checkBoxContact.setChecked(((AddressBookNewActivity_) activity).getSelectedPvtRecipientsMap().containsKey(prContact.getId()));
        }

        return vi;
    }

    /**
     * Ticking also records this contact's namespace id in the singleton before adding the pair.
     * Unticking only removes the pair.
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
        if (data != null) {
            return data.size();
        }
        return 0;
    }

    /**
     * Returns the item itself. An out-of-range position throws from List.get.
     */
    @Override
    public BaseDao getItem(int position) {
        if (data == null) {
            return null;
        } else {
            return data.get(position);
        }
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
     * Concatenates the non-blank name parts, with a space before the middle and last names. For
     * example, "Ann", null, "Lee" gives "Ann Lee".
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

    public List<BaseDao> getData() {
        return data;
    }

    public void setData(List<BaseDao> data) {
        this.data = data;
    }

}
