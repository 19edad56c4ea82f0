/*
 * Lists the text options of a new vote, followed by one trailing "Add Option" row. Each option row
 * has a cancel button. The button slides the row out, and when the animation ends it removes that
 * option from data, refreshes the list and sends an empty Message to optionChangedHandler. The
 * animating counter tracks removals still in flight, so cancel buttons hide before the remaining
 * options would drop to two. Instances come from the generated ComposeNewVoteOptionsAdapter_.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.util.TalkSGCommonConstants;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ComposeNewVoteOptionsAdapter extends BaseAdapter {

    @RootContext
    protected Context context;


    @SystemService
    protected LayoutInflater inflater;

    private List<String> data;

    private Handler optionChangedHandler;

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public Handler getOptionChangedHandler() {
        return optionChangedHandler;
    }

    public void setOptionChangedHandler(Handler optionChangedHandler) {
        this.optionChangedHandler = optionChangedHandler;
    }

    /**
     * Smallest number of options a vote keeps.
     */
    public static final int MIN_NO_OF_OPTIONS = 2;

    /**
     * Holds whichever add-option row was bound most recently.
     */
    private TextView addOptionView;

    /**
     * Counts options whose slide-out has started but that are not yet removed from data.
     */
    private int animating = 0;

    private int maxVoteOptions;

    public ComposeNewVoteOptionsAdapter(){
        // Both branches set 20, so the limit is 20 for any threadType.
        if(TalkSGCommonConstants.threadType == 1){
            maxVoteOptions = 20;
        } else {
            maxVoteOptions = 20;
        }
    }

    @Override
    public int getCount() {
        // One extra position for the add-option row; data must be set first.
        return data.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for option positions; the add-option row, at data.size(), has no item.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the view type, so all option rows share id 0 and the add-option row has id
        // 1.
        return this.getItemViewType(position);
    }

    @Override
    public int getItemViewType(int position) {
        final int TYPE_OPTION = 0;
        final int TYPE_ADD_OPTION = 1;

        // Example: with 3 options, positions 0 to 2 are options and position 3 is the add-option
        // row.
        if(position < data.size()){
            return TYPE_OPTION;
        } else {
            return TYPE_ADD_OPTION;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With two view types, a recycled convertView always comes from a row of the same kind, so
        // it can be reused as it is.
        if(position < data.size()){
            if(convertView == null){
                convertView = inflater.inflate(R.layout.compose_new_vote_option_item, parent, false);
            }
            TextView tvText = (TextView)convertView.findViewById(R.id.tv_compose_new_vote_option_text);
            tvText.setText(data.get(position));

            ImageView ibCancel = (ImageView)convertView.findViewById(R.id.ib_compose_new_vote_option_cancel);
            // Options still animating out are not counted. Example: 3 options with 1 animating
            // gives 3 - 1 = 2, which is not above 2, so every cancel button hides.
            if(data.size() - animating > 2){
                ibCancel.setVisibility(View.VISIBLE);
            } else {
                ibCancel.setVisibility(View.INVISIBLE);
            }

            final View animateConvertView = convertView;

            ibCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
                    animation.setDuration(400);
                    animateConvertView.startAnimation(animation);
                    // Raised before the refresh, so the redraw that follows already hides cancel
                    // buttons when too few options would remain.
                    animating++;
                    // The text is read now because position can point at a different option once
                    // removal has started; remove(Object) later deletes the first equal string.
                    final String removedOption = data.get(position);
                    ComposeNewVoteOptionsAdapter.this.notifyDataSetChanged();
                    // Running on the main looper keeps the list change and refresh on the UI
                    // thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animating--;
                            // This removes the option captured when cancel was tapped.
                            data.remove(removedOption);
                            ComposeNewVoteOptionsAdapter.this.notifyDataSetChanged();
                            if(optionChangedHandler != null){
                                optionChangedHandler.sendMessage(new Message());
                            }
                        }
                    }, animation.getDuration());

                }
            });

        } else {
            if(convertView == null){
                convertView = inflater.inflate(R.layout.compose_new_vote_add_option, parent, false);
            }

            addOptionView = (TextView)convertView.findViewById(R.id.tv_compose_new_vote_add_option);

            // Example: 5 options show "Add Option 6 (max 20)"; at 20 options the row turns into a
            // disabled label.
            if(data.size() < maxVoteOptions){
                addOptionView.setText("Add Option " + (data.size() + 1) + " (max " + maxVoteOptions + ")");
                addOptionView.setEnabled(true);
            } else {
                addOptionView.setText("Add Option (max " + maxVoteOptions + ")");
                addOptionView.setEnabled(false);
            }

        }

        return convertView;
    }
}
