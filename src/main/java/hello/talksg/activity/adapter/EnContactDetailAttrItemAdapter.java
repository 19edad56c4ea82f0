/*
 * Shows a map of contact attributes as two-line rows, the capitalised key above and its value
 * below. The constructor copies the keys and sorts them once, and every position lookup goes
 * through that sorted list, so afterwards the map is only read by key.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row per attribute of an organisation contact (mobile, email, ...): the attribute name as
 * the label and its value below, in the alphabetical order of the names. Positions follow
 * getSortedKeys.
 */
public class EnContactDetailAttrItemAdapter extends BaseAdapter {

    private final Map<String, String> data;
    /**
     * This list is fixed when the adapter is built. A key added to data later gets no row, and a
     * key removed later keeps its row with a null value.
     */
    private final List<String> sortedKeys;
    private final LayoutInflater inflater;

    public EnContactDetailAttrItemAdapter(Map<String, String> data, Context context) {
        this.data = data;
        sortedKeys = new ArrayList<String>(data.keySet());
        // Natural String order is case-sensitive, so "Zip" sorts before "email".
        Collections.sort(sortedKeys);
        inflater = LayoutInflater.from(context);
    }

    public Map<String, String> getData() {
        return data;
    }

    public List<String> getSortedKeys() {
        return sortedKeys;
    }

    @Override
    public int getCount() {
        return sortedKeys.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the value for the row, not the key.
        return data.get(sortedKeys.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        String key = sortedKeys.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(label(key));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(data.get(key));
        return convertView;
    }

    /**
     * "mobile" is shown as "Mobile".
     */
    private static String label(String key) {
        // An empty key is returned as it is, because substring(0, 1) would throw on it.
        // Locale.ENGLISH gives the same capital letter under any device locale.
        return key.isEmpty() ? key : key.substring(0, 1).toUpperCase(Locale.ENGLISH) + key.substring(1);
    }
}
