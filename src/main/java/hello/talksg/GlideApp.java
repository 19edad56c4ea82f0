package hello.talksg;

import android.app.Activity;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide requests typed as GlideRequests. The casts hold because the app's
 * generated Glide module hands Glide a factory that builds GlideRequests.
 */
public final class GlideApp {

    private GlideApp() {
    }

    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
