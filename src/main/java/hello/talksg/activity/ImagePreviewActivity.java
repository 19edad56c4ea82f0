/*
 * Shows one image or video full screen and can save the shown image. The extras choose the source.
 * After the views bind, initViews asks for storage permission with save set to false. Once
 * permission is granted, or at once below API 23, doAction shows the image view or the video view
 * depending on mediaInfo's type. The save menu item goes through the same permission request with
 * save set to true, so the shared save flag decides what doAction does when the grant callback
 * arrives.
 */
package hello.talksg.activity;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ortiz.touch.TouchImageView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.TalkSGUtil;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.image_preview)
public class ImagePreviewActivity extends BaseSherlockActivity {
	private Context context = this;
	
    /**
     * Intent extra keys; a caller must use these exact strings for the matching fields below to be
     * filled.
     */
    public static final String BUNDLE_KEY_BITMAP_URL= "bitmap_url";
    public static final String BUNDLE_KEY_BITMAP_FULL_PATH = "bitmap_full_path";
    public static final String BUNDLE_KEY_BITMAP_BYTE_ARRAY = "bitmap_byte_array";
    public static final String BUNDLE_KEY_CURRENT_INDEX = "current_index";
    public static final String BUNDLE_KEY_SAVEABLE = "saveable";
    
    /**
     * The image sources are checked in a fixed order in initImageView, so a caller normally sets
     * only one of them.
     */
    @Extra(BUNDLE_KEY_BITMAP_URL)
    String imgUrl;
    @Extra(BUNDLE_KEY_BITMAP_FULL_PATH)
    String imgPath;
    @Extra(BUNDLE_KEY_BITMAP_BYTE_ARRAY)
    byte[] bytes;
    @Extra
    MediaInfo mediaInfo;
    @Extra(BUNDLE_KEY_SAVEABLE)
    boolean saveable = true; // by default support to save image
    
    @ViewById(R.id.iv_image_preview)
    TouchImageView ivPreview;
    
    @ViewById(R.id.vv_video_preview)
    VideoView videoPreview;
    
    /**
     * Set before every permission request so the grant and deny callbacks, which arrive later,
     * know whether to save (true) or to load (false).
     */
    private boolean save ; //flag used to switch action..
    
    @Bean
    PhotoHelper photoHelper;
    
    @ViewById(R.id.tv_msg)
    TextView tvMsg;
    
    @AfterViews
    void initViews(){
		TalkSGUtil.i("media path = " + (mediaInfo != null ? mediaInfo.getData(): ""));
		// Loading waits until storage permission is settled; doAction then picks the image or the
		// video path.
		askPermissionForStorage(false);
    }
	
	public void initImageView(){
		tvMsg.setVisibility(View.INVISIBLE);
		ivPreview.setVisibility(View.VISIBLE);
		videoPreview.setVisibility(View.INVISIBLE);
		
		// Precedence is bytes, then mediaInfo data, then URL, then file path. For example, with
		// both imgUrl and imgPath set, only imgUrl is loaded; with none set, the image view stays
		// empty.
		if(bytes != null){
			ivPreview.setImageBitmap(ImageUtil.decodeByteArray(bytes));
		}else if(mediaInfo != null){
			ImageUtil.loadImage(this, mediaInfo.getData(), ivPreview, true);
		}else if(imgUrl != null){
			TalkSGUtil.i("imgUrl = " + imgUrl);
			ImageUtil.loadImage(this, imgUrl, ivPreview, true);
		}else if(imgPath != null){
            resizeImage();
        }
	}

    /**
     * Reached only from doAction when mediaInfo type is 1003, so mediaInfo is non-null here; null
     * data leaves the video view blank and without listeners.
     */
    private void initVideoView() {
    	ivPreview.setVisibility(View.INVISIBLE);
    	videoPreview.setVisibility(View.VISIBLE);
    	
    	if(mediaInfo.getData() != null){
	    	videoPreview.setVideoPath(mediaInfo.getData());
	    	videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Playback starts as soon as the player is prepared and repeats until the
					// screen closes.
					mp.start();
	                mp.setLooping(true);
				}
			});
	    	
	    	videoPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so VideoView does not show its
					// own error message; the text view shows one instead.
					videoPreview.stopPlayback();
					tvMsg.setVisibility(View.VISIBLE);
		    		tvMsg.setText("Unable to play video.");
		    		return true;
				}
			});
    	}
	}

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        MenuItem btnSave = menu.findItem(R.id.mi_save);
        // The menu items are null-checked before use; save follows the saveable extra and send is
        // always hidden here.
        if(btnSave != null)
        	btnSave.setVisible(saveable);
        
        MenuItem btnSend = menu.findItem(R.id.mi_send);
        if(btnSend != null)
        	btnSend.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.mi_save) {
    		// Saving uses the same permission request as loading, with the save flag set to true.
    		askPermissionForStorage(true);
            return true;
        }
    	
        return super.onOptionsItemSelected(item);
    }
   
    private void saveImage(){
    	// The drawable is null until an image has loaded, which gives the retry toast instead of a
    	// save.
    	BitmapDrawable bitmapDrawable = (BitmapDrawable) ivPreview.getDrawable();
    	if(bitmapDrawable == null){ 
	    	TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
    		return;
    	}
    	
    	try {
			photoHelper.saveBitmap(bitmapDrawable.getBitmap());
			
			TalkSGUtil.postToastMessage(context, "Image has been saved.", Toast.LENGTH_SHORT);
		} catch (IOException e) {
			TalkSGUtil.e("unable to save image", e);
			TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
		}
    }
	public void askPermissionForStorage( boolean save) {
		this.save = save;
		// Below API 23 storage permission is granted at install time, so the action runs straight
		// away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[][] permissions = new String[][] {
					{ Manifest.permission.READ_EXTERNAL_STORAGE, "READ_EXTERNAL_STORAGE" },
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE" } };

			// Request code 9006 is the value both permission callbacks compare against.
			requestPermissions(permissions, 9006);
		} else {
			doAction();
		}
	}
	@Override
	public void doProcessWithGrantedPermissions(int permissionRequestType) {
		// Grants for any other request code are ignored.
		if (permissionRequestType == 9006) {
			doAction();
		}
	}
    public void resizeImage(){
    	// resize the image
    	if(imgPath.startsWith("content://")){
    		Uri imageUri = Uri.parse(imgPath);
    		ivPreview.setImageBitmap(photoHelper.processImageStr(photoHelper.getPath(context, imageUri)));
    	}else{
    		ivPreview.setImageBitmap(photoHelper.processImageStr(imgPath)); 
    	}
    
    }
	@Override
	public void doProcessWithoutPermissions(int permissionRequestType) {
		// Denial during the first load closes the screen, since nothing can be shown; denial of a
		// save leaves the screen open.
		if (permissionRequestType == 9006&&!save) {
			finish();
		}
	}

	private void doAction() {
		if (save) {
			saveImage();
		} else {
			// without media info the image comes from bytes, url or path
			if(mediaInfo == null || mediaInfo.getType() == 1001 || mediaInfo.getType() == 1004){
				initImageView();
			}else if (mediaInfo.getType() == 1003){
				initVideoView();
			}
		}
	}

}
