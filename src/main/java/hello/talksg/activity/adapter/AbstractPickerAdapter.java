/*
 * Holds the option list, hosting activity and a Handler that a picker needs, while subclasses
 * supply the row views. When a row is chosen, sendSelectValue wraps the value and label in a
 * Bundle under "selectValue" and "selectLabel" and sends it as a Message to that Handler. setData
 * and setSelectHandler must both be called before the adapter counts rows or reports a choice.
 */
package hello.talksg.activity.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Generic Adapter for pickers, extends {@link BaseAdapter}
 * <p/>
 */
public abstract class AbstractPickerAdapter<T> extends BaseAdapter {
    /**
     * Starts as GENERAL_OPTION_PICKER until setType changes it.
     */
    protected PICKER_TYPE type = PICKER_TYPE.GENERAL_OPTION_PICKER;
    private List<T> data;
    protected Activity activity;
    private Handler selectHandler;
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public Activity getActivity() {
        return activity;
    }

    public Handler getSelectHandler() {
        return selectHandler;
    }

    public void setSelectHandler(Handler selectHandler) {
        this.selectHandler = selectHandler;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public PICKER_TYPE getType() {
        return type;
    }

    public void setType(PICKER_TYPE type) {
        this.type = type;
    }

    @Override
    public int getCount() {
        // Needs setData to have been called first, because a null list is not checked here.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Gives null when there is no list or the position is at or past its end, e.g. position 3
        // of a 3-item list.
        return (data != null && data.size() > position) ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id 0.
        return 0;
    }

    public void sendSelectValue(String value,String label) {
        Bundle bundle = new Bundle();
        bundle.putString("selectValue", value);
        bundle.putString("selectLabel", label);
        Message msg = new Message();
        msg.setData(bundle);
        // Delivery happens on whatever thread the Handler's looper runs; setSelectHandler must
        // have been called first.
        selectHandler.sendMessage(msg);
    }

    public static enum PICKER_TYPE {
        REPLY_MODE_PICKER, GENERAL_OPTION_PICKER
    }
    static class ViewHolder {
        TextView tvTextField;

    }
}
