/*
 * Backs a list of checkbox rows: the contact itself first, then each linked contact in the map's
 * key order. The constructor builds three structures that share one index: keys holds each row's
 * key, values holds its checked flag, and enContactDuoList holds its id and name pair. getView
 * fills each row's name, label and checkbox from these structures. Checkbox clicks write back into
 * values, so callers read the user's selection through getValues. The setters only replace the
 * field they name and do not rebuild the other index-aligned structures.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnterpriseContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EnContactDetailSendToItemAdapter extends BaseAdapter {


    /**
     * Linked contacts keyed by the same strings stored in keys; the self entry is not looked up
     * here when rows are bound.
     */
    private Map<String, EnterpriseLinkedContact> data;
    /**
     * Row position to key; index 0 always holds enContactId and the rest follow data.keySet()
     * order.
     */
    private ArrayList<String> keys;
    private boolean isPickerMode;
    private String enContactId;
    private String enContactName;
    private String[] checkedList;
    /**
     * Checked flag per row, same length and order as keys, and updated in place by checkbox
     * clicks.
     */
    private boolean[] values;
    private boolean checkEnabled;
    /**
     * Id and name pair per row in keys order, built once in the constructor.
     */
    private ArrayList<EnterpriseContactDuo> enContactDuoList;

    private LayoutInflater inflater;

    public EnContactDetailSendToItemAdapter(Map<String, EnterpriseLinkedContact> data,
                                            String enContactName, String enContactId,
                                            boolean isPickerMode, String[] checkedList,
                                            boolean checkEnabled, Context context) {
        this.data = data;
        this.isPickerMode = isPickerMode;
        this.enContactId = enContactId;
        this.enContactName = enContactName;
        this.checkedList = checkedList;
        this.checkEnabled = checkEnabled;
        // One extra slot for the self entry placed ahead of the linked contacts.
        keys = new ArrayList<>(data.size() + 1);
        keys.add(enContactId);
        // Linked contact order is whatever the map's key set iterates, so for a HashMap it need
        // not match insertion order.
        keys.addAll(data.keySet());
        values = new boolean[keys.size()];

        if (checkedList != null) {
            for (String checkedContact : checkedList) {
                // Each pre-checked id is found by its position in keys; for example, checkedList
                // holding only enContactId sets values[0].
                values[keys.indexOf(checkedContact)] = true;
            }
        }

        enContactDuoList = new ArrayList<>(keys.size());
        for (String key : keys) {
            EnterpriseContactDuo enContactDuo = new EnterpriseContactDuo();
            // The self row takes its id and name from the constructor arguments; every other row
            // copies them from its linked contact.
            if (key.equals(enContactId)) {
                enContactDuo.setContactId(enContactId);
                enContactDuo.setName(enContactName);
            } else {
                enContactDuo.setContactId(data.get(key).getContactId());
                enContactDuo.setName(data.get(key).getName());
            }
            enContactDuoList.add(enContactDuo);
        }

        inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

    }

    public Map<String, EnterpriseLinkedContact> getData() {
        return data;
    }

    public void setData(HashMap<String, EnterpriseLinkedContact> data) {
        this.data = data;
    }

    public ArrayList<String> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<String> keys) {
        this.keys = keys;
    }

    public String getEnContactName() {
        return enContactName;
    }

    public void setEnContactName(String enContactName) {
        this.enContactName = enContactName;
    }

    public String getEnContactId() {
        return enContactId;
    }

    public void setEnContactId(String enContactId) {
        this.enContactId = enContactId;
    }

    public String[] getCheckedList() {
        return checkedList;
    }

    public void setCheckedList(String[] checkedList) {
        this.checkedList = checkedList;
    }

    public boolean isPickerMode() {
        return isPickerMode;
    }

    public void setPickerMode(boolean pickerMode) {
        isPickerMode = pickerMode;
    }

    public boolean[] getValues() {
        return values;
    }

    public void setValues(boolean[] values) {
        this.values = values;
    }

    public ArrayList<EnterpriseContactDuo> getEnContactDuoList() {
        return enContactDuoList;
    }

    public void setEnContactDuoList(ArrayList<EnterpriseContactDuo> enContactDuoList) {
        this.enContactDuoList = enContactDuoList;
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row keeps its holder in the view tag, so the child views are looked up only
        // once per inflated view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.en_contact_detail_sendto_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_contact_detail_sendto_name);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_en_contact_detail_sendto_label);
            holder.cbValue = (CheckBox) convertView.findViewById(R.id.cb_en_contact_detail_sendto_send);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String key = keys.get(position);
        // The self row shows the constructor name with the fixed label "Self"; other rows show the
        // linked contact's name and label.
        if (key == enContactId) {
            holder.tvName.setText(enContactName);
            holder.tvLabel.setText("Self");
        } else {
            holder.tvName.setText(data.get(key).getName());
            holder.tvLabel.setText(data.get(key).getLabel());
        }

        // The state is restored on every bind because a recycled checkbox still shows the state of
        // the row it last displayed.
        holder.cbValue.setChecked(values[position]);

        if (checkEnabled) {
            final ViewHolder finalHolder = holder;
            // The listener is replaced on each bind and captures this position, so a click updates
            // the row currently shown.
            holder.cbValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // By the time onClick runs, the CheckBox has already toggled, so isChecked
                    // gives the new state that gets stored.
                    changeCheckBoxValue(finalHolder.cbValue, position, finalHolder.cbValue.isChecked());
                }
            });
        } else {
            holder.cbValue.setEnabled(false);
        }

        return convertView;
    }

    private void changeCheckBoxValue(CheckBox cb, int position, boolean value) {
        cb.setChecked(value);
        values[position] = value;
    }

    /**
     * Caches the row's child views; it is stored as the row view's tag.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvLabel;
        CheckBox cbValue;
    }

}
