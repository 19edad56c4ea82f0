/*
 * Picker adapter whose data entries are "code:label" strings; each row shows the label. Tapping a
 * row turns the code into the number of minutes from now until now plus that period and passes it,
 * with the label, to sendSelectValue. Codes shorter than two characters send "0" and "Off"
 * instead. The context and inflater fields are filled by the generated EnDurationOptionAdapter_
 * subclass.
 */
package hello.talksg.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hello.talksg.R;

import java.util.Calendar;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class EnDurationOptionAdapter extends AbstractPickerAdapter<String> {

    @RootContext
    protected Context context;
    @SystemService
    protected LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The limit of 2 splits only at the first colon, so later colons stay in the label. Every
        // entry needs at least one colon, or option[1] does not exist.
        String dur = getData().get(position);
        final String[] option = dur.split(":", 2);
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.duration_option_item, parent, false);
            holder.tvTextField = convertView.findViewById(R.id.tv_duration_option_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
            holder.tvTextField.setText(option[1]);
            // The listener is replaced on every bind so a recycled row sends the option it now
            // shows.
            holder.tvTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-character code, or an empty one, is treated as the "off" choice.
                    if (option[0].length() < 2) {
                        sendSelectValue("0", "Off");
                        return;
                    }
                    // The last character is the unit and the digits are the count; for example
                    // "3M" gives period "M" and cycle 3.
                    String period = option[0].substring(option[0].length() - 1);
                    int cycle = Integer.parseInt(option[0].replaceAll("[^\\d.]",""));
                    // Now is measured in whole minutes and truncated, so both ends of the
                    // difference use the same unit.
                    long nowTimestamp = System.currentTimeMillis() / 1000 / 60;
                    Calendar toCal = Calendar.getInstance();
                    // Only seconds and milliseconds are cleared, so the target keeps the current
                    // minute.
                    toCal.set(Calendar.SECOND,0);
                    toCal.set(Calendar.MILLISECOND,0);
                    // Calendar.add follows real month and year lengths. For example "7d" usually
                    // gives 10,080 minutes, but "1M" varies with the month.
                    switch (period) {
                        case "d":
                            toCal.add(Calendar.DAY_OF_MONTH, cycle);
                            break;
                        case "M":
                            toCal.add(Calendar.MONTH, cycle);
                            break;
                        case "y":
                            toCal.add(Calendar.YEAR, cycle);
                            break;
                        // An unrecognised unit sends nothing.
                        default:
                            return;
                    }
                    long toTimestamp = toCal.getTimeInMillis() / 1000 / 60;
                    long diff = toTimestamp - nowTimestamp;
                    sendSelectValue(String.valueOf(diff), option[1]);
                }
            });

        return convertView;
    }
}
