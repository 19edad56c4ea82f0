/*
 * Lists role names with a checkbox each and keeps each box's checked state in a Boolean list
 * indexed by row position, apart from the recycled views. setCheckBoxStatusList fills that list
 * with one value per key and has to run before rows are drawn, since getView reads the list by
 * position. A click on a box writes its new state back to the list, and each uncheck sends an
 * empty message with what 0 to the supplied Handler so the owner can react.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EnAddressBookRoleSelectionAdapter extends BaseAdapter {

    private Context context;
    private Map<String, Integer> data;
    private List<Boolean> checkBoxStatusList=new ArrayList<Boolean>();
    private List<String> dataKeys;
    private LayoutInflater inflater;
    /**
     * When this is 1, each row shows its count from data in brackets after the name.
     */
    private int groupCount=0;
    private Handler handler;

    public EnAddressBookRoleSelectionAdapter(Context context, Map<String, Integer> data, int groupCount, List<String> dataKeys, Handler handler) {
	this.context = context;
	this.data = data;
	this.groupCount=groupCount;
	this.dataKeys=dataKeys;
	this.handler=handler;
	this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
	// Row count comes from data while rows are read from dataKeys, so both must hold the same
	// number of entries.
	return data.size();
    }

    @Override
    public Object getItem(int position) {
	return dataKeys.get(position);
    }

    @Override
    public long getItemId(int position) {
	return 0;
    }

    @Override
    public View getView(final int currentPosition, View convertView, ViewGroup parent) {
	ViewHolder holder;
	if(convertView == null){
	    convertView = inflater.inflate(R.layout.en_addr_book_role_item, parent, false);
	    holder = new ViewHolder();
	    holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_role_item);
	    holder.tv = (TextView) convertView.findViewById(R.id.tv_en_addr_book_role_item);
	    holder.cb = (CheckBox) convertView.findViewById(R.id.cb_en_addr_book_role_item);
	    convertView.setTag(holder);
	}else{
	    holder = (ViewHolder) convertView.getTag();
	}
	String key=dataKeys.get(currentPosition);
	// Upper-cases only the first letter, for display; a key of zero length would make substring(0,
	// 1) throw.
	key = key.substring(0, 1).toUpperCase() + key.substring(1);
	if (groupCount==1){
	    holder.tv.setText(key+" ("+String.valueOf(data.get(dataKeys.get(currentPosition)))+")");
	}else{
	    holder.tv.setText(key);
	}
	// The state comes from the list, not the view, because a recycled view still carries the check
	// of the row it showed before.
	final boolean isRoleChecked = checkBoxStatusList.get(currentPosition);
	TalkSGUtil.d("EnAddressBookRoleSelectionAdapter currentPosition="+currentPosition+", isRoleChecked="+isRoleChecked);
	holder.cb.setChecked(isRoleChecked);
	final ViewHolder holder2=holder;
	// The listener is replaced on every bind so a recycled box reports the position it now shows.
	holder.cb.setOnClickListener(new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
		checkClick(holder2, currentPosition);
	    }
	});
	return convertView;
    }

    static class ViewHolder{
	CheckBox cb;
	RelativeLayout rl;
	TextView tv;
    }

    /**
     * Same bookkeeping as checkClick, but with the state passed in instead of read from a
     * checkbox.
     */
    public void checkChange(int currentPosition, boolean isChecked) {
	TalkSGUtil.d("EnAddressBookRoleSelectionAdapter currentPosition=" + currentPosition + ", isChecked=" + isChecked);
	checkBoxStatusList.set(currentPosition, isChecked);
	if (!isChecked){
	    handler.sendEmptyMessage(0);
	}
	TalkSGUtil.d("EnAddressBookRoleSelectionAdapter checkBoxStatusList=" + checkBoxStatusList);
    }

    public void checkClick(ViewHolder holder, final int currentPosition) {
	// By the time onClick runs the checkbox has already toggled, so this is its new state.
	boolean isChecked=holder.cb.isChecked();
	TalkSGUtil.d("EnAddressBookRoleSelectionAdapter currentPosition=" + currentPosition + ", isChecked=" + isChecked);
	checkBoxStatusList.set(currentPosition, isChecked);
	if (!isChecked){
	    handler.sendEmptyMessage(0);
	}
	TalkSGUtil.d("EnAddressBookRoleSelectionAdapter checkBoxStatusList=" + checkBoxStatusList);
    }
    
    public void setCheckBoxStatusList(boolean isChecked) {
	// Resets every row to the same state, with one entry per key in dataKeys.
	this.checkBoxStatusList.clear();
	for (int i=0; i<dataKeys.size(); i++){
	    this.checkBoxStatusList.add(isChecked);
	}
	
    }

    public List<Boolean> getCheckBoxStatusList() {
	return this.checkBoxStatusList;
    }

    @Override
    public boolean hasStableIds() {
	return true;
    }
    
}
