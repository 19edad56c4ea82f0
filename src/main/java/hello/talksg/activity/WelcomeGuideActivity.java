/*
 * Shows a fixed three-image welcome guide in a swipeable pager, with a page counter and a done
 * item in the action bar. showPhotos fills guideScreens and the adapter once the pager is bound.
 * Both the pager listener and onCreateOptionsMenu write the counter through miPicIndex, so the
 * counter updates only after the menu exists. Back is swallowed and the up arrow is hidden, which
 * leaves done as the way to the home screen.
 */
package hello.talksg.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ortiz.touch.ExtendedViewPager;

import hello.talksg.R;
import hello.talksg.activity.adapter.WelcomeImagePreviewPagerAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.welcome_image_preview_pager)
public class WelcomeGuideActivity extends BaseSherlockActivity {

	private Context context = this;
	/**
	 * Null until onCreateOptionsMenu runs; the scroll listener checks for that.
	 */
	private MenuItem miPicIndex;
	private List<Integer> guideScreens = new ArrayList<Integer>();
	
	@ViewById(R.id.view_pager)
	protected ExtendedViewPager mViewPager;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setTitle("Welcome");
		// With the up arrow hidden and onBackPressed empty, the done item is the only exit this
		// screen offers.
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.setBack(false);
	}
	
	@AfterViews
	public void showPhotos() {
		// The order of these adds is the page order, from page 0 to page 2.
		this.guideScreens.add(Integer.valueOf(R.drawable.android_ob_audiocall));
		this.guideScreens.add(Integer.valueOf(R.drawable.android_ob_createvotes));
		this.guideScreens.add(Integer.valueOf(R.drawable.android_ob_message));
	
		WelcomeImagePreviewPagerAdapter mAdapter = new WelcomeImagePreviewPagerAdapter(WelcomeGuideActivity.this, true);
		
		// The adapter starts with a fresh empty list, and the drawable ids are appended to it as
		// Integer values.
		mAdapter.setData(new ArrayList<Object>());
		mAdapter.getData().addAll(guideScreens);

		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(0);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// position is zero-based, so the first page reads "1/3"; during a drag it is the
				// page on the left.
				if (miPicIndex != null) {
					miPicIndex.setTitle((position + 1) + "/" + guideScreens.size());
				}
			}

			@Override
			public void onPageSelected(int position) {
				
			}
			
		});
		
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.welcome_screen_menu, menu);
		miPicIndex = menu.findItem(R.id.mi_pic_count);
		// The counter starts at "1" because the pager is set to item 0 in showPhotos.
		miPicIndex.setTitle("1" + "/" + guideScreens.size());
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		      // Calls the empty onBackPressed, then falls through to the superclass handler.
		      case android.R.id.home:
		    	  onBackPressed();
		          break;
		      case R.id.mi_done:
		    	  this.showHomeScreen();
		    	  return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showHomeScreen() {
		// The home activity opened next is marked as the root before it is shown.
		TalkSGUtil.markNextActivityAsRoot(this);
		TalkSGUtil.showHomeActivity(context, true);
	}
	
	@Override
	public void onBackPressed() {
		//disable default back action
	}
}
