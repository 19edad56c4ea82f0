/*
 * Creates PostDeregistrationTask instances bound to a Context. init_ is empty, so there are no
 * beans to fill and rebind only replaces the stored Context.
 */
package hello.talksg.activity.task;

import android.content.Context;

public final class PostDeregistrationTask_
    extends PostDeregistrationTask
{

    private Context context_;

    private PostDeregistrationTask_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static PostDeregistrationTask_ getInstance_(Context context) {
        return new PostDeregistrationTask_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
