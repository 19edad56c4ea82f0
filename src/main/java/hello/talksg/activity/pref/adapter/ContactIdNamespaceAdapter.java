/*
 * Binds a list of namespace entries to rows that each show the entry's name and a status icon. The
 * list must be handed in through setNamespaces before the adapter is used, because getCount,
 * getItem and getView read it directly. getView reuses recycled rows through a ViewHolder kept in
 * the row's tag.
 */
package hello.talksg.activity.pref.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnNameSpace;

import java.util.List;

public class ContactIdNamespaceAdapter extends BaseAdapter {

    protected LayoutInflater inflater;
    private List<EnNameSpace> namespaces;

    /**
     * Only the inflater is set here; the namespace list stays null until setNamespaces is called.
     */
    public ContactIdNamespaceAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return namespaces.size();
    }

    @Override
    public Object getItem(int position) {
        return namespaces.get(position);
    }

    public List<EnNameSpace> getNamespaces() {
        return namespaces;
    }

    public void setNamespaces(List<EnNameSpace> namespaces) {
        this.namespaces = namespaces;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position, so rows carry no distinct ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its two child views are looked up once; a recycled row gets
        // them back from its tag and skips findViewById.
        if (convertView == null) {
            // Create view and its view holder
            convertView = inflater.inflate(R.layout.contact_id_namespace, parent, false);
            holder = new ViewHolder();
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_contact_id_ns_status);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_contact_id_ns_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EnNameSpace namespace = namespaces.get(position);
        if (namespace != null) {
            // The tick shows unless the entry needs auth and is unverified: isAuth true with
            // isVerified false gives the fail icon, while isAuth false gives a tick whatever
            // isVerified holds.
            if (!namespace.isAuth() || namespace.isVerified()) {
                holder.ivStatus.setImageResource(R.drawable.ip3_tick);
            } else {
                holder.ivStatus.setImageResource(R.drawable.ip3_sentfail);
            }
            // A null entry leaves the row's image and text unchanged.
            holder.tvName.setText(namespace.getName());
        }

        return convertView;
    }

    class ViewHolder {

        ImageView ivStatus;
        TextView tvName;
    }
}
