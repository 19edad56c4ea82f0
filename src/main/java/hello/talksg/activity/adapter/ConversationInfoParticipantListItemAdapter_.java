/*
 * Generated subclass that builds the participant adapter, injects its layout inflater and then
 * runs the base class's after-inject hook, in that order.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;

public final class ConversationInfoParticipantListItemAdapter_ extends ConversationInfoParticipantListItemAdapter {

    private Context context_;

    private ConversationInfoParticipantListItemAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static ConversationInfoParticipantListItemAdapter_ getInstance_(Context context) {
        // Each call creates a separate adapter with no data set.
        return new ConversationInfoParticipantListItemAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        initMobiles();
    }

    /**
     * Replaces only this subclass's context. initMobiles still reads the base class's context
     * field, which keeps the constructor's value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
