package hello.talksg.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import hello.talksg.entity.BaseVoteOption;
import hello.talksg.entity.BaseVoteThread;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Vote helpers shared by the vote helpers and the vote list.
 */
@EBean
public class VoteUtil {

    private static final int ICON_SIZE_DP = 48;
    /**
     * The same palette as PieChartView, so the strip under a vote's date uses the colours of its
     * result chart.
     */
    private static final int[] OPTION_COLOURS = {0xff68c03e, 0xff1f95d3, 0xffed8544, 0xffde4b4b,
            0xffca9134, 0xff187aae, 0xff157910, 0xffbeb23f, 0xffbd4742, 0xff1ba39b};
    private static final int OPEN_COLOUR = 0xff68c03e;
    private static final int DRAFT_COLOUR = 0xffed8544;
    private static final int CLOSED_COLOUR = Color.GRAY;

    @RootContext
    protected Context context;

    /**
     * Option ids are keys of the request documents and items of comma lists, so they hold hex
     * digits only.
     */
    public String getUniqueOptionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Draws the vote's list icon: a calendar page with the month and day the vote was created (a
     * draft its last change). The header is orange for a draft, grey once closed and green while
     * open; a strip at the bottom splits the votes cast so far between the options.
     */
    public Bitmap getCalendarBitmap(BaseVoteThread thread, List<? extends BaseVoteOption> options) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(ICON_SIZE_DP * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float stroke = density;
        float radius = 4 * density;
        RectF page = new RectF(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(page, radius, radius, paint);

        int headerColour = thread.getStatus() == BaseVoteThread.STATUS_DRAFT ? DRAFT_COLOUR
                : thread.isClosed() ? CLOSED_COLOUR : OPEN_COLOUR;
        float headerBottom = size * 0.32f;
        paint.setColor(headerColour);
        canvas.save();
        canvas.clipRect(0, 0, size, headerBottom);
        canvas.drawRoundRect(page, radius, radius, paint);
        canvas.restore();

        Date date = thread.getCreatedDate() != null ? thread.getCreatedDate()
                : thread.getLastUpdated() != null ? thread.getLastUpdated() : new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(headerBottom * 0.6f);
        String month = new SimpleDateFormat("MMM", Locale.ENGLISH).format(date).toUpperCase(Locale.ENGLISH);
        canvas.drawText(month, size / 2f, headerBottom * 0.5f - (paint.ascent() + paint.descent()) / 2, paint);

        float stripHeight = 4 * density;
        float bodyCentre = (headerBottom + size - stroke - stripHeight) / 2;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(size * 0.38f);
        canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), size / 2f,
                bodyCentre - (paint.ascent() + paint.descent()) / 2, paint);

        long total = 0;
        if (options != null) {
            for (BaseVoteOption option : options) {
                total += Math.max(0, option.getCount());
            }
        }
        if (total > 0) {
            float left = page.left + radius;
            float width = page.width() - 2 * radius;
            float top = page.bottom - stroke - stripHeight;
            int i = 0;
            for (BaseVoteOption option : options) {
                float share = width * Math.max(0, option.getCount()) / total;
                paint.setColor(OPTION_COLOURS[i++ % OPTION_COLOURS.length]);
                canvas.drawRect(left, top, left + share, top + stripHeight, paint);
                left += share;
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(page, radius, radius, paint);
        return bitmap;
    }
}
