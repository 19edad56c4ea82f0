/*
 * Renders each string of an inherited picker list as one tappable text row and hands the chosen
 * entry to whichever known activity owns the picker. For the reply-mode picker type, each entry is
 * split on colons, the second part is displayed, and the activity receives the split array. Other
 * picker types show the entry unchanged. The isDefault flag, set through setDefaultReplyModePref,
 * is read when the row is tapped and only reaches the compose-message activity.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.EnAddContactActivity;
import hello.talksg.activity.EnComposeNewMessageActivity;
import hello.talksg.activity.EnConversationInfoActivity;
import hello.talksg.activity.EnNewMessageAdvanceSettingActivity;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class EnSelectOptionItemAdapter extends AbstractPickerAdapter<String> {

    @RootContext
    protected Context context;
    private boolean isDefault = false;
    @SystemService
    protected LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String replyMode = (String) getData().get(position);

        // Stays null for the other picker types, and that null is what the array-taking activity
        // methods receive on a tap.
        String[] replyModeArray = null;
            // Reply mode entries are "key:label:..." strings; show the label part
            if(type == PICKER_TYPE.REPLY_MODE_PICKER) {
                // Limit 3 keeps any further colons inside the third part. An entry needs at least
                // one colon, or reading index 1 below throws ArrayIndexOutOfBoundsException.
                replyModeArray = ((String) getData().get(position)).split(":", 3);
                replyMode = replyModeArray[1];
            }
         ViewHolder holder;
         if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.reply_mode_item, parent, false);
            holder.tvTextField = (TextView) convertView.findViewById(R.id.tv_reply_mode_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            holder.tvTextField.setText(replyMode);

            final String[] finalReplyModeArray = replyModeArray;
            final String  finalReplyMode = replyMode;
            // The listener is replaced on every bind, so a recycled row always reports the entry
            // it currently shows rather than the one it was first built for.
            holder.tvTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Dispatch goes by the runtime class of the inherited activity field; an
                    // activity of any other class ignores the tap.
                    if(activity instanceof  EnComposeNewMessageActivity){
                        ((EnComposeNewMessageActivity)activity).setReplyMode(finalReplyModeArray, isDefault);

                    } else if( activity instanceof EnConversationInfoActivity) {
                        ((EnConversationInfoActivity)activity).setReplyMode(finalReplyModeArray);

                    }else if( activity instanceof EnAddContactActivity) {
                        ((EnAddContactActivity)activity).setSelectedOption(finalReplyMode);
                    }else if (activity instanceof EnNewMessageAdvanceSettingActivity) {
                        ((EnNewMessageAdvanceSettingActivity) activity).updatePrefReplyMode(finalReplyModeArray);
                    }

                }

            });
        return convertView;
    }

    public void setDefaultReplyModePref(boolean aDefault) {
        this.isDefault = aDefault;
    }
}
