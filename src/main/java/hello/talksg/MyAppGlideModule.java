/*
 * Extends Glide's AppGlideModule without overriding anything, keeping its defaults.
 */
package hello.talksg;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
