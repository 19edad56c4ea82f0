/*
 * Supplies the rows of a text menu list. The row count is fixed at construction. Each row view is
 * inflated once and reused through a ViewHolder tag. Its label is chosen from the position, the
 * draft flag and the shared tab and thread-type values in TalkSGCommonConstants, with most labels
 * adding the stored type string to a fixed verb.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import hello.talksg.R;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.util.TalkSGCommonConstants;

public class TextMenuListItemAdapter extends BaseAdapter{
    private Context context;
    private String type;
    private boolean isDraft;
    private LayoutInflater inflater;
    /**
     * Number of rows the list shows; getCount returns it unchanged.
     */
    private int count = 0;
    static class ViewHolder{
        MyFontTextView tvTextMenu;
    }


    public TextMenuListItemAdapter(Context context,String type,boolean isDraft,int count){
        this.context = context;
        this.type = type;
        this.isDraft = isDraft;
        this.count = count;
        inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; each label is derived only from its position in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = null;
        // A recycled view already holds its ViewHolder in its tag, so findViewById runs only on
        // first inflation.
        if(convertView == null){
            view = inflater.inflate(R.layout.text_menu_item, parent, false);
            holder = new ViewHolder();
            holder.tvTextMenu = (MyFontTextView) view.findViewById(R.id.tv_text_menu_item);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        holder.tvTextMenu.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        // Tab 0 uses the chat labels; any other tab uses the draft or plain labels.
        if(TalkSGCommonConstants.currenTab != 0){
            if(isDraft){
                selectDraftMenuText(position,holder.tvTextMenu);
            }else{
                setMenuText(position,holder.tvTextMenu);
            }
        }else{
            setChatMenuText(position,holder.tvTextMenu);
        }
        return view;
    }



    /**
     * Position is ignored, so every row reads the same delete text.
     */
    private void selectDraftMenuText(int position, MyFontTextView tvTextMenu) {
        tvTextMenu.setText("Delete draft "+type);
    }

    private void setMenuText(int position, MyFontTextView tvTextMenu) {
        switch(position){
            case 0:
                tvTextMenu.setText("View "+type+" details");
                break;
            // With count 2 and type "group", row 0 reads "View group details" and row 1 reads
            // "Delete group".
            default:
                tvTextMenu.setText("Delete "+type);
                break;
        }
    }

    private void setChatMenuText(int position, MyFontTextView tvTextMenu) {
        switch(position){
            case 0:
                tvTextMenu.setText("View "+type+" details");
                break;
            case 1:
                // When threadType is 1, row 1 reads "Clear " without the type; any other value
                // gives the delete text.
                if(TalkSGCommonConstants.threadType==1){
                    tvTextMenu.setText("Clear ");
                } else {
                    tvTextMenu.setText("Delete "+type);
                }
                break;

            default:
                tvTextMenu.setText("Delete "+type);
                break;
        }
    }
}
