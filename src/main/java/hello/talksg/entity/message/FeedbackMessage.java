package hello.talksg.entity.message;

import android.util.Pair;

import hello.talksg.entity.TalkSGMessage;

import java.util.List;

/**
 * User feedback; remark carries the device and account details.
 */
public class FeedbackMessage extends TalkSGMessage {

    private String email;
    private String feedback;
    private String remark;

    public FeedbackMessage() {
        setCommand("feedback");
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public List<Pair> getPairList() {
        super.getPairList();
        // email is optional; a null value leaves the pair out of the body.
        list.add(new Pair("email", email));
        list.add(new Pair("feedback", feedback));
        list.add(new Pair("remark", remark));
        return list;
    }
}
