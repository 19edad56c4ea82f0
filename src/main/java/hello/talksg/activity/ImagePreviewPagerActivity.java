/*
 * Pages through several images or videos, either media chosen for sending when allowAddCaption is
 * set, or the image messages of a conversation, and saves the current page. After the views bind,
 * initViews requests storage permission with action 1. Once it is granted, doAction builds the
 * pager from attachMedias, from the passed messages, or from messages loaded by thread id. The
 * save item requests permission with action 2, and the current fragment handles its own save. The
 * action field, set before each request, tells the shared permission callbacks which path to run.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ortiz.touch.ExtendedViewPager;
import com.ortiz.touch.TouchImageView;

import hello.talksg.R;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.task.ImageMessageLoadingTask;
import hello.talksg.activity.ui.MediaFragmentPagerAdapter;
import hello.talksg.activity.ui.MediaImageFragment;
import hello.talksg.activity.ui.MediaVideoFragment;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.entity.MediaInfo;
import hello.talksg.util.TalkSGUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.image_preview_pager)
public class ImagePreviewPagerActivity extends SampleBaseSherlockFragmentActivity{
	private Context context = this;
    @Bean
	protected ConversationHelper conversationHelper;

    @Bean
	protected EnConversationHelper enConversationHelper;

	@Extra("thread_id")
	protected String threadId;
	@Extra("cid")
	protected String cid;

	@Extra
	protected ArrayList<String[]> attachPhotos;

	/**
	 * Read under the key "paths"; used only when allowAddCaption is true.
	 */
	@Extra("paths")
	protected ArrayList<MediaInfo> attachMedias;

	@Extra("isComposeNew")
	protected boolean isComposeNew;

	@Extra("thread_type")
	protected int threadType;

	/**
	 * When absent and captions are not allowed, these are loaded in the background by thread id.
	 */
	@Extra("img_messages")
	protected ArrayList<ImageConversationMessageDto> messages;

	/**
	 * Switches the screen between two modes: the list shown, the starting page and which menu item
	 * is visible.
	 */
	@Extra("allowAddCaption")
	protected boolean allowAddCaption;

    /**
     * 1 means load and 2 means save; set before the permission request and read in the callbacks.
     */
    private int action;


	@Bean
	protected ImageMessageLoadingTask imageMessageLoadingTask;
	@ViewById(R.id.view_pager)
	protected ExtendedViewPager mViewPager;

	/**
	 * Created on the first non-empty data set and reused afterwards.
	 */
	private MediaFragmentPagerAdapter ippAdapter;
	@Bean
	protected PhotoHelper photoHelper;
	
	@AfterViews
	void initViews(){
		TalkSGUtil.i("conversation id = " + cid);

		askPermissionForStorage(1);
	}
	
	public void initImagesPager(){
		TalkSGUtil.d("initImagesPager() messages="+messages);
		// Compose mode never loads anything; viewing mode loads only when no messages were passed
		// in.
		if(allowAddCaption){
			updateUI();
		}else{
			if(messages != null){
				updateUI();
			}else{
				loadImageMessages();
			}
		}
	}
	
	/**
	 * Runs on the main thread because it touches the pager and the adapter.
	 */
	@UiThread
	public void updateUI(){
		if(allowAddCaption){
			// A null or empty list leaves the pager without an adapter.
			if(attachMedias != null && attachMedias.size() != 0){
				if(ippAdapter == null){
					ippAdapter = new MediaFragmentPagerAdapter(getSupportFragmentManager());
					// A fresh list each time, so the adapter keeps no items from an earlier call.
					ippAdapter.setData(new ArrayList<MediaInfo>());
					ippAdapter.getData().addAll(attachMedias);
					mViewPager.setAdapter(ippAdapter);
				}else{
					ippAdapter.setData(new ArrayList<MediaInfo>());
					ippAdapter.getData().addAll(attachMedias);
				}
				
				// Compose mode always opens on the first item.
				mViewPager.setCurrentItem(0);
				ippAdapter.notifyDataSetChanged();
			}
		}else{	
			if(messages != null && messages.size() != 0){
				List<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();
				
				for(int i = 0; i < messages.size(); i++){
					// One MediaInfo per message, in the same order, so a page index equals its
					// message index.
					mediaInfos.add(new MediaInfo(messages.get(i).getImageURL(), messages.get(i).getType()));
				}
				
				if(ippAdapter == null){
					ippAdapter = new MediaFragmentPagerAdapter(getSupportFragmentManager());
					ippAdapter.setData(new ArrayList<MediaInfo>());
					ippAdapter.getData().addAll(mediaInfos);
					mViewPager.setAdapter(ippAdapter);
				}else{
					ippAdapter.setData(new ArrayList<MediaInfo>());
					ippAdapter.getData().addAll(mediaInfos);
				}
				
				// Opens on the message whose id equals cid; with ids a, b, c and cid "b" this is
				// page 1, and no match gives page 0.
				mViewPager.setCurrentItem(getIndexOfCid(cid));
				ippAdapter.notifyDataSetChanged();
			}
		}
	}

	private void finishPreviewActivity(){
		Intent returnIntent = new Intent();
		String[] newCaptions = null;
		// The caller receives RESULT_OK with a "captions" extra that holds a null array.
		returnIntent.putExtra("captions", newCaptions);
		setResult(Activity.RESULT_OK, returnIntent);

		finish();
	}
	
	private int getIndexOfCid(String cid){
		for(int i = 0; i < messages.size(); i++){
			// Each message id must be non-null for this comparison.
			if(messages.get(i).getId().equals(cid)){
				return i;
			}
		}
		
		return 0;
	}
	
	private void loadImageMessages(){
		imageMessageLoadingTask.setThreadId(threadId);
		imageMessageLoadingTask.setContext(context);
		imageMessageLoadingTask.doInBackground(new UiCallBack<Map<String, Object>>(){

			@Override
			public void runOnUiThread(final Map<String, Object> result) {
				// A null result leaves the pager empty.
				if(result == null)
					return;

				// The result map must hold an ArrayList of messages under the "messages" key.
				messages = (ArrayList<ImageConversationMessageDto>)result.get("messages");
				
				// updateUI runs 180 ms later on the pager's message queue.
				mViewPager.postDelayed(new Runnable(){ 

					@Override
					public void run() {
						updateUI();
					}
				}, 180);
			}
    		
    	});
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        
        MenuItem btnSend = (MenuItem) menu.findItem(R.id.mi_send);
        
        // The caller is known only when this screen was started for a result; otherwise the send
        // title from the menu resource stays.
        ComponentName callerActivity = getCallingActivity();
        if(callerActivity != null){
        	// A caller class whose name contains "conversation" in any case gets the send title;
        	// any other caller gets the add title.
        	if(callerActivity.getClassName().toLowerCase().contains("conversation")){
        		btnSend.setTitle(R.string.btn_txt_send);
        	}else{
        		btnSend.setTitle(R.string.btn_txt_add);
        	}
        }
        
        MenuItem btnSave = (MenuItem) menu.findItem(R.id.mi_save);
        
		// Compose mode shows only send; viewing mode shows only save.
		if(allowAddCaption){
			btnSave.setVisible(false);
			btnSend.setVisible(true);
        }else{
        	btnSave.setVisible(true);
        	btnSend.setVisible(false);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case android.R.id.home: {
            // Closing from home sets no result.
            finish();
            return true;
        }
	    default:
		    // Save acts only in viewing mode and send only in compose mode; any other item goes to
		    // the superclass.
		    if(!allowAddCaption){
		    	if(item.getItemId() == R.id.mi_save){
		    		askPermissionForStorage(2);
		    		return true;
		    	}
		    }else{
		    	if(item.getItemId() == R.id.mi_send){
					finishPreviewActivity();
			    	return true;
				}
		    }

	        return super.onOptionsItemSelected(item);
        }
    }
   
    private void saveImage(){
    	// Uses the current page index as a view id; when no view has that id, it returns without a
    	// message.
    	final TouchImageView ivPreview = (TouchImageView)mViewPager.findViewById(mViewPager.getCurrentItem());
    	if(ivPreview == null)
    		return;
    	
    	BitmapDrawable bitmapDrawable = (BitmapDrawable)ivPreview.getDrawable();
    	if(bitmapDrawable == null){ 
	    	TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
    		return;
    	}

    	// saveBitmap returns false on an IOException, which gives the retry toast.
    	if(saveBitmap(bitmapDrawable.getBitmap())){ 
			TalkSGUtil.postToastMessage(context, "Image has been saved.", Toast.LENGTH_SHORT);
    	}else{
	    	TalkSGUtil.postToastMessage(context, "Unable to save the image now. Please try again.", Toast.LENGTH_SHORT);
    	}
    }
    
    private boolean saveBitmap(Bitmap bitmap){
    	try {
    		
    		TalkSGUtil.d("try saveImage bitmap="+bitmap);
			photoHelper.saveBitmap(bitmap);

			return true;
		} catch (IOException e) {
			TalkSGUtil.e("unable to save image", e);
			return false;
		}
    }


	/**
	 * @param actionId 1.Load 2.Save
     */
	public void askPermissionForStorage(int actionId) {
		action = actionId;
		// Same permission flow as the single preview: below API 23 the action runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[][] permissions = new String[][] {
					{ Manifest.permission.READ_EXTERNAL_STORAGE, "READ_EXTERNAL_STORAGE" },
					{ Manifest.permission.WRITE_EXTERNAL_STORAGE, "WRITE_EXTERNAL_STORAGE" } };

			requestPermissions(permissions, 9006);
		} else {
			doAction();
		}
	}
	@Override
	public void doProcessWithGrantedPermissions(int permissionRequestType) {
		if (permissionRequestType == 9006) {
			doAction();
		}
	}
	@Override
	public void doProcessWithoutPermissions(int permissionRequestType) {
		// A denied load closes the screen; a denied save changes nothing.
		if (permissionRequestType == 9006 && action==1) {
			finish();
		}
	}

	/**
	 * Handle the action (load, save)
     */
	private void doAction() {
		TalkSGUtil.doGC();
        // Any action value other than 1 or 2 does nothing.
        if(action==1)
		    initImagesPager();
        else if(action==2)
		    saveMedia();
	}

	/**
	 * for save media
     */
	private void saveMedia() {
		// Nothing can be saved before the pager has an adapter.
		if(ippAdapter == null)
			return;
		TalkSGUtil.i("ImagePreviewPagerActivity saveMedia: "+ippAdapter.getCurrentFragment());
		// The page fragment on screen saves its own media; a fragment of any other type is
		// ignored.
		Fragment fragment = ippAdapter.getCurrentFragment();
		if(fragment!=null){
			if(fragment instanceof MediaVideoFragment){
				TalkSGUtil.i("ImagePreviewPagerActivity saveMedia: save video file");
				((MediaVideoFragment)fragment).handleSaveVideo();
			}else if(fragment instanceof MediaImageFragment){
				TalkSGUtil.i("ImagePreviewPagerActivity saveMedia: save image file");
				((MediaImageFragment)fragment).handleSaveImage();
			}
		}
	}

    /**
     * Runs on a background thread after a one-second delay and polls once a second until no save
     * is pending, then sends an empty message to the handler; an interrupt is logged and polling
     * goes on.
     */
    @Background(delay=1000)
    protected void waitSaveFinish(Handler messageHandler){
		while(isStillSaving()) {
			try {
				Thread.sleep(1000);
				TalkSGUtil.d("waitSaveFinish !!!");
			} catch (InterruptedException e) {
				TalkSGUtil.e("Exception occur in waitSaveFinish.", e);
			}
		}
		
		Message msg = new Message();
		messageHandler.sendMessage(msg);
    }
    
    /**
     * A null entry marks a save still in progress.
     */
    private List<Boolean> saveImageObserver;
    
    private boolean isStillSaving() {
		// Returns true at the first null entry; an empty list gives false.
		for(Boolean b:saveImageObserver){
			if(b==null)
				return true;
		}
		return false;
	}


	
	
}
