/*
 * A subclass that supplies pref before use. onChange dereferences pref, so observers should come
 * from getInstance_, which builds a new one on each call.
 */
package hello.talksg.core;

import android.content.Context;

import hello.talksg.activity.pref.TalkSGPref_;

public final class MyContentObserver_
    extends MyContentObserver
{

    private Context context_;

    private MyContentObserver_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static MyContentObserver_ getInstance_(Context context) {
        return new MyContentObserver_(context);
    }

    private void init_() {
        pref = new TalkSGPref_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
