/*
 * Shows contacts, each wrapped in a SectionListItem, and narrows them by a name search. Two lists
 * are kept: data is the full source and filteredData is what the list actually shows. Every count,
 * item and view method reads filteredData only. getFilter hands out one reused filter: its
 * performFiltering builds the matches from data, and its publishResults copies them into a fresh
 * filteredData and refreshes the list. As a result, a later setData changes nothing on screen
 * until a filter runs again.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.Contact;

import java.util.ArrayList;
import java.util.List;

import pl.polidea.sectionedlist.SectionListItem;

/**
 * 
 * Adapter for displaying the contacts (for selection) in a sectioned list view.
 * 
 */
public class AddressBookListItemAdapter extends BaseAdapter  implements Filterable {
    /**
     * Rows currently on screen; positions passed to the adapter index into this list.
     */
    private List<SectionListItem<Contact>> filteredData;
    /**
     * Unfiltered source that every search starts from.
     */
    private List<SectionListItem<Contact>> data;
    private LayoutInflater inflater;
    private Context context;
    private AddressBookItemFilter filter;

    public AddressBookListItemAdapter(Context context, List<SectionListItem<Contact>> data) {
        this.data = data;
        this.context = context;
        // A separate copy, so the first display shows every item and later filtering never changes
        // data; null data gives an empty list.
        this.filteredData = new ArrayList<SectionListItem<Contact>>();
        if (data != null) {
            this.filteredData.addAll(data);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<SectionListItem<Contact>> getData() {
        return data;
    }

    public void setData(List<SectionListItem<Contact>> data) {
        this.data = data;
    }

    public List<SectionListItem<Contact>> getFilteredData() {
        return filteredData;
    }

    public void setFilteredData(List<SectionListItem<Contact>> filteredData) {
        this.filteredData = filteredData;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards.
        if (filter == null) {
            filter = new AddressBookItemFilter();
        }
        return filter;
    }

    @Override
    public int getCount() {
        if (filteredData == null) {
            return 0;
        }
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        if (filteredData == null) {
            return null;
        }
        // No bounds check, so the position must be below getCount.
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the contact's own id, or -1 when the position is outside filteredData.
        return (filteredData != null && filteredData.size() > position) ? filteredData
                .get(position).getItem().getId() : -1;

    }

    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated only when there is no recycled view; otherwise its holder comes
        // back from the tag, which avoids repeated findViewById calls.
        if (listItemView == null) {
            listItemView = inflater.inflate(R.layout.address_book_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) listItemView.findViewById(R.id.tv_addr_book_item_contact_name);
            holder.tvPhone = (TextView) listItemView.findViewById(R.id.tv_addr_book_item_contact_phone);
            holder.ivRegistered = (ImageView) listItemView
                    .findViewById(R.id.iv_addr_book_item_registered);
            holder.ivPicked = (ImageView) listItemView.findViewById(R.id.iv_addr_book_item_selected);
            listItemView.setTag(holder);
        } else {
            holder = (ViewHolder) listItemView.getTag();
        }

        SectionListItem<Contact> item = filteredData.get(position);
        // A null entry leaves a recycled row showing whatever it held before.
        if (item != null) {
            Contact contact = item.getItem();
            holder.tvName.setText(contact.getDisplayName());
            holder.tvPhone.setText(contact.getPhone());
            if(contact.isRegistered()){
            	holder.ivRegistered.setVisibility(View.VISIBLE);
            }else{
            	// INVISIBLE keeps the icon's space in the layout, so rows line up whether or not
            	// the contact is registered.
            	holder.ivRegistered.setVisibility(View.INVISIBLE);
            }
            if(contact.isSelected()){
            	holder.ivPicked.setVisibility(View.VISIBLE);
            }else{
            	holder.ivPicked.setVisibility(View.INVISIBLE);
            }
        }
        return listItemView;
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        ImageView ivRegistered;
		ImageView ivPicked;
    }

    private class AddressBookItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // Lowercasing both the query and the names makes the match case-insensitive, e.g.
                // query "ANN" becomes "ann" and matches "Joanne" once that is lowercased to
                // "joanne".
                constraint = constraint.toString().toLowerCase();
            }
            FilterResults result = new FilterResults();
            if (constraint == null || constraint.length() <= 0) {
                // An empty query returns the data list itself rather than a copy; publishResults
                // then copies it.
                synchronized (this) {
                    result.values = data;
                    result.count = (data == null ? 0 : data.size());
                }
            } else {
                final List<SectionListItem<Contact>> matches = new ArrayList<SectionListItem<Contact>>();
                //match contact DisplayName
                for (SectionListItem<Contact> item1 : (data == null
                        ? new ArrayList<SectionListItem<Contact>>() : data)) {
                    Contact contact = item1.getItem();
                    // A contact with no display name never matches a non-empty query.
                    if (contact.getDisplayName() != null
                            && contact.getDisplayName().toLowerCase().contains(constraint)) {
                        matches.add(item1);
                        continue;
                    }
                }
                result.count = matches.size();
                result.values = matches;
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are copied into a new list, so filteredData never shares a list object
            // with data.
            final List<SectionListItem<Contact>> newItems = new ArrayList<SectionListItem<Contact>>();
            if (results.values != null) {
                newItems.addAll((List<SectionListItem<Contact>>) results.values);
            }
            setFilteredData(newItems);
            // Without this refresh, the list would keep drawing the old rows.
            notifyDataSetChanged();
        }
    }

}
