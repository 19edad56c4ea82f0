package hello.talksg.activity.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

/**
 * Built by AndroidAnnotations. Obtain instances through
 * NavigationDrawerListItemAdapter_.getInstance_, since only that subclass fills in inflater.
 */
@EBean
public class NavigationDrawerListItemAdapter extends BaseAdapter {
    /**
     * View type ids must stay within 0..6, the range declared by getViewTypeCount.
     */
    public final static int TYPE_ENTERPRISE_LABEL = 0;
    public final static int TYPE_ENTERPRISE_ITEM = 1;
    public final static int TYPE_PERSONAL = 2;
    public final static int TYPE_JOIN_ORG = 3;
    public final static int TYPE_MY_REQUESTS = 4;
    public final static int TYPE_RATE_THE_APP = 5;
    public final static int TYPE_ORGANIZATION_FEATURES = 6;
    
    /**
     * Fields that a row's layout lacks stay null. Which ones are set depends on the view type the
     * holder was made for.
     */
    static class ViewHolder {
        TextView tvLabel;
        ImageView ivFocus;
        TextView tvUnread;
    }

    @SystemService
    protected LayoutInflater inflater;

    private Context context;
    /**
     * Adapter position, counting the header at 0. The default of 0 therefore marks no item row as
     * selected.
     */
    private int lastClickPosition;

    private List<String> data = null;

    public NavigationDrawerListItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Each entry is either a fixed menu label or, for organization rows, a key passed to
     * TsCacheHelper_.getNs. Observers are not notified here.
     */
    public void setData(List<String> data) {
        this.data = data;
        TalkSGUtil.d("setData(data=" + data);
    }

    public List<String> getData() {
        return data;
    }

    /**
     * Null data shows nothing. An empty list still shows the header, and 3 entries give 4 rows.
     */
    @Override
    public int getCount() {
        if (this.data == null) {
            return 0;
        } else {
            return this.data.size() + 1; // Plus header.
        }
    }

    @Override
    public String getItem(int position) {
        if (this.data == null) {
            return null;
        }

        // Position 0 is the header, so item rows are shifted by one: position 3 reads data[2].
        if (position == 0) {
            return "ORGANIZATIONS";
        } else {
            return data.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows are typed by their label text. Any string not matched below, including a renamed label,
     * becomes an organization row.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.data == null) {
            return 0;
        }

        if (position == 0) {
            return TYPE_ENTERPRISE_LABEL;
        } else {
            String key = this.data.get(position - 1);

            if (key.equals("Enter PIN")) {
                return TYPE_JOIN_ORG;
            } else if (key.equals("My Requests")) {
                return TYPE_MY_REQUESTS;
            } else if (key.equals("Personal")) {
                return TYPE_PERSONAL;
            } else if (key.equals("Rate, Feedback or Report")) {
                return TYPE_RATE_THE_APP;
            } else if (key.equals("Organization Features")) {
                return TYPE_ORGANIZATION_FEATURES;
			} else {
                return TYPE_ENTERPRISE_ITEM;
            }
        }
    }

