/*
 * Feeds a ListView of conversation messages. Each ConversationMessage in data becomes one row, and
 * its layout is chosen from its type code and from whether the current user sent it. In list mode
 * an extra header row at position 0 shows either a loading spinner, which also starts
 * LoadEalierMessageTask, or a no-more-messages notice. getItemViewType maps each message to a
 * view-type number, getView dispatches on that number to one builder per layout, and every builder
 * keeps its views in a ViewHolder stored in the row's tag. Builders share helpers for date lines,
 * bubble widths, image loading, delivery and read status, and the edit-mode selection set. When
 * threadType is 1, binding rows also queues read receipts for incoming messages and status queries
 * for outgoing ones through two background tasks.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hello.talksg.GlideApp;
import hello.talksg.R;
import hello.talksg.activity.ImagePreviewPagerActivity_;
import hello.talksg.activity.handler.EnGetMsgLstHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.EnGetMsgLstStatusTask;
import hello.talksg.activity.task.EnGetMsgLstStatusTask_;
import hello.talksg.activity.task.EnSetMsgLstStatusTask;
import hello.talksg.activity.task.EnSetMsgLstStatusTask_;
import hello.talksg.activity.task.LoadEalierMessageTask;
import hello.talksg.activity.task.LoadEalierMessageTask_;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.common.camera.CameraUtil;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnterpriseLinkedContactDuo;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.enterprise.EnGetMsgLstMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.EnAddressBookCacheUtil;
import hello.talksg.util.EnAddressBookCacheUtil_;
import hello.talksg.util.ImageUtil;
import hello.talksg.util.MsgType;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Position p in list mode maps to data index p - 1, because row 0 is the header. In message-info
 * mode (isFromMsgInfo) p maps straight to index p. Every builder and helper below relies on this
 * offset, so anything that changes the header must change all of them together.
 */
public class MessageListItemAdapter extends BaseAdapter {

    /**
     * The list being displayed. getEarliestMessageTimeInList reads index 0's timestamp. The same
     * list reference is handed to LoadEalierMessageTask, and getMessageStatus scans it in full on
     * every outgoing bind when threadType is 1.
     */
    private List<ConversationMessage> data;
    private String eid;
    /**
     * Total message count supplied by the caller. getViewPositionZero compares it with
     * data.size(), less one when unreadMsgCount is positive, to decide whether earlier messages
     * remain to load.
     */
    private Long msgCount;
    private Activity activity;
    private String myId;
    private String threadId;
    /**
     * Only the value 1 is tested. It switches sender naming to the EnterpriseRecipient path in
     * prepareTvFrom, bubbles to the blue drawable, and turns on read-receipt sending and status
     * polling.
     */
    private int threadType;

    private Context context;
    private LayoutInflater inflater;
    private ContactHelper contactHelper;
    private EnAddressBookCacheUtil enAddressBookCacheUtil;
    private Handler resendHandler;
    private TalkSGPref_ mPref;

    /**
     * When true, the header row never starts loading earlier messages and shows the no-more notice
     * instead, even if more messages exist.
     */
    private boolean isNewThreadByMyself;

    private ProgressBar progressBar; // Control the loading earlier progress
    private TextView txtNoMore; //Display "No more messages"

    // With the "load more" button information!
    private boolean showLoadEarlierBtn = false;
    /**
     * Handed to LoadEalierMessageTask each time a load starts. The adapter only stores it; callers
     * advance it through setLoadEarlierTimes.
     */
    private int loadEarlierTimes = 1;

    private float scale; //screen density metrics!

    /**
     * Caches one sender-name color per contact id, so calculateRandomColor runs once per id for
     * this adapter and the same sender keeps one color on every row.
     */
    private Map<String, Integer> colorMap = new HashMap<>();

    //Variable for sending Get Msg Status task
    private EnGetMsgLstStatusTask enGetMsgLstStatusTask;
    /**
     * Both task fields are fetched lazily from their getInstance_ factories the first time a row
     * needs them, and endTask stops whichever were created. They stay null if no row ever needed
     * them.
     */
    private EnSetMsgLstStatusTask enSetMsgLstStatusTask;

    /**
     * Passed to the next EnGetMsgLstStatusTask.setMessage call and then cleared. It is therefore
     * true for exactly one status query after construction and for one query after each
     * setHasNewMsg(true).
     */
    private boolean hasNewMsg = true;
    private boolean editMode;
    /**
     * Raised by setEditMode and lowered again 100 ms later on the main thread.
     */
    private boolean animateWindow;

    private Handler deleteHandler;
    /**
     * Ids of the messages ticked in edit mode; initIbSelected reads and updates it. The
     * message-info constructor leaves it null, and initIbSelected only reads it when editMode is
     * true.
     */
    private HashSet<String> delSet;

    private List<String> recipGroupIds;

    /**
     * True only through the single-message constructor. It removes the header row, uses positions
     * as data indexes, and suppresses click listeners on images, PDFs, resend icons and selection
     * boxes.
     */
    private boolean isFromMsgInfo;
    //Used to set the text status
    private boolean isAckMsgCreator;
    /**
     * Together with isAckMsgCreator, marks the one outgoing text row that shows the ack-info icon
     * when threadType is 1.
     */
    private String firstTextMsgId;
    private long unreadMsgCount;
    /**
     * Stored and forwarded to LoadEalierMessageTask; the row builders do not read it.
     */
    private long ackedStatusCount;

    /**
     * Receives an empty message with what 0 whenever the callback link on a call-status row is
     * tapped while isCalleeOnly is false.
     */
    private Handler callHandler;

    //Variable to show msg to caller!
    private boolean isCalleeOnly;

    //constructor for Message Info window
    public MessageListItemAdapter(Activity activity, String threadId, ConversationMessage cm, boolean isFromMsgInfo,
                                  String eid, String myId, int threadType) {
        // Wraps the single message in a new mutable ArrayList, so remove() still works. msgCount
        // is fixed at 1 and the resend handler is null; setDeliveryStatus attaches no resend
        // listener in this mode, so the null is never used.
        this.init(activity, threadId, new ArrayList<>(Arrays.asList(cm)), 1L, null, false, eid, myId, threadType);

        this.editMode = false;
        this.isFromMsgInfo = isFromMsgInfo;
    }

    public MessageListItemAdapter(Activity activity, String threadId, List<ConversationMessage> data,
                                  Long msgCount, Handler resendHandler, Handler deleteHandler, String eid,
                                  String myId, int threadType) {
        // isNewThreadByMyself is passed from the field itself, which still holds its default false
        // at this point, so this constructor always ends with it false. The ack, unread and call
        // fields also keep their defaults.
        this.init(activity, threadId, data, msgCount, resendHandler, this.isNewThreadByMyself, eid, myId, threadType);
        this.editMode = false;
        this.deleteHandler = deleteHandler;
        this.delSet = new HashSet<>();
    }

    public MessageListItemAdapter(Activity activity, String threadId, List<ConversationMessage> data,
                                  Long msgCount, Handler resendHandler, Handler deleteHandler, boolean isAckMsgCreator,
                                  String firstTextMsgId, long unreadMsgCount, long ackedStatusCount,
                                  boolean isNewThreadByMyself, String eid, String myId, Handler callHandler, boolean isCalleeOnly, int threadType) {
        this.init(activity, threadId, data, msgCount, resendHandler, isNewThreadByMyself, eid, myId, threadType);
        this.editMode = false;
        this.deleteHandler = deleteHandler;
        this.isAckMsgCreator = isAckMsgCreator;
        this.firstTextMsgId = firstTextMsgId;
        this.unreadMsgCount = unreadMsgCount;
        this.ackedStatusCount = ackedStatusCount;
        this.callHandler = callHandler;
        this.isCalleeOnly = isCalleeOnly;
        this.delSet = new HashSet<>();
    }

    public MessageListItemAdapter(Activity activity, String threadId, List<ConversationMessage> data, Long msgCount,
                                  Handler resendHandler, Handler deleteHandler, boolean isAckMsgCreator, String firstTextMsgId,
                                  long unreadMsgCount, long ackedStatusCount, boolean isNewThreadByMyself,
                                  String eid, String myId, Handler callHandler, List<String> recipGroupIds, boolean isCalleeOnly, int threadType) {
        // Delegates every shared argument to the full list-mode constructor above, then stores
        // recipGroupIds.
        this(activity, threadId, data, msgCount, resendHandler, deleteHandler, isAckMsgCreator, firstTextMsgId,
                unreadMsgCount, ackedStatusCount, isNewThreadByMyself, eid, myId, callHandler, isCalleeOnly, threadType);
        this.recipGroupIds = recipGroupIds;

    }

