package hello.talksg.activity.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import hello.talksg.entity.MediaInfo;

import java.util.List;

/**
 * One page per media item: a video page for type 1003 and a zoomable image page for every other
 * type, each given the item's data as its "path" argument. setData must run before the pager asks
 * for its pages.
 */
public class MediaFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<MediaInfo> data;

    private Fragment currentFragment;

    public MediaFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public List<MediaInfo> getData() {
        return data;
    }

    public void setData(List<MediaInfo> data) {
        this.data = data;
    }

    /**
     * The page on screen, or null before the pager has shown one.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Fragment getItem(int position) {
        MediaInfo mediaInfo = data.get(position);
        if (mediaInfo.getType() == 1003) {
            return MediaVideoFragment_.builder().arg("path", mediaInfo.getData()).build();
        }
        return MediaImageFragment_.builder().arg("path", mediaInfo.getData()).build();
    }

    /**
     * After setData every page is rebuilt, since the items at each position may have changed.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (Fragment) object;
    }
}