    /**
     * Must equal the number of TYPE_ constants. ListView recycles views only within one type, and
     * a type outside 0..count-1 is rejected.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * The "ORGANIZATIONS" header cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        if(getItemViewType(position) == TYPE_ENTERPRISE_LABEL) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when no data has been set.
     */
    @Override
    public View getView(int position, View listItemView, ViewGroup parent) {
        if (this.data == null) {
            return null;
        }

        ViewHolder viewHolder;
        // A recycled view always comes from a row of the same type, so its holder has the fields
        // the binding below uses.
        if (listItemView == null) {
            viewHolder = new ViewHolder();
            switch (getItemViewType(position)) {
                case TYPE_ENTERPRISE_LABEL:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_enterprise_label, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_enterprise_label);
                    break;
                case TYPE_ENTERPRISE_ITEM:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_enterprise_item, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_item_name);
                    viewHolder.ivFocus = (ImageView) listItemView.findViewById(R.id.iv_enterprise_focus);
                    viewHolder.tvUnread = (TextView) listItemView.findViewById(R.id.tv_enterprise_unread_count);
                    break;
	            case TYPE_JOIN_ORG:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_add_contact, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_addcontact_label);
                    break;
                case TYPE_MY_REQUESTS:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_my_requests, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_myrequests_label);
                    viewHolder.tvUnread = (TextView) listItemView.findViewById(R.id.tv_my_request_unread_count);
                    break;
                case TYPE_PERSONAL:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_personnal, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_item_name);
                    viewHolder.ivFocus = (ImageView) listItemView.findViewById(R.id.iv_focus);
                    viewHolder.tvUnread = (TextView) listItemView.findViewById(R.id.tv_personnel_unread_count);
                    break;
                case TYPE_RATE_THE_APP:
                    // Shares the Enter PIN layout but has its own type, so the text colour set
                    // below never carries over to an Enter PIN row through recycling.
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_add_contact, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_addcontact_label);
                    break;

                case TYPE_ORGANIZATION_FEATURES:
                    listItemView = this.inflater.inflate(R.layout.navigation_drawer_my_requests, parent, false);
                    viewHolder.tvLabel = (TextView) listItemView.findViewById(R.id.tv_myrequests_label);

                    // no unread only image
                    viewHolder.ivFocus = (ImageView) listItemView.findViewById(R.id.iv_selectable);
                    break;
            }

            listItemView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) listItemView.getTag();
        }
        // Style is reapplied on every bind so a recycled row does not keep another row's bold,
        // 18sp text.
        boolean isSelected = false;
        if (position == lastClickPosition) {
            isSelected = true;
        }

        try {
            switch (getItemViewType(position)) {
                case TYPE_ENTERPRISE_LABEL: {
                    viewHolder.tvLabel.setText(getItem(position));
                    viewHolder.tvLabel.setTypeface(null, Typeface.NORMAL);
                    break;
                }
                case TYPE_PERSONAL: {
                    String eid = getItem(position);
                    viewHolder.tvLabel.setText(eid);
                    viewHolder.tvLabel.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    viewHolder.tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSelected ? 18 : 16);
                    // Unread entries are 4-element arrays and only element 3 is shown. Other
                    // lengths leave the badge untouched.
                    Long[] i = null;
                    if (TalkSGCommonConstants.unreadCountMap != null) {
                        i = TalkSGCommonConstants.unreadCountMap.get("Personal");
                    }
                    if (i != null) {
                        if (i.length == 4) {
                            TalkSGUtil.updateThreadUnreadCount(i[3], viewHolder.tvUnread, 100, "99+");
                        }
                    }
                    break;
                }
                case TYPE_ENTERPRISE_ITEM: {
                    TsCacheHelper_ tsCacheHelper = TsCacheHelper_.getInstance_(this.context);
                    // Organization rows hold a namespace key, while the unread map is keyed by the
                    // namespace id.
                    EnNameSpace ens = tsCacheHelper.getNs(getItem(position));
                    if(ens == null) {
                        // Namespace not available; leave the row as it is.
                        return listItemView;
                    }
                    viewHolder.tvLabel.setText(ens.getName());
                    viewHolder.tvLabel.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
                    viewHolder.tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSelected ? 18 : 16);

                    Long[] j = null;
                    if (TalkSGCommonConstants.unreadCountMap != null) {
                        j = TalkSGCommonConstants.unreadCountMap.get(ens.getNsId());
                    }
                    if (j != null) {
                        if (j.length == 4) {
                            TalkSGUtil.updateThreadUnreadCount(j[3], viewHolder.tvUnread, 100, "99+");
                        }
                    }

                    break;
                }
                case TYPE_MY_REQUESTS: {
                    viewHolder.tvLabel.setText("My Requests");
                    viewHolder.tvLabel.setTypeface(null, Typeface.NORMAL);

                    TalkSGPref_ pref = new TalkSGPref_(this.context);
                    // No stored count means 0.
                    int myReqNotiCount = pref.myReqNotiCount().getOr(0);
                    TalkSGUtil.d("TalkSGUtil.updateThreadUnreadCount(myReqNotiCount="+myReqNotiCount);
                    TalkSGUtil.updateThreadUnreadCount(myReqNotiCount, viewHolder.tvUnread, 100, "99+");

                    break;
                }
                case TYPE_JOIN_ORG: {
                    viewHolder.tvLabel.setText("Enter PIN");
                    break;
                }
                case TYPE_RATE_THE_APP: {
                    viewHolder.tvLabel.setText("Rate, Feedback or Report");
                    viewHolder.tvLabel.setTextColor(this.context.getResources().getColor(android.R.color.tertiary_text_light));
                    break;
                }
                case TYPE_ORGANIZATION_FEATURES: {
                    viewHolder.tvLabel.setText("Organization Features");
                    viewHolder.tvLabel.setTextColor(this.context.getResources().getColor(R.color.toktok_blue));
                    // This row's layout has no unread badge, only the iv_selectable image, which
                    // is hidden here.
                    viewHolder.ivFocus.setVisibility(View.INVISIBLE);
                    break;
                }
                default: {
                    String eid = getItem(position);
                    viewHolder.tvLabel.setText(eid);
                    viewHolder.tvLabel.setTypeface(null, Typeface.NORMAL);
                    break;
                }
            }
        } catch (NullPointerException e) {
            // Any null field or lookup during binding ends here. The error is logged,
            // TalkSGUtil.restart is called, and the row is still returned.
            TalkSGUtil.e("Exception occur in NavigationDrawerListItemAdapter.", e);
            TalkSGUtil.d("Navigation drawer list had changed.");
            TalkSGUtil.restart(this.context);
        }
        return listItemView;
    }

    /**
     * Converts a data key to an adapter position and requires setData to have been called. A key
     * not in the list yields 0, the header.
     */
    public int getPositionByEid(String eid) {
        if (eid == null || eid.equals("Personal")) {
            int position = this.data.indexOf("Personal");
            // A missing "Personal" (-1) becomes 0, the header. Found at index 2, it becomes 3.
            if (position != 0) {
                position = position + 1;
            }
            return position;
        } else {
            return this.data.indexOf(eid) + 1;
        }
    }

    public int getLastItemClicked() {
        return lastClickPosition;
    }

    public void setLastItemClicked(int position) {
        this.lastClickPosition = position;
    }
}