    private void init(Activity activity, String threadId, List<ConversationMessage> data, Long msgCount,
                      Handler resendHandler, boolean isNewThreadByMyself, String eid, String myId, int threadType) {
        // context and activity hold the same object. The Activity type is needed for Glide,
        // ImageUtil.loadImage and runOnUiThread.
        this.context = activity;
        this.activity = activity;
        this.data = data;
        this.msgCount = msgCount;
        this.resendHandler = resendHandler;
        this.threadId = threadId;
        this.isNewThreadByMyself = isNewThreadByMyself;
        this.eid = eid;
        this.myId = myId;
        this.threadType = threadType;

        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.contactHelper = ContactHelper_.getInstance_(context);
        this.enAddressBookCacheUtil = EnAddressBookCacheUtil_.getInstance_(context);

        this.mPref = new TalkSGPref_(this.context);

        // Derives bubble and image bounds from the screen width in dp and writes them into static
        // TalkSGConstants fields, so every reader sees the values from the most recent init.
        // Example: 1080 px at density 3.0 gives 360 dp, so MAX_WIDTH is 288 and MIN_WIDTH is 144.
        // IMAGE_WIDTH is dipToPixels of 252, and IMAGE_HEIGHT is 70% of that pixel value.
        DisplayMetrics displaymetrics = this.context.getResources().getDisplayMetrics();
        scale = displaymetrics.density;
        float widthInDp = ((float) displaymetrics.widthPixels / displaymetrics.density);
        TalkSGConstants.MAX_WIDTH = (int) (widthInDp * 0.8f);
        TalkSGConstants.MIN_WIDTH = (int) (widthInDp * 0.4f);
        TalkSGConstants.IMAGE_WIDTH = ImageUtil.dipToPixels(context, (int) (widthInDp * 0.7f));
        TalkSGConstants.IMAGE_HEIGHT = (int) (TalkSGConstants.IMAGE_WIDTH * 0.7f);

        // MIN_WIDTH never drops below 140 dp. A 320 dp wide screen would give 128, which is raised
        // to 140. The floor is applied before the pixel conversions below, so MIN_WIDTH_PIXEL
        // reflects it.
        if (TalkSGConstants.MIN_WIDTH < 140) {
            TalkSGConstants.MIN_WIDTH = 140;
        }

        // Pixel equivalents of the dp bounds. resizeMessageBubble and adjustTxtMsgTvFromSize
        // compare widths in dp but assign these pixel values when they clamp.
        TalkSGConstants.MAX_WIDTH_PIXEL = ImageUtil.dipToPixels(context, TalkSGConstants.MAX_WIDTH);
        TalkSGConstants.MIN_WIDTH_PIXEL = ImageUtil.dipToPixels(context, TalkSGConstants.MIN_WIDTH);

        // Stops the LoadEalierMessageTask instance returned by getInstance_ before this adapter
        // can start it from the header row; done() makes the same call.
        LoadEalierMessageTask loadEalierMessageTask = LoadEalierMessageTask_.getInstance_(context);
        loadEalierMessageTask.stop();
    }

    public boolean isHasNewMsg() {
        return hasNewMsg;
    }

    public void setHasNewMsg(boolean hasNewMsg) {
        this.hasNewMsg = hasNewMsg;
    }

