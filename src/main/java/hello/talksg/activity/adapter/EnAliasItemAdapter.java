/*
 * Shows enterprise aliases as the groups of an expandable list that has no children; each group
 * row carries the alias name and a summary of how many groups and contacts it holds. pickerMode
 * chooses the row's behaviour. In browse mode, clicks post the alias id to enClickHandler and a
 * long click posts the alias to enLongClickHandler. In picker mode, a checkbox posts the alias and
 * its checked state to enCheckHandler. The inflater is an AndroidAnnotations @SystemService field
 * filled by the generated EnAliasItemAdapter_, and each handler must be set before its events
 * fire.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnterpriseAliasDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseFavouriteRecipientDuo;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class EnAliasItemAdapter extends BaseExpandableListAdapter {
	
	private List<EnterpriseAliasDuo> data=new ArrayList<EnterpriseAliasDuo>();
	private boolean pickerMode;
	@SystemService
    protected LayoutInflater inflater;
    private Handler enCheckHandler;
    private Handler enClickHandler;
    private Handler enLongClickHandler;
    
    /**
     * The context is not kept here; EnAliasItemAdapter_ holds it and uses it to obtain the
     * inflater.
     */
    public EnAliasItemAdapter(Context context){
	
    }
    
    @Override
    public int getGroupCount() {
    	return data.size();
    }
    
    @Override
    public Object getGroup(int groupPosition) {
    	return data.get(groupPosition);
    }
    
    @Override
    public long getGroupId(int groupPosition) {
    	// Alias ids are strings and are parsed as a long here, so a non-numeric id throws
    	// NumberFormatException.
    	return Long.valueOf(data.get(groupPosition).getId());
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @Override
    public View getGroupView(final int position, boolean isExpanded, View convertView,
            ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and gets its views cached in a ViewHolder; a recycled row
        // brings its holder in its tag.
        if(convertView == null){            
			convertView = inflater.inflate(R.layout.en_address_book_subgroup_item, parent, false);
	        holder = new ViewHolder();
	        holder.cbAliasRecip = (CheckBox) convertView.findViewById(R.id.cb_en_addr_book_subgroup);
	        holder.rlAliasRecip = (RelativeLayout) convertView.findViewById(R.id.rl_en_addr_book_subgroup);
	        holder.tvName = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup);
	        holder.tvRoleStr = (TextView) convertView.findViewById(R.id.tv_en_addr_book_subgroup_count);
	        holder.ivNext = (ImageView) convertView.findViewById(R.id.iv_en_addr_book_subgroup_icon);
			convertView.setTag(holder);
		}
		else{
				holder=(ViewHolder)convertView.getTag();
		}
        final EnterpriseAliasDuo enAliasDuo = (EnterpriseAliasDuo) getGroup(position);
        final String roleStr=getCountStringOfMyGroup(enAliasDuo.getEnMembers());
        holder.tvRoleStr.setText(roleStr);
        holder.tvName.setText(enAliasDuo.getName());
        // Browse mode hides the checkbox, and both the row and the arrow icon post the alias id.
        if(!pickerMode){
        	holder.cbAliasRecip.setVisibility(View.GONE);
        	holder.ivNext.setVisibility(View.VISIBLE);
        	holder.rlAliasRecip.setOnClickListener(getAliasOnClickListener(enAliasDuo));
        	holder.ivNext.setOnClickListener(getAliasOnClickListener(enAliasDuo));
        	// a long click hands the alias to the long-click handler
        	holder.rlAliasRecip.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Message msg = new Message();
				Bundle b = new Bundle();
				msg.setData(b);
				b.putParcelable("en_cur_alias", enAliasDuo);
				enLongClickHandler.sendMessage(msg);
				// Returning true consumes the long press, so the row's click listener
				// does not also fire on release.
				return true;
			}
		});
        }
        else {
        	holder.cbAliasRecip.setVisibility(View.VISIBLE);
        	holder.ivNext.setVisibility(View.VISIBLE);
        	// "empty" is the summary for an alias with no counted members; its checkbox is
        	// disabled so it cannot be picked.
        	if (!roleStr.equals("empty")){
	        	holder.cbAliasRecip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button,
				        boolean isChecked) {
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.setData(b);
					b.putParcelable("selected_en_alias", enAliasDuo);
					if(isChecked){
					    b.putBoolean("is_en_selected", true);
					}
					else{
					    b.putBoolean("is_en_selected", false);
					}
					enCheckHandler.sendMessage(msg);
				}
			    });
	        	holder.cbAliasRecip.setEnabled(true);
	            // The checked state is restored from EnRecipientCollectionSingleton, by contains
	            // on its alias list.
	            holder.cbAliasRecip.setChecked(EnRecipientCollectionSingleton.getInstance().getEnAliasDuos().contains(enAliasDuo));
        	}	            
            else{
            	// The listener is cleared first, so unchecking a recycled box cannot post a
            	// message for the alias this row showed before.
            	holder.cbAliasRecip.setOnCheckedChangeListener(null);
            	holder.cbAliasRecip.setChecked(false);
            	holder.cbAliasRecip.setEnabled(false);
            }
        	    
        }    
        return convertView;
    }
    
    /**
     * Example: members whose getCorg values are 1, 1 and 0 give counts {1, 2} and the text "2
     * group, 1 contact", with each noun followed by TalkSGUtil.getPluralString of its count.
     * Groups come first, and an alias with neither type yields "empty".
     */
    private String getCountStringOfMyGroup(List<EnterpriseFavouriteRecipientDuo> enRecipients){
    	int[] countsOfMyGroup = getCountOfMyGroup(enRecipients);
    	StringBuilder countString=new StringBuilder("");
    	if(countsOfMyGroup[1]>0 && countsOfMyGroup[0]>0){
    	    countString.append(countsOfMyGroup[1]);
    	    countString.append(" group" + TalkSGUtil.getPluralString(countsOfMyGroup[1]));
    	    countString.append(", ");
    	    countString.append(countsOfMyGroup[0]);
    	    countString.append(" contact" + TalkSGUtil.getPluralString(countsOfMyGroup[0]));
    	}
    	else if (countsOfMyGroup[1]>0){
    	    countString.append(countsOfMyGroup[1]);
    	    countString.append(" group" + TalkSGUtil.getPluralString(countsOfMyGroup[1]));
    	}
    	else if (countsOfMyGroup[0]>0){
    	    countString.append(countsOfMyGroup[0]);
    	    countString.append(" contact" + TalkSGUtil.getPluralString(countsOfMyGroup[0]));
    	}
    	else{
    	    countString.append("empty");
    	}
    	return countString.toString();
    }
    
    // counts[0]: members of type 0 (contacts), counts[1]: members of type 1 (groups)
    private int[] getCountOfMyGroup(List<EnterpriseFavouriteRecipientDuo> enRecipients){
    	int counts[] = new int[2];
    	for(EnterpriseFavouriteRecipientDuo childrenInner: enRecipients){
    		int recipientType = childrenInner.getEnRecipient().getCorg();
    		// Any type other than 0 or 1 is not counted.
    		switch(recipientType){
    			case 0:
    				counts[0]=counts[0]+1;
    		        break;
    	    		case 1:
    	    			counts[1]=counts[1]+1;
				break;
    		}
    	}
    	return counts;
    }
    
    class ViewHolder{
		TextView tvName;
		CheckBox cbAliasRecip;
		RelativeLayout rlAliasRecip;
		ImageView ivNext;
		TextView tvRoleStr;
	}
    
    /**
     * A new listener is built for each bind, so it posts the id of the alias the row currently
     * shows; the message carries only the id, not the alias object.
     */
    private View.OnClickListener getAliasOnClickListener(final EnterpriseAliasDuo enAliasDuo){
    	return new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("en_cur_alias_id", enAliasDuo.getId());
				msg.setData(b);
				enClickHandler.sendMessage(msg);
			}
    	};
    }
    
    public List<EnterpriseAliasDuo> getData() {
		return data;
	}

	/**
	 * Keeps the list reference itself; the adapter reads it on every call.
	 */
	public void setData(List<EnterpriseAliasDuo> data) {
		this.data = data;
	}

	@Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
    	return false;
    }

	/**
	 * getChildrenCount is 0 for every group, so the list asks for no child rows and these child
	 * methods return null or 0.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 0;
	}

	public boolean isPickerMode() {
		return pickerMode;
	}

	/**
	 * pickerMode is read on each getGroupView, so rows drawn before a switch keep their old
	 * behaviour until they are redrawn.
	 */
	public void setPickerMode(boolean pickerMode) {
		this.pickerMode = pickerMode;
	}

	public Handler getEnCheckHandler() {
		return enCheckHandler;
	}

	public void setEnCheckHandler(Handler enCheckHandler) {
		this.enCheckHandler = enCheckHandler;
	}

	public Handler getEnClickHandler() {
		return enClickHandler;
	}

	public void setEnClickHandler(Handler enClickHandler) {
		this.enClickHandler = enClickHandler;
	}

	public Handler getEnLongClickHandler() {
		return enLongClickHandler;
	}

	public void setEnLongClickHandler(Handler enLongClickHandler) {
		this.enLongClickHandler = enLongClickHandler;
	}
	
}
