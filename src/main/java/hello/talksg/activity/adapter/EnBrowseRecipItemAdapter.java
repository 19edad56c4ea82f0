/*
 * Shows enterprise recipients in a plain list, one row per recipient with the name and one role.
 * Rows are recycled through a ViewHolder, and setData swaps the backing list that getCount and
 * getView read.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

import java.util.List;

public class EnBrowseRecipItemAdapter extends BaseAdapter {

    private Context context;
    private List<EnterpriseRecipient> data;
    private LayoutInflater inflater;

    public EnBrowseRecipItemAdapter(Context context, List<EnterpriseRecipient> data) {
        this.data = data;
        this.context = context;
        this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public List<EnterpriseRecipient> getData() {
        return data;
    }

    public void setData(List<EnterpriseRecipient> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a row and caches its two text views only when there is no convertView; a
        // recycled row brings its holder in its tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.en_event_browse_recip_item, parent, false);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_event_browse_recip_item_name);
            holder.tvRole = (TextView) convertView.findViewById(R.id.tv_en_event_browse_recip_item_role);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        EnterpriseRecipient enRecip = data.get(position);
        holder.tvName.setText(enRecip.getName());
        // Only the first role the collection's iterator yields is shown. The text is cleared when
        // there are none, so a recycled row does not keep an earlier recipient's role.
        if(enRecip.getRoles().size()>0){
            String placeholder = enRecip.getRoles().iterator().next();
            holder.tvRole.setText(placeholder);
        }else{
            holder.tvRole.setText("");
        }
        
        return convertView;
    }
    
    static class ViewHolder{
        TextView tvName;
        TextView tvRole;
    }

}