    /**
     * Returns the live set rather than a copy, so callers see later ticks and can clear it. It is
     * null for an adapter built with the message-info constructor.
     */
    public HashSet<String> getDelSet() {
        return delSet;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so not even the header is shown.
        if (data == null) {
            return 0;
        } else {

            // List mode adds the header row at position 0, so 5 messages give 6 rows. Message-info
            // mode has no header.
            return isFromMsgInfo ? data.size() : data.size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // In list mode, position 0 is the header and yields null; later positions shift down by
        // one to reach the message.
        if (data != null && data.size() >= position) {
            if (!isFromMsgInfo && position >= 1) {
                return data.get(position - 1);
            } else if (isFromMsgInfo) {
                return data.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setLoadEarlierTimes(int loadEarlierTimes) {
        this.loadEarlierTimes = loadEarlierTimes;
    }

    public long getEarliestMessageTimeInList() {
        if (data != null) {
            // Reads the timestamp of data's first element through getTime(). A null list yields 0.
            return data.get(0).getTimestamp().getTime();
        } else {
            return 0;
        }

    }

    public int getLoadEarlierTimes() {
        return loadEarlierTimes;
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than every value getItemViewType returns, because ListView sizes its
        // recycling pools from this count. The largest value returned is 99, used for the current
        // user's messages of unknown types.
        return 100;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {

        if (!isFromMsgInfo) {
            // The header position 0, and any position past the list, map to view type 0. Other
            // positions shift down by one to a data index. In message-info mode the position is
            // used as the index unchanged.
            if (position < 1 || data.size() < position) {
                return 0;
            } else {
                position -= 1;
            }
        }

        ConversationMessage cm = data.get(position);
        return getItemViewType(cm);
    }

    /**
     * Maps a message to a view type from its type code and isMyself. Codes missing from MsgType go
     * to 98 or 99 before any other check. The current user's pictures (1001/1004) and videos
     * (1003) split on whether thumbnail bytes exist: with bytes they get 4 or 17, whose builders
     * draw those bytes; without, they get 7 or 18, whose builders load from the URL. Codes not
     * listed fall through to 5, which getViewStatusMsg draws.
     */
    private int getItemViewType(ConversationMessage cm) {
        if (cm == null) {
            return 0;
        }

        // types this version does not know get their own view types
        if (!MsgType.contains(cm.getType())) {
            return (cm.isMyself()) ? 99 : 98;
        }

        if (cm.getType() == 1000) {
            if (cm.isMyself()) {
                return 3;
            } else {
                return 1;
            }

        } else if (cm.getType() == 1001 || cm.getType() == 1004) {
            if (cm.isMyself()) {
                return cm.getThumbnail() == null ? 7 : 4;
            } else {
                return 2;
            }
        } else if (cm.getType() == 1003) {
            if (cm.isMyself()) {
                return cm.getThumbnail() == null ? 18 : 17;
            } else {
                return 16;
            }

        } else if (cm.getType() == 1002) {
            if (cm.isMyself()) {
                return 8;
            } else {
                return 6;
            }
        } else if (cm.getType() == 901) {
            // Type 901 has one view type regardless of sender.
            return 9;
        } else if (cm.getType() == 1010) {
            // Each of 1010, 1011 and 1012 gets its own pair of view types, so recycled views are
            // never shared across codes, even though getView sends 10 to 12 and 13 to 15 to the
            // same two builders.
            return cm.isMyself() ? 13 : 10;
        } else if (cm.getType() == 1011) {
            return cm.isMyself() ? 14 : 11;
        } else if (cm.getType() == 1012) {
            return cm.isMyself() ? 15 : 12;
        } else {
            return 5;
        }
    }

    /**
     * True for the view types of the current user's text, picture, PDF and video rows (3, 4, 7, 8,
     * 17 and 18). Own call-status rows and own unknown-type rows are excluded, so getMessageStatus
     * never queries their status.
     */
    private boolean isMySendingMessage(ConversationMessage cm) {
        int viewType = getItemViewType(cm);
        return viewType == 3
                || viewType == 17
                || viewType == 18
                || viewType == 4
                || viewType == 7
                || viewType == 8;
    }


    public List<ConversationMessage> getData() {
        return data;
    }

    /**
     * Takes a data index, not an adapter position; in list mode, adapter position p is data index
     * p - 1. As with any BaseAdapter, notifyDataSetChanged is needed afterwards for the list to
     * redraw.
     */
    public void remove(int position) {
        this.data.remove(position);
    }

    public void remove(ConversationMessage cm) {
        this.data.remove(cm);
    }

    /**
     * Replaces the list reference used by every builder, by header sizing, and by later
     * getMessageStatus scans.
     */
    public void setData(List<ConversationMessage> data) {
        this.data = data;
    }

    public long getUnreadMsgCount() {
        return unreadMsgCount;
    }

    public void setUnreadMsgCount(long unreadMsgCount) {
        this.unreadMsgCount = unreadMsgCount;
    }

    public long getAckedStatusCount() {
        return ackedStatusCount;
    }

    public void setAckedStatusCount(long ackedStatusCount) {
        this.ackedStatusCount = ackedStatusCount;
    }

    public Long getMsgCount() {
        return msgCount;
    }

    public void setMsgCount(Long msgCount) {
        this.msgCount = msgCount;
    }

    public String getFirstTextMsgId() {
        return firstTextMsgId;
    }

    public void setFirstTextMsgId(String firstTextMsgId) {
        this.firstTextMsgId = firstTextMsgId;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Switches the selection boxes and the delivery indicators for rows bound after this call.
     * Rows already on screen change only after notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        animateWindow = true;
        // The handler is bound to the main looper, so the reset runs on the UI thread even when
        // setEditMode is called from another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateWindow = false;
            }
        }, 100);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Dispatch relies on getItemViewType, so a recycled convertView always comes from the same
        // builder and carries that builder's ViewHolder in its tag.
        int viewType = getItemViewType(position);

        if (viewType == 0) {
            return getViewPositionZero(position, parent);
        } else if (viewType == 1) {
            return getViewIncTextMsg(position, convertView, parent);
        } else if (viewType == 2) {
            return getViewIncPicMsg(position, convertView, parent);
        } else if (viewType == 3) {
            return getViewOutTextMsg(position, convertView, parent);
        } else if (viewType == 4) {
            return getViewOutPicMsg(position, convertView, parent);
        } else if (viewType == 98) {
            return getViewIncUnknown(position, convertView, parent);
        } else if (viewType == 99) {
            return getViewOutUnknown(position, convertView, parent);
        } else if (viewType == 6) {
            return getViewIncPdfMsg(position, convertView, parent);
        } else if (viewType == 7) {
            return getViewIncOwnPicMsg(position, convertView, parent);
        } else if (viewType == 8) {
            return getViewIncOwnPdfMsg(position, convertView, parent);
        } else if (viewType == 9) {
            return getSeperatorBarMsg(position, convertView, parent);
        } else if (viewType == 10 || viewType == 11 || viewType == 12) {
            return getViewIncAudioCallStatus(position, convertView, parent);
        } else if (viewType == 13 || viewType == 14 || viewType == 15) {
            return getViewOutAudioCallStatus(position, convertView, parent);
        } else if (viewType == 16) {
            return getViewIncVideoMsg(position, convertView, parent);
        } else if (viewType == 17) {
            return getViewOutVideoMsg(position, convertView, parent);
        } else if (viewType == 18) {
            return getViewIncOwnVideoMsg(position, convertView, parent);
        } else {
            // status change message
            return getViewStatusMsg(position, convertView, parent);
        }
    }


    //Add the load msg button and the ack button here!
    private View getViewPositionZero(int position, ViewGroup parent) {

        // Inflates a new header on every bind and ignores any recycled view. It stores the
        // header's progress bar and no-more label in fields that loadMoreMessages and
        // LoadEalierMessageTask use, so those fields always point at the most recently bound
        // header.
        View convertView = inflater.inflate(R.layout.conversation_top_loading, parent, false);
        if (!isFromMsgInfo) {

                progressBar = (ProgressBar) convertView
                        .findViewById(R.id.pg_con_top_loading);

                txtNoMore = (TextView) convertView.findViewById(R.id.tv_no_more);

                // tempCount is msgCount minus one when unread messages exist, and earlier messages
                // remain while tempCount exceeds data.size(). Example: msgCount 51, unreadMsgCount
                // 2 and 50 loaded gives 50, which is not greater, so nothing loads. With
                // unreadMsgCount 0 it gives 51 and loading starts.
                long tempCount = msgCount;

                if (unreadMsgCount > 0) {
                    tempCount = msgCount - 1;
                }

                if (tempCount > data.size()) {
                    // showLoadEarlierBtn is only ever turned on here. It stays on for later binds
                    // until setShowLoadEarlierBtn(false) is called.
                    this.showLoadEarlierBtn = true;
                }
            // Showing the header is what triggers loading; no button press is involved. Scrolling
            // the header into view starts LoadEalierMessageTask whenever more messages remain and
            // the thread was not started by the current user.
            if (!isNewThreadByMyself && showLoadEarlierBtn) {
                    loadMoreMessages(parent);
                } else {
                    txtNoMore.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    // The ack info panel appears only in the no-more branch, that is, once nothing
                    // more will be loaded and isAckMsgCreator is true.
                    if (isAckMsgCreator) {
                        RelativeLayout rlAckInfo = (RelativeLayout) convertView.findViewById(R.id.rl_ack_info);
                        rlAckInfo.setVisibility(View.VISIBLE);
                    }
                }
        }

        return convertView;
    }

    /**
     * The method is synchronized on the adapter, and the isRunning check stops a second header
     * bind from launching the shared task while a load is in progress. The task receives this
     * adapter, the data list reference, the header's parent and progress bar, and the current
     * counters and edit mode as values.
     */
    private synchronized void loadMoreMessages(ViewGroup parent) {

        LoadEalierMessageTask loadEalierMsgTask = LoadEalierMessageTask_.getInstance_(context);

        TalkSGUtil.d("Try to execute LoadEalierMessageTask  !!!");

        if (!loadEalierMsgTask.isRunning()) {

            TalkSGUtil.d("Execute LoadEalierMessageTask  !!!");

            // The spinner replaces the no-more label while the load runs.
            progressBar.setVisibility(View.VISIBLE);
            txtNoMore.setVisibility(View.GONE);

            loadEalierMsgTask.setActivity(activity);
            loadEalierMsgTask.setCurrentData(data);
            loadEalierMsgTask.setThreadId(threadId);
            loadEalierMsgTask.setResendHandler(resendHandler);
            loadEalierMsgTask.setmAdapter(this);
            loadEalierMsgTask.setParent(parent);
            loadEalierMsgTask.setProgressBar(progressBar);
            loadEalierMsgTask.setLoadEarlierTimes(loadEarlierTimes);

            //Set the Unread Msg Count
            loadEalierMsgTask.setUnreadMsgCount(unreadMsgCount);
            loadEalierMsgTask.setAckedStatusCount(ackedStatusCount);
            loadEalierMsgTask.setMsgCount(msgCount);

            loadEalierMsgTask.setEditMode(editMode);

            loadEalierMsgTask.execute();
        }
    }

    /**
     * Builds an incoming text row. The holder taken from convertView was created by this same
     * builder, so each field below is overwritten on every bind instead of relying on layout
     * defaults.
     */
    private View getViewIncTextMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final ConversationMessage cm = data.get(position - 1);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.incoming_conversation_msg, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView
                    .findViewById(R.id.tv_incoming_from);
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_incoming_msg);
            holder.tvEmoji = (MyFontTextView) convertView.findViewById(R.id.tv_incoming_emoji_msg);
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_msg);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_msg_select);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_message);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        // The message's estimated width is passed to the sender-name sizing, so the name line and
        // the text can share one bubble width.
        int estimated_length = ImageUtil.getEstimatedWidth(cm.getText(), 16, Typeface.DEFAULT);
        holder.tvFrom.setTextSize(16);

        // For threadType other than 1, the sender is a phone number looked up among the contacts.
        // The first match's display name is shown; with no match, the raw number is shown.
        if (threadType != 1) {
            List<Contact> list = contactHelper.getContactsByCanonicalPhone(cm.getFrom());
            Contact contact = null;
            if (list != null && list.size() != 0) {
                // pick the first one!!!
                contact = list.get(0);
            }

            if (contact != null) {
                holder.tvFrom.setText(contact.getDisplayName());
            } else {
                holder.tvFrom.setText(cm.getFrom());
            }

            // resizeMessageBubble runs later in this method and sets rlMsg and rlBubble again from
            // the text alone. Those two widths therefore come from the text, while tvFrom keeps
            // the width set here.
            adjustTxtMsgTvFromSize(holder.tvFrom, holder.rlMsg, holder.rlBubble, holder.tvFrom.getText().toString(),
                    estimated_length);

        } else {
            prepareTvFrom(holder, cm.getEfrom(), estimated_length, false);
        }

        setMessageIntoTextView(holder, cm.getText());

        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));

        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        resizeMessageBubble(cm.getText(), holder.rlMsg, holder.rlBubble);

        // Runs on every bind. The flags checked in sendMessageStatus keep repeated binds of the
        // same row from saving it again.
        doSendMsgReadStatus(cm);

        return convertView;
    }

    private View getViewOutTextMsg(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_msg, parent, false);

            holder = new ViewHolder();
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_outgoing_msg);
            holder.tvEmoji = (MyFontTextView) convertView.findViewById(R.id.tv_outgoing_emoji_msg);
            holder.rlMsg = (RelativeLayout) convertView
                    .findViewById(R.id.rl_outgoing_msg_area);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_outgoing_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_msg_select);
            holder.rlOutgoingStatus = (LinearLayout) convertView.findViewById(R.id.rl_outgoing_status);
            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_msg);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_message);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_msg_resend);
            holder.ivAckInfo = (ImageView) convertView.findViewById(R.id.iv_ack_info);
            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getOutCM picks the index for the current mode and sets the date line only in list mode.
        ConversationMessage outCM = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);

        if (threadType == 1) {

            // The ack-info icon marks only the first text message, and only when the current user
            // created it. Every other row keeps the status area visible, and any click listener on
            // that area is cleared.
            if (isAckMsgCreator && outCM.getId().equals(firstTextMsgId)) {
                holder.ivAckInfo.setVisibility(View.VISIBLE);
                holder.rlOutgoingStatus.setVisibility(View.VISIBLE);
            } else {
                holder.ivAckInfo.setVisibility(View.GONE);
                holder.rlOutgoingStatus.setVisibility(View.VISIBLE);
                holder.rlOutgoingStatus.setOnClickListener(null);
            }
        }

        setMessageIntoTextView(holder, outCM.getText());

        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        // setDeliveryStatus runs before initIbSelected. In edit mode it hides both the spinner and
        // the resend icon, so only the selection box remains.
        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, outCM, editMode);
        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);

        resizeMessageBubble(outCM.getText(), holder.rlMsg, holder.rlBubble);

        // When threadType is 1, this queries read status for the whole list, then writes this
        // row's status text from the message's current readStatus.
        doGetMsgStatus(outCM, holder.status);

        return convertView;
    }

    /**
     * Both views get an explicit visibility on every call, because a recycled holder may have
     * shown the other one last time. TalkSGUtil.shouldShowBigEmojis(text, 3) decides which: true
     * sends the text to tvEmoji at its layout size; false sends it to tvMsg at 16sp.
     */
    private void setMessageIntoTextView(ViewHolder holder, String text) {
        TextView os;
        boolean bigEmojis = TalkSGUtil.shouldShowBigEmojis(text, 3);
        if (bigEmojis) {
            holder.tvMsg.setVisibility(View.GONE);
            os = holder.tvEmoji;
        } else {
            holder.tvEmoji.setVisibility(View.GONE);
            holder.tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            os = holder.tvMsg;
        }
        os.setVisibility(View.VISIBLE);
        os.setText(text);
    }

    /**
     * Picture rows from other senders. Type 1001 loads the URL with the thumbnail suffix and type
     * 1004 loads the URL itself. A tap opens ImagePreviewPagerActivity_, except in message-info
     * mode.
     */
    private View getViewIncPicMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final ConversationMessage cm = data.get(position - 1);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.incoming_c_pic, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_incoming_pic_from);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_incoming_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_pic_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_pic_select);
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_pic);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        holder.tvFrom.setTextSize(16);

        if (threadType != 1) {

            List<Contact> list = contactHelper.getContactsByCanonicalPhone(cm.getFrom());
            Contact contact = null;
            if (list != null && list.size() != 0) {
                // pick the first one!!!
                contact = list.get(0);
            }

            if (contact != null) {
                holder.tvFrom.setText(contact.getDisplayName());
            } else {
                holder.tvFrom.setText(cm.getFrom());
            }
        } else {
            // The image width is passed as the width, and the isPic flag makes prepareTvFrom skip
            // its resizing, so the bubble keeps the width that loadImageIntoIv gives it.
            prepareTvFrom(holder, cm.getEfrom(), TalkSGConstants.IMAGE_WIDTH, true);
        }

        String imgUrl = cm.getImageURL();

        if (imgUrl != null) {

            if (cm.getType() == 1001) {
                loadThumbnailIntoIv(imgUrl, holder);

            } else if (cm.getType() == 1004) {
                loadImageIntoIv(imgUrl, holder);
            }

            setImageViewOnClickListener(holder.ivPic, cm);
            setImageViewOnLongClickListener(holder.ivPic, cm);
        }

        // The caption shows only for non-empty text; null and empty text both hide it.
        if (cm.getText() != null && cm.getText().length() > 0) {

            holder.tvCaption.setText(cm.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));
        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        doSendMsgReadStatus(cm);

        return convertView;
    }

    /**
     * The current user's picture rows without thumbnail bytes (view type 7). The image comes from
     * the URL as for incoming pictures, and the row also gets delivery state, selection and read
     * status.
     */
    private View getViewIncOwnPicMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_pic, parent, false);

            holder = new ViewHolder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.tvTimestamp = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_pic_select);

            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic_resend);

            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_status);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage outCM = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);

        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        String imgUrl = outCM.getImageURL();

        if (imgUrl != null) {

            if (outCM.getType() == 1001) {
                loadThumbnailIntoIv(imgUrl, holder);
            } else if (outCM.getType() == 1004) {
                loadImageIntoIv(imgUrl, holder);
            }

            setImageViewOnClickListener(holder.ivPic, outCM);
            setImageViewOnLongClickListener(holder.ivPic, outCM);
        }

        if (outCM.getText() != null && outCM.getText().length() > 0) {

            holder.tvCaption.setText(outCM.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, outCM, editMode);
        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);
        doGetMsgStatus(outCM, holder.status);

        return convertView;
    }

    /**
     * The current user's picture rows that carry thumbnail bytes (view type 4). Here the bytes are
     * drawn directly instead of fetching a thumbnail URL.
     */
    private View getViewOutPicMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_pic, parent, false);

            holder = new ViewHolder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.tvTimestamp = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_pic_select);

            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic_resend);

            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_status);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

            // On reuse, any pending Glide load for the old row is cancelled and its drawable
            // dropped, so neither a late result nor the previous picture appears on this row.
            GlideApp.with(activity).clear(holder.ivPic);
            holder.ivPic.setImageDrawable(null);
        }

        final ConversationMessage cm = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);

        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);

        if (cm.getType() == 1001) {

            // Type 1001 prefers the thumbnail bytes when they are non-empty and falls back to the
            // URL; type 1004 always loads the URL. The byte array reaches loadImageIntoIv's
            // generic branch.
            if (cm.getThumbnail() != null && cm.getThumbnail().length > 0) {

                loadImageIntoIv(cm.getThumbnail(), holder);

            } else {
                loadImageIntoIv(cm.getImageURL(), holder);
            }

        } else if (cm.getType() == 1004) {
            loadImageIntoIv(cm.getImageURL(), holder);
        }

        // The tap action is attached only when a URL exists, even if the thumbnail bytes drew the
        // picture, because the preview activity is opened by message id and thread.
        if (cm.getImageURL() != null) {

            if (!isFromMsgInfo) {
                holder.ivPic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = ImagePreviewPagerActivity_.intent(context)
                                .cid(cm.getId()).threadId(cm.getThreadId()).threadType(threadType).get();

                        context.startActivity(intent);
                    }
                });
            }

            setImageViewOnLongClickListener(holder.ivPic, cm);
        }

        if (cm.getText() != null && cm.getText().length() > 0) {

            holder.tvCaption.setText(cm.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, cm, editMode);
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, false);
        doGetMsgStatus(cm, holder.status);

        return convertView;
    }

    /**
     * Incoming video rows always show the URL's thumbnail variant. A tap anywhere on the bubble
     * opens the preview activity, without the availability checks the own-video builder makes.
     */
    private View getViewIncVideoMsg(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final ConversationMessage cm = data.get(position - 1);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.incoming_conversation_vid, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_incoming_pic_from);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_incoming_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_pic_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_pic_select);

            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_pic);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        holder.tvFrom.setTextSize(16);

        if (threadType != 1) {

            List<Contact> list = contactHelper.getContactsByCanonicalPhone(cm.getFrom());
            Contact contact = null;
            if (list != null && list.size() != 0) {
                // pick the first one!!!
                contact = list.get(0);
            }

            if (contact != null) {
                holder.tvFrom.setText(contact.getDisplayName());
            } else {
                holder.tvFrom.setText(cm.getFrom());
            }
        } else {
            prepareTvFrom(holder, cm.getEfrom(), TalkSGConstants.IMAGE_WIDTH, true);
        }

        String imgUrl = cm.getImageURL();

        if (imgUrl != null) {
            loadThumbnailIntoIv(imgUrl, holder);

            setIncomingVideoViewOnClickListener(holder.rlBubble, cm);
            setVideoViewOnLongClickListener(holder.rlBubble, cm);
        }

        if (cm.getText() != null && cm.getText().length() > 0) {

            holder.tvCaption.setText(cm.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));
        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        doSendMsgReadStatus(cm);

        return convertView;
    }

    /**
     * The current user's video rows without thumbnail bytes (view type 18). They load the URL's
     * thumbnail variant, and a tap on the bubble plays the video directly, as for incoming videos.
     */
    private View getViewIncOwnVideoMsg(int position, View convertView,
                                       ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_vid, parent, false);

            holder = new ViewHolder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.tvTimestamp = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_pic_select);

            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic_resend);

            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_status);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage outCM = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);
        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        String imgUrl = outCM.getImageURL();

        if (imgUrl != null) {

            loadThumbnailIntoIv(imgUrl, holder);

            setIncomingVideoViewOnClickListener(holder.rlBubble, outCM);
            setVideoViewOnLongClickListener(holder.rlBubble, outCM);
        }

        if (outCM.getText() != null && outCM.getText().length() > 0) {

            holder.tvCaption.setText(outCM.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, outCM, editMode);
        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);

        doGetMsgStatus(outCM, holder.status);

        return convertView;
    }

    /**
     * The current user's video rows that carry thumbnail bytes (view type 17). A tap on the image
     * checks that the video is still available before playing it.
     */
    private View getViewOutVideoMsg(int position, View convertView,
                                    ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_vid, parent, false);

            holder = new ViewHolder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.tvTimestamp = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_pic_select);

            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic_resend);

            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_status);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

            GlideApp.with(activity).clear(holder.ivPic);
            holder.ivPic.setImageDrawable(null);
        }

        final ConversationMessage cm = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);

        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);

        // Loads the thumbnail bytes without a check, because view type 17 is chosen only when
        // getThumbnail() is non-null.
        loadImageIntoIv(cm.getThumbnail(), holder);

        if (cm.getImageURL() != null) {
            if (!isFromMsgInfo) {
                holder.ivPic.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String imgUrl = cm.getImageURL();
                        TalkSGUtil.i(imgUrl);
                        if (imgUrl == null) return;

                        // An http URL is first checked for a locally cached copy from
                        // CameraUtil.getLocalVideoFromUrl. If none exists and TalkSGUtil.isExpired
                        // reports the message as too old, a toast replaces playback. content: URIs
                        // skip all checks. Any other string is treated as a file path, and the
                        // file must still exist.
                        if (imgUrl.startsWith("http")) {
                            File localVideo = CameraUtil.getLocalVideoFromUrl(context, imgUrl);
                            if (!localVideo.exists()) {
                                if (TalkSGUtil.isExpired(DateUtil.getCurrentDate(), cm.getTimestamp())) {
                                    TalkSGUtil.postToastMessage(context, "The video is expired.", Toast.LENGTH_SHORT);
                                    return;
                                }
                            }

                        } else if(!imgUrl.startsWith("content:")){

                            if ( !new File(imgUrl).exists() ){

                                TalkSGUtil.postToastMessage(context, "Video Deleted!", Toast.LENGTH_SHORT);
                                return;
                            }

                        }

                        playVideo(cm);
                    }

                });
            }
            // The long press goes on the image itself here, while the other two video builders put
            // it on the bubble.
            setVideoViewOnLongClickListener(holder.ivPic, cm);
        }

        if (cm.getText() != null && cm.getText().length() > 0) {

            holder.tvCaption.setText(cm.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);

        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, cm, editMode);
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, false);
        doGetMsgStatus(cm, holder.status);

        return convertView;
    }

    /**
     * Incoming PDF rows reuse the incoming picture layout. They show the bundled pdf75 drawable as
     * the image and open the document in a browser on tap.
     */
    private View getViewIncPdfMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final ConversationMessage cm = data.get(position - 1);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.incoming_c_pic, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_incoming_pic_from);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_incoming_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_pic_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_pic_select);

            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        holder.tvFrom.setTextSize(16);

        if (threadType != 1) {

            List<Contact> list = contactHelper.getContactsByCanonicalPhone(cm.getFrom());
            Contact contact = null;
            if (list != null && list.size() != 0) {
                // pick the first one!!!
                contact = list.get(0);
            }

            if (contact != null) {
                holder.tvFrom.setText(contact.getDisplayName());
            } else {
                holder.tvFrom.setText(cm.getFrom());
            }
        } else {
            prepareTvFrom(holder, cm.getEfrom(), TalkSGConstants.IMAGE_WIDTH, true);
        }

        String imgUrl = cm.getImageURL();

        if (imgUrl != null) {

            // The resource id takes loadImageIntoIv's Integer branch; the PDF's own URL only feeds
            // the tap action.
            loadImageIntoIv(R.drawable.pdf75, holder);
            preparePdfView(holder.ivPic, imgUrl);
        }

        // Unlike picture rows, an empty but non-null caption still makes the caption view visible
        // here.
        if (cm.getText() != null) {
            holder.tvCaption.setText(cm.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);
        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));

        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        doSendMsgReadStatus(cm);

        return convertView;
    }

    /**
     * The current user's PDF rows (view type 8) share the outgoing picture layout. They take rlPic
     * from rl_outgoing_pic, whereas the picture builders bind og_pic to both rlPic and rlBubble.
     */
    private View getViewIncOwnPdfMsg(int position, View convertView,
                                     ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_pic, parent, false);

            holder = new ViewHolder();
            holder.rlPic = (RelativeLayout) convertView.findViewById(R.id.rl_outgoing_pic);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic);
            holder.tvCaption = (TextView) convertView.findViewById(R.id.tv_caption);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_pic_select);

            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_pic);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_pic);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_pic_resend);

            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_pic_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage outCM = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);
        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        String imgUrl = outCM.getImageURL();

        if (imgUrl != null) {
            loadImageIntoIv(R.drawable.pdf75, holder);
            preparePdfView(holder.ivPic, imgUrl);
        }

        if (outCM.getText() != null) {

            holder.tvCaption.setText(outCM.getText());
            holder.tvCaption.setVisibility(View.VISIBLE);
        } else {
            holder.tvCaption.setVisibility(View.GONE);
        }

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, outCM, editMode);
        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);

        doGetMsgStatus(outCM, holder.status);

        return convertView;
    }

    /**
     * Fallback row for known type codes that have no dedicated view type (view type 5). It shows
     * only a date line and the message text.
     */
    private View getViewStatusMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.conversation_status_change, parent, false);

            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_status_change_date);
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_status_change_text);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationMessage cm = data.get(position - 1);

        setTvDate(holder, position);

        holder.tvMsg.setText(cm.getText());

        return convertView;
    }

    /**
     * Outgoing bubbles are blue when threadType is 1 and green otherwise; incoming bubbles keep
     * their layout's background.
     */
    private void setBubbleBackground(RelativeLayout rlBubble) {
        if (threadType != 1) {
            rlBubble.setBackgroundResource(R.drawable.out_speechbubble_green);
        } else {
            rlBubble.setBackgroundResource(R.drawable.out_speechbubble_blue);
        }
    }

    /**
     * Separator rows show the message text in the seperator_status_msg layout. Type 901 rows hide
     * the date line; any other type would show it through setTvDate.
     */
    private View getSeperatorBarMsg(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.seperator_status_msg, parent, false);

            holder = new ViewHolder();
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_status_change_date);

            holder.tvMsg = (MyFontTextView) convertView.findViewById(
                    R.id.tv_seperator_msg);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage cm = data.get(position - 1);

        if (cm.getType() != 901) {
            setTvDate(holder, position);
        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

        holder.tvMsg.setText(cm.getText());
        return convertView;
    }

    /**
     * Call-status rows from other senders. Type 1010 shows the message's own text with no callback
     * link. Type 1011 shows the missed-call string and any other code the failed-call string; both
     * show a callback link that posts to callHandler unless isCalleeOnly.
     */
    private View getViewIncAudioCallStatus(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.incoming_audio_call_msg, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_incoming_from);
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_incoming_call_status);
            holder.tvCallBack = (MyFontTextView) convertView.findViewById(R.id.tv_callback);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_msg_select);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_message);
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_msg);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage cm = data.get(position - 1);

        setTvDate(holder, position);
        String txtCallStatus;

        if (cm.getType() == 1010) {
            txtCallStatus = cm.getText();
            holder.tvCallBack.setVisibility(View.GONE);
        } else {
            if (cm.getType() == 1011) {
                txtCallStatus = context.getString(R.string.audio_call_missed_msg);
            } else {
                txtCallStatus = context.getString(R.string.audio_call_failed_msg);
            }
            holder.tvCallBack.setVisibility(View.VISIBLE);

            if (isCalleeOnly) {
                holder.tvCallBack.setOnClickListener(null);
                holder.tvCallBack.setTextColor(context.getResources().getColor(R.color.dark_grey));
            } else {
                holder.tvCallBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callHandler.sendEmptyMessage(0);
                    }
                });
            }
        }

        int estimated_length = ImageUtil.getEstimatedWidth(txtCallStatus, 16, Typeface.DEFAULT);
        holder.tvFrom.setTextSize(16);

        // Sender naming always goes through prepareTvFrom here, whatever the threadType, using the
        // call text's estimated width.
        prepareTvFrom(holder, cm.getEfrom(), estimated_length, false);

        holder.tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        holder.tvMsg.setText(txtCallStatus);
        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));
        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        // resizeMessageBubble runs after prepareTvFrom and resets rlMsg and rlBubble from the call
        // text's width alone.
        resizeMessageBubble(txtCallStatus, holder.rlMsg, holder.rlBubble);

        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);

        return convertView;
    }

    /**
     * The current user's call-status rows. They follow the incoming builder's rules, but use the
     * _c variant of the missed-call string and the thread's outgoing bubble background.
     */
    private View getViewOutAudioCallStatus(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_audio_call_msg, parent, false);

            holder = new ViewHolder();
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_outgoing_call_status);
            holder.tvCallBack = (MyFontTextView) convertView.findViewById(R.id.tv_callback);
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_outgoing_call_status);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_outgoing_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_msg_select);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_message);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage outCM = getOutCM(holder, position);

        String text;
        if (outCM.getType() == 1010) {
            text = outCM.getText();
            holder.tvCallBack.setVisibility(View.GONE);
        } else {
            if (outCM.getType() == 1011) {
                text = context.getString(R.string.audio_call_missed_msg_c);
            } else {
                text = context.getString(R.string.audio_call_failed_msg);
            }
            holder.tvCallBack.setVisibility(View.VISIBLE);

            if (isCalleeOnly) {
                holder.tvCallBack.setOnClickListener(null);
                holder.tvCallBack.setTextColor(context.getResources().getColor(R.color.dark_grey));
            } else {
                holder.tvCallBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callHandler.sendEmptyMessage(0);
                    }
                });
            }
        }

        setBubbleBackground(holder.rlBubble);

        holder.tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        holder.tvMsg.setText(text);

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);
        resizeMessageBubble(text, holder.rlMsg, holder.rlBubble);

        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        return convertView;
    }

    /**
     * Builds a compact missed-call row from the in_audio_call_miss_status_msg layout. The whole
     * rlMsg area posts an empty message to callHandler unless isCalleeOnly.
     */
    private View getViewIncAudioCallMissStatus(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.in_audio_call_miss_status_msg, parent, false);

            holder = new ViewHolder();
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_audio_call);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.status = (TextView) convertView.findViewById(R.id.tv_audio_call);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_audio_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConversationMessage cm = data.get(position - 1);

        setTvDate(holder, position);

        String txtCallStatus = context.getString(R.string.audio_call_missed_msg);
        holder.status.setText(txtCallStatus);

        if (isCalleeOnly) {
            holder.rlMsg.setOnClickListener(null);
        } else {
            holder.rlMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callHandler.sendEmptyMessage(0);
                }
            });
        }

        return convertView;
    }

    /**
     * Outgoing counterpart of the compact missed-call row, using the _c string. Its tap action is
     * attached without checking isCalleeOnly.
     */
    private View getViewOutAudioCallMissStatus(int position, View convertView, ViewGroup parent) {

        final ConversationMessage cm = data.get(position - 1);

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.out_audio_call_miss_status_msg, parent, false);

            holder = new ViewHolder();
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_audio_call);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.status = (TextView) convertView.findViewById(R.id.tv_audio_call);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_audio_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        String txtCallStatus = context.getString(R.string.audio_call_missed_msg_c);
        holder.status.setText(txtCallStatus);

        holder.rlMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callHandler.sendEmptyMessage(0);
            }
        });

        return convertView;
    }

    /**
     * Compact failed-call row. It follows the same isCalleeOnly rule as the incoming missed-call
     * row.
     */
    private View getViewIncAudioCallFailStatus(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.in_audio_call_fail_status_msg, parent, false);

            holder = new ViewHolder();
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_audio_call);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.status = (TextView) convertView.findViewById(R.id.tv_audio_call);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_audio_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        String txtCallStatus = context.getString(R.string.audio_call_failed_msg);

        if (isCalleeOnly) {
            holder.rlMsg.setOnClickListener(null);
        } else {
            holder.rlMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callHandler.sendEmptyMessage(0);
                }
            });
        }

        holder.status.setText(txtCallStatus);

        return convertView;
    }

    /**
     * Outgoing compact failed-call row; its tap action always posts to callHandler.
     */
    private View getViewOutAudioCallFailStatus(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.out_audio_call_fail_status_msg, parent, false);

            holder = new ViewHolder();
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_audio_call);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.status = (TextView) convertView.findViewById(R.id.tv_audio_call);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_audio_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        String txtCallStatus = context.getString(R.string.audio_call_failed_msg);

        holder.rlMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callHandler.sendEmptyMessage(0);
            }
        });

        holder.status.setText(txtCallStatus);

        return convertView;
    }


    /**
     * Takes an adapter position, not a data index. TalkSGUtil.needsSetDate receives the list and
     * the position, and when it returns true, the date of data index position - 1 is shown. The
     * else branch is needed because a recycled holder may still show an earlier row's date.
     */
    private void setTvDate(ViewHolder holder, int position) {

        if (TalkSGUtil.needsSetDate(data, position)) {

            ConversationMessage cm = this.data.get(position - 1);
            holder.tvDate.setVisibility(View.VISIBLE);
            holder.tvDate.setText(DateUtil.formatDate(cm.getTimestamp()));

        } else {
            holder.tvDate.setVisibility(View.GONE);
        }

    }

    /**
     * Delivery status 0 hides both indicators, 1 shows the spinner, and any other value shows the
     * resend icon. The editMode argument is applied last and overrides all three cases.
     */
    private void setDeliveryStatus(final ProgressBar pbSendingStatus, final ImageView ivResend,
                                   final ConversationMessage cm, boolean editMode) {

        switch (cm.getDeliveryStatus()) {
            case 0:
                pbSendingStatus.setVisibility(View.GONE);
                ivResend.setVisibility(View.GONE);
                break;
            case 1:
                pbSendingStatus.setVisibility(View.VISIBLE);
                ivResend.setVisibility(View.GONE);
                break;
            default:
                pbSendingStatus.setVisibility(View.GONE);
                ivResend.setVisibility(View.VISIBLE);
                if (!isFromMsgInfo) {
                    ivResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Tapping resend switches the row to the spinner at once and posts a
                            // Message whose data bundle holds msgId. Whatever the resend handler
                            // does, the row shows the message's real status again at its next
                            // bind.
                            pbSendingStatus.setVisibility(View.VISIBLE);
                            ivResend.setVisibility(View.GONE);

                            Message msg = new Message();
                            msg.getData().putString("msgId", cm.getId());
                            resendHandler.sendMessage(msg);
                        }
                    });
                }
                break;
        }

        if (editMode) {
            ivResend.setVisibility(View.GONE);
            pbSendingStatus.setVisibility(View.GONE);
        }

    }

    /**
     * Shows selection boxes only in edit mode. The isIncoming flag does not change the result.
     */
    private void initIbSelected(final ImageView ibSelected, final String msgId,
                                final ViewHolder holder, final boolean isIncoming) {

        if (editMode) {

            ibSelected.setVisibility(View.VISIBLE);

            // The tick state comes from delSet by message id, not from the recycled view, so a
            // reused row shows the right state.
            if (delSet.contains(msgId)) {
                ibSelected.setSelected(true);
            } else {
                ibSelected.setSelected(false);
            }


            if (!isFromMsgInfo) {

                ibSelected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each toggle updates delSet first, then sends deleteHandler the new state
                        // under is_checked. The message carries only that boolean, so the handler
                        // must read delSet for the ids.
                        Message msg = new Message();
                        Bundle resendBundle = new Bundle();
                        msg.setData(resendBundle);

                        if (ibSelected.isSelected()) {
                            ibSelected.setSelected(false);

                            delSet.remove(msgId);
                            resendBundle.putBoolean("is_checked", false);

                        } else {
                            ibSelected.setSelected(true);

                            delSet.add(msgId);
                            resendBundle.putBoolean("is_checked", true);
                        }
                        deleteHandler.sendMessage(msg);
                    }
                });

            }

        } else {

            ibSelected.setVisibility(View.GONE);
        }

    }

    /**
     * Names and colors the sender from an EnterpriseRecipient, which may be null or lack a contact
     * duo. In that case the name is empty and the color uses the key "0".
     */
    private void prepareTvFrom(final ViewHolder holder, final EnterpriseRecipient er, final int estimated_length,
                               boolean isPic) {

        String contactId = null;
        holder.tvFrom.setText(er != null && er.getContactDuo() != null ? er.getContactDuo().getName() : "");

        // Alias cycling is offered only when the linked-contact cache has an entry under
        // er.getContactId() and the adapter is not in message-info mode.
        if (er != null && er.getContactDuo() != null
                && enAddressBookCacheUtil.getEnLinkedContactDuosCache().containsKey(er.getContactId()) && !isFromMsgInfo) {

            holder.tvFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<EnterpriseLinkedContactDuo> editableLinkedContactName =
                            (List<EnterpriseLinkedContactDuo>) enAddressBookCacheUtil.getEnLinkedContactDuosCache()
                                    .get(er.getContactId());

                    // cycle through the name and each linked alias
                    if (holder.tvFrom.getText().toString().equals(er.getContactDuo().getName())) {
                        holder.tvFrom.setText(editableLinkedContactName.get(0).getLabelAlias());
                    } else {
                        // Example with aliases A and B. The name is shown first; a tap shows A, at
                        // index 0. The next tap finds index 0, which is below size - 1, and shows
                        // B. The tap after that finds index 1, which equals size - 1, so the name
                        // returns.
                        int index = TalkSGUtil.getIndexOfEnLinkedContactAlias(editableLinkedContactName,
                                holder.tvFrom.getText().toString());
                        if (index < editableLinkedContactName.size() - 1) {
                            holder.tvFrom.setText(editableLinkedContactName.get(index + 1).getLabelAlias());
                        } else {
                            holder.tvFrom.setText(er.getContactDuo().getName());
                        }
                    }

                }
            });

            // This blue or black color is replaced a few lines below by the per-contact color,
            // which is applied on every path.
            holder.tvFrom.setTextColor(context.getResources().getColor(R.color.toktok_blue));
        } else {
            holder.tvFrom.setTextColor(context.getResources().getColor(R.color.black));
            holder.tvFrom.setOnClickListener(null);
        }

        // The color key uses the duo's own contact id, while the cache check above uses
        // er.getContactId().
        if (er != null && er.getContactDuo() != null) {
            contactId = er.getContactDuo().getContactId();
        } else {
            contactId = "0";
        }

        if (!colorMap.containsKey(contactId)) {
            colorMap.put(contactId, TokTokUtil_.getInstance_(context).calculateRandomColor(contactId));
        }

        holder.tvFrom.setTextColor(colorMap.get(contactId));

        //Keep the same size with the picture!
        if (isPic) return;

        // Text rows pass the message's estimated width, so the name and the message share one
        // width; picture rows have already returned above.
        adjustTxtMsgTvFromSize(holder.tvFrom, holder.rlMsg, holder.rlBubble, holder.tvFrom.getText().toString(),
                estimated_length);

    }

    /**
     * Adds 50 dp of bubble padding to the text's estimated width, then clamps the result. With
     * MAX_WIDTH 288 and MIN_WIDTH 144: an estimate of 60 becomes 110, below the minimum, so
     * MIN_WIDTH_PIXEL is used. An estimate of 200 becomes 250 and is converted as is. An estimate
     * of 300 becomes 350 and is capped at MAX_WIDTH_PIXEL.
     */
    private void resizeMessageBubble(String text, RelativeLayout rlMsg, RelativeLayout rlBubble) {

        int background_bubble_space = 50;
        int estimated_length = ImageUtil.getEstimatedWidth(text, 16, Typeface.DEFAULT) + background_bubble_space;

        if (estimated_length > TalkSGConstants.MAX_WIDTH) {

            rlMsg.getLayoutParams().width = TalkSGConstants.MAX_WIDTH_PIXEL;
            rlBubble.getLayoutParams().width = TalkSGConstants.MAX_WIDTH_PIXEL;

        } else if (estimated_length < TalkSGConstants.MIN_WIDTH) {

            rlMsg.getLayoutParams().width = TalkSGConstants.MIN_WIDTH_PIXEL;
            rlBubble.getLayoutParams().width = TalkSGConstants.MIN_WIDTH_PIXEL;

        } else {

            int estimated_length_pixel = ImageUtil.dipToPixels(context, estimated_length);

            rlMsg.getLayoutParams().width = estimated_length_pixel;
            rlBubble.getLayoutParams().width = estimated_length_pixel;
        }

        rlMsg.requestLayout();
        rlBubble.requestLayout();
    }

    /**
     * Picks the wider of the sender name (its estimate plus 50 dp) and the passed message
     * estimate, then clamps it to the dp bounds, assigning the pixel value. Example with bounds
     * 144 to 288: a name estimate of 40 gives 90; a message estimate of 120 is larger, so 120
     * wins, but it is below 144, so MIN_WIDTH_PIXEL is applied. The result is also set as tvFrom's
     * own width.
     */
    private void adjustTxtMsgTvFromSize(TextView tvFrom, RelativeLayout rlMsg,
                                        RelativeLayout rlBubble, CharSequence tvFromText, int estimated_from_msg) {

        int space_from_box = 50;

        String text;

        if (tvFromText == null) {
            text = null;
        } else {
            text = tvFromText.toString();
        }

        int estimated_length = ImageUtil.getEstimatedWidth(text, 16, Typeface.DEFAULT) + space_from_box;
        int estimated_length_pixel = ImageUtil.dipToPixels(context, estimated_length);
        int estimated_from_msg_pixel = ImageUtil.dipToPixels(context, estimated_from_msg);

        // On a tie the message estimate is used, because the comparison is less-or-equal.
        if (estimated_length <= estimated_from_msg) {
            estimated_length_pixel = estimated_from_msg_pixel;
            estimated_length = estimated_from_msg;
        }

        if (estimated_length > TalkSGConstants.MAX_WIDTH) {

            estimated_length_pixel = TalkSGConstants.MAX_WIDTH_PIXEL;

        } else if (estimated_length < TalkSGConstants.MIN_WIDTH) {

            estimated_length_pixel = TalkSGConstants.MIN_WIDTH_PIXEL;

        }

        rlMsg.getLayoutParams().width = estimated_length_pixel;
        rlBubble.getLayoutParams().width = estimated_length_pixel;

        tvFrom.setWidth(estimated_length_pixel);
        rlMsg.requestLayout();
        rlBubble.requestLayout();
    }

    /**
     * Requests the thumbnail variant by appending "_t" to the URL, so a URL such as .../abc loads
     * .../abc_t.
     */
    private void loadThumbnailIntoIv(String imgUrl, ViewHolder holder) {
        TalkSGUtil.d("thumbnail loadImageIntoIv url=" + imgUrl);

        loadImageIntoIv(imgUrl + "_t", holder);
    }

    /**
     * Sizes the picture views before loading, so every image row has a fixed IMAGE_WIDTH by
     * IMAGE_HEIGHT frame with a centre crop, whatever the source. It requires a holder whose
     * ivPic, rlPic and rlBubble are all set, which each calling builder ensures.
     */
    private void loadImageIntoIv(Object obj, ViewHolder holder) {

        TalkSGUtil.d("loadImageIntoIv obj=" + obj);

        holder.ivPic.getLayoutParams().width = TalkSGConstants.IMAGE_WIDTH;
        holder.ivPic.getLayoutParams().height = TalkSGConstants.IMAGE_HEIGHT;

        holder.ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

        holder.rlPic.getLayoutParams().width = TalkSGConstants.IMAGE_WIDTH;
        holder.rlBubble.getLayoutParams().width = TalkSGConstants.IMAGE_WIDTH;
        holder.rlBubble.requestLayout();
        holder.rlPic.requestLayout();
        holder.ivPic.requestLayout();

        // The three calls reach ImageUtil.loadImage overloads for a String (URL or path), an int
        // resource id, and a general object; thumbnail byte arrays take the last one.
        if (obj instanceof String) {

            ImageUtil.loadImage(activity, (String) obj,
                    TalkSGConstants.IMAGE_WIDTH, TalkSGConstants.IMAGE_HEIGHT, holder.ivPic);

        } else if (obj instanceof Integer) {

            ImageUtil.loadImage(activity, ((Integer) obj).intValue(),
                    TalkSGConstants.IMAGE_WIDTH, TalkSGConstants.IMAGE_HEIGHT, holder.ivPic);
        } else {
            ImageUtil.loadImage(activity, obj,
                    TalkSGConstants.IMAGE_WIDTH, TalkSGConstants.IMAGE_HEIGHT, holder.ivPic);
        }

    }


    /**
     * Plays on any tap of the given view, with no expiry or file checks.
     */
    private void setIncomingVideoViewOnClickListener(View view, final ConversationMessage cm) {

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playVideo(cm);
            }
        });
    }

    /**
     * Video playback opens the same ImagePreviewPagerActivity_ used for pictures, keyed by message
     * id, thread id and threadType.
     */
    private void playVideo(ConversationMessage cm) {
        Intent intent = ImagePreviewPagerActivity_.intent(context)
                .cid(cm.getId()).threadId(cm.getThreadId()).threadType(threadType).get();

        context.startActivity(intent);
    }

    /**
     * Makes the same availability checks as the inline listener in getViewOutVideoMsg, except that
     * every non-http URL, content: URIs included, is tested as a file path.
     */
    private void setOutgoingVideoViewOnClickListener(ImageView ivPic,
                                                     final ConversationMessage cm) {
        if (!isFromMsgInfo) {

            ivPic.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    String imgUrl = cm.getImageURL();
                    TalkSGUtil.i(imgUrl);
                    if (imgUrl == null) return;

                    if (imgUrl.startsWith("http")) {
                        File localVideo = CameraUtil.getLocalVideoFromUrl(context, imgUrl);

                        if (!localVideo.exists()) {
                            if (TalkSGUtil.isExpired(DateUtil.getCurrentDate(), cm.getTimestamp())) {
                                TalkSGUtil.postToastMessage(context, "The video is expired.", Toast.LENGTH_SHORT);
                                return;
                            }
                        }

                    } else if ( ! new File(imgUrl).exists()) {

                        TalkSGUtil.postToastMessage(context, "Video Deleted!", Toast.LENGTH_SHORT);
                        return;
                    }

                    playVideo(cm);
                }

            });
        }
    }

    private void setImageViewOnClickListener(ImageView ivPic,
                                             final ConversationMessage cm) {
        if (!isFromMsgInfo) {
            ivPic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = ImagePreviewPagerActivity_.intent(context)
                            .cid(cm.getId()).threadId(cm.getThreadId()).threadType(threadType).get();

                    context.startActivity(intent);
                }
            });

        }

    }

    /**
     * Returns false, so the long press is reported as not consumed.
     */
    private void setImageViewOnLongClickListener(ImageView ivPic, ConversationMessage cm) {

        ivPic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });

    }

    private void setVideoViewOnClickListener(View view,
                                             final ConversationMessage cm) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = ImagePreviewPagerActivity_.intent(context)
                        .cid(cm.getId()).threadId(cm.getThreadId()).threadType(threadType).get();

                context.startActivity(intent);
            }
        });
    }

    private void setVideoViewOnLongClickListener(View view, ConversationMessage cm) {

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

    }

    private void setMsgBubbleOnLongClickListener(RelativeLayout rlMsg, final ConversationMessage cm,
                                                 int position) {

        rlMsg.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {
                return false;
            }
        });
    }

    /**
     * Opens the PDF through the Google Docs viewer. The URL is percent-encoded as UTF-8, appended
     * to the viewer's url parameter, and handed to whichever app handles ACTION_VIEW. Every Java
     * platform supports UTF-8, so the catch only logs.
     */
    private void preparePdfView(ImageView ivPdf, final String imgUrl) {
        if (!isFromMsgInfo) {

            ivPdf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        String encoded = URLEncoder.encode(imgUrl, "UTF-8");

                        String googleDocUrl =
                                "http://docs.google.com/viewer?url=" + encoded;

                        TalkSGUtil.i("google doc pdf url = " + googleDocUrl);

                        Uri pdfUrl = Uri.parse(googleDocUrl);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, pdfUrl);

                        context.startActivity(browserIntent);

                    } catch (UnsupportedEncodingException e) {
                        TalkSGUtil.e("no utf-8 encoding!?", e);
                    }
                }
            });
        }

    }

    /**
     * Lets LoadEalierMessageTask or another caller turn the auto-loading header off once nothing
     * more remains; getViewPositionZero can only turn it on.
     */
    public void setShowLoadEarlierBtn(boolean showLoadEarlierBtn) {
        this.showLoadEarlierBtn = showLoadEarlierBtn;
    }

    /**
     * Read receipts are sent only when threadType is 1; other threads send nothing from here.
     */
    private void doSendMsgReadStatus(ConversationMessage cm) {

        if (threadType == 1) {

            sendMessageStatus(cm);
        }
    }

    private void sendMessageStatus(ConversationMessage cm) {
        // A message already marked as sent is skipped. The try flag is saved once through
        // EnConversationHelper, so binding the same row again does not write it again. The message
        // is then handed to the lazily fetched EnSetMsgLstStatusTask with eid and myId.
        if (cm.isSentStatus()) {
            return;
        }

        if (!cm.isTrySentStatus()) {
            cm.setTrySentStatus(true);
            EnConversationHelper_.getInstance_(context).createOrUpdateMessage(cm);
        }

        if (enSetMsgLstStatusTask == null) {
            enSetMsgLstStatusTask = EnSetMsgLstStatusTask_.getInstance_(context);
        }

        enSetMsgLstStatusTask.setMessage(cm, eid, myId, false);
    }

    private void doGetMsgStatus(ConversationMessage cm, TextView status) {

        TalkSGUtil.d("doGetMsgStatus !!!! " + cm.getId());

        // Status queries run only when threadType is 1 and the adapter is not in message-info
        // mode, but the status text is written in every case.
        if (threadType == 1 && !isFromMsgInfo) {

            getMessageStatus();

        }

        setMessageReadStatusIntoBubble(cm, status);

    }

    /**
     * Collects the current user's messages that were delivered (status 0), are text, picture, PDF
     * or video rows per isMySendingMessage, and are not yet all-read. It returns early when none
     * qualify, so hasNewMsg is then kept for a later call.
     */
    private void getMessageStatus() {
        List<ConversationMessage> outgoingMessageList = new ArrayList<>();

        for (ConversationMessage cm : data) {

            if (cm != null && cm.isMyself() && cm.getDeliveryStatus() == 0
                    && isMySendingMessage(cm) && !cm.isAllRead()) {

                TalkSGUtil.d("add into GetMsgStatus !!!! " + cm.getId() + ", text=" + cm.getText());

                outgoingMessageList.add(cm);
            }
        }

        if (outgoingMessageList.isEmpty()) {
            return;
        }

        if (enGetMsgLstStatusTask == null) {
            enGetMsgLstStatusTask = EnGetMsgLstStatusTask_.getInstance_(context);

            // A Handler built with no looper attaches to the calling thread's looper. It is
            // created inside getView, so it runs on the main thread, where notifyDataSetChanged
            // has to run.
            Handler dataChangeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    // log the last five messages
                    for (int i = data.size(); i > data.size() - 5 && i > 0; i--) {
                        TalkSGUtil.d("enGetMsgLstStatusTask " + data.get(i - 1) + ", id=" + data.get(i - 1).getId()
                                + ", status=" + data.get(i - 1).getReadStatus());
                    }

                    notifyDataSetChanged();
                }
            };
            // The handler and adapter are attached only once, when the task is first fetched;
            // later calls only replace the message list.
            enGetMsgLstStatusTask.setDataChangeHandler(dataChangeHandler);
            enGetMsgLstStatusTask.setAdapter(this);
        }

        //Set all messages that requires GetMsgStatus
        enGetMsgLstStatusTask.setMessage(eid, myId, hasNewMsg, outgoingMessageList);

        if (hasNewMsg) {
            hasNewMsg = false;
        }
    }

    /**
     * Writes the row's status text. A message not yet delivered (status not 0) gets an empty grey
     * label. Otherwise an empty or null readStatus reads " Sent", and the text always starts with
     * a space.
     */
    private void setMessageReadStatusIntoBubble(ConversationMessage cm, TextView status) {

        TalkSGUtil.d("setMsgStatusIntoBubble !!!! " + cm.getId());

        if (cm.getDeliveryStatus() != 0) {
            status.setText("");
            status.setTextColor(context.getResources().getColor(R.color.dark_grey));
            return;
        }

        String readStatus = cm.getReadStatus();

        StringBuilder sb = new StringBuilder(" ");

        if (readStatus == null || readStatus.isEmpty()) {
            sb.append("Sent");
            status.setTextColor(context.getResources().getColor(R.color.dark_grey));

        } else {

            // format is "<status>=<percentage>"
            String[] splits = readStatus.split("=");

            // readStatus must have the form kind=integer; a missing or non-numeric value after the
            // "=" makes the split or parseInt throw. Examples: read=40 gives " 40% Read" in grey,
            // read=100 gives " Read" in blue, fetch=60 gives " 60% Delivered", and ack=100 gives "
            // Acknowledged" in blue. Any unrecognised kind is shown like ack.
            int readNumber = Integer.parseInt(splits[1]);

            switch (splits[0]) {

                case "read":
                    if (readNumber < 100) {
                        sb.append(readNumber);
                        sb.append("% ");
                        status.setTextColor(context.getResources().getColor(R.color.dark_grey));
                    } else {

                        status.setTextColor(context.getResources().getColor(R.color.toktok_blue));
                    }
                    sb.append("Read");
                    break;
                case "fetch":
                    sb.append(readNumber);
                    sb.append("% Delivered");
                    status.setTextColor(context.getResources().getColor(R.color.dark_grey));
                    break;
                case "ack":
                default:
                    if (readNumber < 100) {
                        sb.append(readNumber);
                        sb.append("% ");
                        status.setTextColor(context.getResources().getColor(R.color.dark_grey));
                    } else {

                        status.setTextColor(context.getResources().getColor(R.color.toktok_blue));
                    }
                    sb.append("Acknowledged");
                    break;
            }
        }

        status.setText(sb.toString());
    }


    /**
     * Stops whichever status tasks this adapter fetched; tasks that were never created are
     * skipped.
     */
    public void endTask() {
        if (enGetMsgLstStatusTask != null) {
            enGetMsgLstStatusTask.endTask();
        }

        if (enSetMsgLstStatusTask != null) {
            enSetMsgLstStatusTask.endTask();
        }
    }

    /**
     * Resolves the message for the current mode and, in list mode only, sets the date line. In
     * message-info mode the date view keeps its layout state.
     */
    private ConversationMessage getOutCM(ViewHolder holder, int position) {
        ConversationMessage outCM = isFromMsgInfo ? data.get(position) : data.get(position - 1);
        if (!isFromMsgInfo) {
            setTvDate(holder, position);
        }
        return outCM;
    }

    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

    }

    /**
     * Asks ImageUtil.resizeImageViewByScreenSize for a size and applies the answer through the
     * handler built below.
     */
    private void resizeImageView(int width, int height, ViewHolder holder){

        ImageUtil.resizeImageViewByScreenSize(width, height,  getResizeHandler(holder.ivPic, holder.rlPic, holder.rlBubble));
    }

    /**
     * The handler reads width and height from the message's bundle and applies them to the image,
     * its frame and the bubble on the UI thread, then refreshes the list. Inside, the local Bundle
     * named data hides the message-list field. context is always the Activity passed to init, so
     * the instanceof check succeeds.
     */
    private Handler getResizeHandler(final ImageView ivPic, final RelativeLayout rlPic, final RelativeLayout rlBubble) {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (context instanceof Activity) {

                    final Bundle data = msg.getData();
                    Activity activity = (Activity) context;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            int width = data.getInt("width");
                            int height = data.getInt("height");

                            ivPic.getLayoutParams().width = width;
                            rlPic.getLayoutParams().width = width;

                            ivPic.getLayoutParams().height = height;

                            ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            rlBubble.getLayoutParams().width = width;

                            rlBubble.requestLayout();
                            ivPic.requestLayout();
                            rlPic.requestLayout();

                            MessageListItemAdapter.this.notifyDataSetChanged();
                        }
                    });

                }
            }
        };
    }

    /**
     * Stops the shared load-earlier task, as init does; the status tasks are stopped separately by
     * endTask.
     */
    public void done() {
        LoadEalierMessageTask loadEalierMessageTask = LoadEalierMessageTask_.getInstance_(context);
        loadEalierMessageTask.stop();
    }


    /**
     * Incoming rows for type codes MsgType does not contain (view type 98). The row shows the
     * unknown_msg_prompt string instead of the message text, but still gets a date line, sender
     * name, selection and read receipts.
     */
    private View getViewIncUnknown(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        final ConversationMessage cm = data.get(position - 1);

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.incoming_conversation_msg, parent, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView
                    .findViewById(R.id.tv_incoming_from);
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_incoming_msg);
            holder.tvEmoji = (MyFontTextView) convertView.findViewById(R.id.tv_incoming_emoji_msg);
            holder.rlMsg = (RelativeLayout) convertView.findViewById(R.id.rl_incoming_msg);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_incoming_timestamp);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_incoming_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_incoming_msg_select);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.lo_incoming_message);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setTvDate(holder, position);

        int estimated_length = ImageUtil.getEstimatedWidth(cm.getText(), 16, Typeface.DEFAULT);
        holder.tvFrom.setTextSize(16);

        if (threadType != 1) {
            List<Contact> list = contactHelper.getContactsByCanonicalPhone(cm.getFrom());
            Contact contact = null;
            if (list != null && list.size() != 0) {
                // pick the first one!!!
                contact = list.get(0);
            }

            if (contact != null) {
                holder.tvFrom.setText(contact.getDisplayName());
            } else {
                holder.tvFrom.setText(cm.getFrom());
            }

            adjustTxtMsgTvFromSize(holder.tvFrom, holder.rlMsg, holder.rlBubble, holder.tvFrom.getText().toString(),
                    estimated_length);

        } else {
            prepareTvFrom(holder, cm.getEfrom(), estimated_length, false);
        }

        // tapping the sender requests the message again from the server
        holder.tvFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TalkSGUtil.i("I love you : tvFrom send EnGetMsgLstMessage.");
                // The request carries the message id and thread id and is queued on
                // MessagingEngine with an EnGetMsgLstHandler. This listener replaces any
                // alias-cycling listener that prepareTvFrom attached a few lines above.
                EnGetMsgLstMessage enGetMsgLstMessage = new EnGetMsgLstMessage();
                enGetMsgLstMessage.setMsg_ids(cm.getId());
                enGetMsgLstMessage.setCid(cm.getThreadId());
                MessagingEngine_.getInstance_(context)
                        .addMessage(enGetMsgLstMessage, new EnGetMsgLstHandler(context));


            }
        });

        // The bubble is sized from the prompt text, since the message's own text is not shown.
        String unknownMsg = context.getString(R.string.unknown_msg_prompt);
        setMessageIntoTextView(holder, unknownMsg);
        setMsgBubbleOnLongClickListener(holder.rlBubble, cm, position);

        holder.tvTimestamp.setText(DateUtil.formatTime(cm.getTimestamp(), context));

        initIbSelected(holder.ibMsgSelect, cm.getId(), holder, true);
        resizeMessageBubble(unknownMsg, holder.rlMsg, holder.rlBubble);

        doSendMsgReadStatus(cm);

        return convertView;
    }

    /**
     * The current user's rows for unknown type codes (view type 99). The prompt is written
     * straight into tvMsg, bypassing setMessageIntoTextView's emoji check.
     */
    private View getViewOutUnknown(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.outgoing_conversation_msg, parent, false);

            holder = new ViewHolder();
            holder.tvMsg = (MyFontTextView) convertView.findViewById(R.id.tv_outgoing_msg);
            holder.tvEmoji = (MyFontTextView) convertView.findViewById(R.id.tv_outgoing_emoji_msg);
            holder.rlMsg = (RelativeLayout) convertView
                    .findViewById(R.id.rl_outgoing_msg_area);
            holder.tvTimestamp = (TextView) convertView.findViewById(R.id.tv_outgoing_timestamp);
            holder.tvDate = (TextView) convertView
                    .findViewById(R.id.tv_outgoing_date);
            holder.ibMsgSelect = (ImageView) convertView.findViewById(R.id.ib_outgoing_msg_select);
            holder.rlOutgoingStatus = (LinearLayout) convertView.findViewById(R.id.rl_outgoing_status);
            holder.pbSendingStatus = (ProgressBar) convertView.findViewById(R.id.pb_outgoing_msg);
            holder.rlBubble = (RelativeLayout) convertView.findViewById(R.id.og_message);
            holder.ivResend = (ImageView) convertView.findViewById(R.id.iv_outgoing_msg_resend);
            holder.ivAckInfo = (ImageView) convertView.findViewById(R.id.iv_ack_info);
            holder.status = (TextView) convertView.findViewById(R.id.tv_outgoing_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ConversationMessage outCM = getOutCM(holder, position);

        setBubbleBackground(holder.rlBubble);

        if (threadType == 1) {
            if (isAckMsgCreator && outCM.getId().equals(firstTextMsgId)) {
                holder.ivAckInfo.setVisibility(View.VISIBLE);
                holder.rlOutgoingStatus.setVisibility(View.VISIBLE);
            } else {
                holder.ivAckInfo.setVisibility(View.GONE);
                holder.rlOutgoingStatus.setVisibility(View.VISIBLE);
                holder.rlOutgoingStatus.setOnClickListener(null);
            }
        }

        String unknownMsg = context.getString(R.string.unknown_msg_prompt);
        holder.tvMsg.setText(unknownMsg);

        setMsgBubbleOnLongClickListener(holder.rlBubble, outCM, position);

        holder.tvTimestamp.setText(DateUtil.formatTime(outCM.getTimestamp(), context));

        setDeliveryStatus(holder.pbSendingStatus, holder.ivResend, outCM, editMode);
        initIbSelected(holder.ibMsgSelect, outCM.getId(), holder, false);
        resizeMessageBubble(unknownMsg, holder.rlMsg, holder.rlBubble);
        doGetMsgStatus(outCM, holder.status);

        return convertView;
    }

    /**
     * One holder class serves every layout. Each builder fills only the fields its layout has and
     * leaves the rest null, so a helper that touches a field must only be called from builders
     * that set it; loadImageIntoIv, for example, needs ivPic, rlPic and rlBubble.
     */
    static class ViewHolder {
        RelativeLayout rlMsg;
        RelativeLayout rlBubble;
        LinearLayout rlOutgoingStatus;

        TextView tvFrom;
        MyFontTextView tvMsg;
        MyFontTextView tvEmoji;
        ProgressBar pbSendingStatus;
        TextView tvTimestamp;
        TextView tvDate;
        TextView tvCallBack;

        ImageView ibMsgSelect;


        ImageView ivPic;
        TextView tvCaption;
        RelativeLayout rlPic;

        ImageView ivResend;

        TextView status;

        //Ack Info
        ImageView ivAckInfo;

        Drawable errorDrawable;
        Drawable dummyDrawable;
    }

    /**
     * Takes effect only for call rows bound afterwards; rows already on screen keep their callback
     * state until they are rebound.
     */
    public void setCalleeOnly(boolean calleeOnly) {
        isCalleeOnly = calleeOnly;
    }
}
