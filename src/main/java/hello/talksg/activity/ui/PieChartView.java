/*
 * Draws a ring chart of normalised values in a square area, with an optional icon-and-text legend
 * to its right. setNumbers and setDescriptions store data and clear the cached paths or legend
 * lists. onDraw rebuilds whichever cache is missing under the object lock and then draws from
 * local snapshots. When animation is on, calculatePaths moves each drawn value one step toward its
 * target. While any segment is still moving, a Timer reruns calculatePaths every 16 ms and posts
 * invalidate to the main thread. onSizeChanged fixes the chart size, the legend column and the
 * font metrics.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import hello.talksg.R;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.PhotoHelper_;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PieChartView extends View {

	public static final boolean ANIMATION_CLOCKWISE = true;
	/**
	 * Angles follow the Canvas convention of degrees clockwise from three o'clock, so -180 starts
	 * the first segment at nine o'clock.
	 */
	public static final float ANIMATION_START_DEGREE = -180;
	public static final float ANIMATION_NO_OF_FRAMES = 60f;
	public static final float CIRCLE_DEGREES = 360;
	public static final int LEGEND_ICON_TEXT_SPACING_DP = 6;
	public static final int LEGEND_LINE_SPACING_DP = 14;
	public static final int LEGEND_LEFT_PADDING_DP = 18;

	private static final int DEFAULT_COLOUR = Color.LTGRAY;
	private static final String DEFAULT_DESCRIPTION = "No votes yet";
	public static final boolean ANIMATION_ENABLED = true;
	/**
	 * Segment i is filled with colours[i % 10]. getBitmapAtIndex uses the same modulus to pick the
	 * legend icon, so segment i and legend row i share an index.
	 */
	private int[] colours = { 0xff68c03e, 0xff1f95d3, 0xffed8544, 0xffde4b4b,
			0xffca9134, 0xff187aae, 0xff157910, 0xffbeb23f, 0xffbd4742,
			0xff1ba39b };

	/**
	 * numbers holds the fractions of the total set by setNumbers. numbersAnimated holds the values
	 * currently drawn, and numbersDiff holds the per-frame step toward each target.
	 */
	private float[] numbers = new float[0];
	private float[] numbersAnimated = new float[0];
	private float[] numbersDiff = new float[0];
	private String[] descriptions;
	private TextPaint textPaint;
	private float fontHeight;

	private ArrayList<Path> piePaths;
	private ArrayList<Paint> piePaints;

	private ArrayList<LegendText> legendTexts;
	private ArrayList<LegendBitmap> legendBitmaps;

	private boolean animated = true;
	/**
	 * width and height are the side of the chart's square, set in onSizeChanged. lgX is the left x
	 * of the legend column.
	 */
	private int width, height, lgX;

	class LegendBitmap {
		public Bitmap image;
		public float left, top;
		public Paint paint;

		public LegendBitmap(Bitmap b, float l, float t, Paint p) {
			this.image = b;
			this.left = l;
			this.top = t;
			this.paint = p;
		}
	}

	class LegendText {
		public String description;
		public float x, y;
		public Paint paint;

		public LegendText(String d, float x, float y, Paint p) {
			this.description = d;
			this.x = x;
			this.y = y;
			this.paint = p;
		}
	}

	private Context context;
	private Timer timer;
	private PhotoHelper photoHelper;

	public PieChartView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PieChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * textPaint gets its size later, in onSizeChanged, where the screen density is applied.
	 */
	private void init() {
		photoHelper = PhotoHelper_.getInstance_(context);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TalkSGUtil.doGC();
		super.onDraw(canvas);
		ArrayList<Path> lp;
		ArrayList<Paint> paints;
		ArrayList<LegendText> legendTexts;
		ArrayList<LegendBitmap> legendBitmaps;
		// The cache is checked and read under the lock because the animation timer replaces
		// piePaths and piePaints from another thread. Drawing then uses the local references, so a
		// replacement during the draw cannot mix old paths with new paints.
		synchronized (this) {
			if (this.piePaths == null || this.piePaints == null) {
				calculatePaths();
			}
			lp = this.piePaths;
			paints = this.piePaints;
			if (this.legendTexts == null || this.legendBitmaps == null) {
				calculateLegend();
			}
			legendTexts = this.legendTexts;
			legendBitmaps = this.legendBitmaps;
		}
		for (int i = 0; i < lp.size(); i++)
			canvas.drawPath(lp.get(i), paints.get(i));
		// The legend lists are built in pairs, one text and one bitmap per row, so the same index
		// is valid in both.
		if (this.descriptions != null) {
			for (int i = 0; i < legendTexts.size(); i++) {
				LegendText text = legendTexts.get(i);
				LegendBitmap bitmap = legendBitmaps.get(i);
				canvas.drawText(text.description, text.x, text.y, text.paint);
				canvas.drawBitmap(bitmap.image, bitmap.left, bitmap.top,
						bitmap.paint);
			}
		}
	}

	/**
	 * Index 12 gives 12 % 10 = 2 and so vote_legend3. A negative index, as used for the no-votes
	 * entry, gives vote_legend0.
	 */
	private Bitmap getBitmapAtIndex(int index) {
		Drawable d = null;
		if (index >= 0) {
			switch (index % 10) {
			case 0:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend1);
				break;
			case 1:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend2);
				break;
			case 2:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend3);
				break;
			case 3:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend4);
				break;
			case 4:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend5);
				break;
			case 5:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend6);
				break;
			case 6:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend7);
				break;
			case 7:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend8);
				break;
			case 8:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend9);
				break;
			case 9:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend10);
				break;
			default:
				d = getContext().getResources().getDrawable(
						R.drawable.vote_legend0);
				break;
			}
		} else {
			d = getContext().getResources().getDrawable(R.drawable.vote_legend0);
		}
		return photoHelper.drawableToBitmap(d);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The chart is a square no wider than half the view and no taller than the view. A view of
		// 800 by 300 gives 300, and 400 by 300 gives 200.
		this.width = Math.min(w / 2, h);
		this.height = width;
		this.lgX = height
				+ (int) TalkSGUtil.convertDpToPixel(LEGEND_LEFT_PADDING_DP,
						getContext());
		// The density converts the 14 dp legend constant into the pixel text size below.
		final float scale = getContext().getResources().getDisplayMetrics().density;

		// legend text size
		textPaint.setTextSize(LEGEND_LINE_SPACING_DP * scale);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Ascent is negative, so this is its magnitude minus the descent plus the leading. Ascent
		// -26, descent 7 and leading 0 give 19.
		fontHeight = fm.leading - fm.descent - fm.ascent;
		calculatePaths();
	}

	private synchronized void calculatePaths() {
		// Without a legend the chart uses twice the stored side, filling the space the legend
		// would take. A side of 200 gives a 400 by 400 box.
		int w = descriptions != null ? this.width : this.width * 2;
		int h = descriptions != null ? this.height : this.height * 2;
		boolean animating = false;

		ArrayList<Path> lp = new ArrayList<Path>();
		ArrayList<Paint> lpp = new ArrayList<Paint>();

		// encircle outer region
		Path ep = new Path();
		RectF reo = new RectF(0, 0, w, h);
		// ep is a full disc with a line to its centre. It is only copied into eo below and is
		// never drawn itself.
		ep.addArc(reo, 0, CIRCLE_DEGREES);
		ep.lineTo(reo.centerX(), reo.centerY());
		ep.close();

		// outer envelope
		Path eo = new Path(ep);
		RectF reoe = new RectF(w * 0.31f, h * 0.31f, w * 0.69f, h * 0.69f);
		eo.addArc(reoe, 0, CIRCLE_DEGREES);
		eo.lineTo(reoe.centerX(), reoe.centerY());
		eo.close();
		// Even-odd filling turns the outer disc plus the inner disc (31% to 69% of the box) into a
		// light grey ring. With w 400, its radii are 200 and 76.
		eo.setFillType(Path.FillType.EVEN_ODD);

		Paint po = new Paint(Paint.ANTI_ALIAS_FLAG);
		po.setColor(0xffeeeeee);
		po.setStyle(Paint.Style.FILL);

		lp.add(eo);
		lpp.add(po);

		// segments are drawn inside the envelope
		float ibudgetX = w * 0.03f;
		float ibudgetY = h * 0.03f;
		reo.set(ibudgetX, ibudgetY, w - ibudgetX, h - ibudgetY);
		// Segments use a smaller outer disc (inset 3%) and a larger hole (28% to 72%), which
		// leaves a grey border on both sides. With w 400, their radii are 188 and 88.
		reoe.set(w * 0.28f, h * 0.28f, w * 0.72f, h * 0.72f);

		// create segments
		if (numbers != null && numbers.length > 0) {
			float start = ANIMATION_START_DEGREE;
			for (int i = 0; i < numbers.length; i++) {
				float n = numbers[i];
				if (animated) {
					float diff = numbersDiff[i];
					float animatingValue = numbersAnimated[i];
					// Each pass moves the drawn value one diff toward the target, clamps it so it
					// never overshoots, and flags that another frame is needed.
					if (diff > 0 && animatingValue < n) {
						animatingValue = animatingValue + diff;
						if (animatingValue > n)
							animatingValue = n;
						animating = true;
						numbersAnimated[i] = animatingValue;
						n = animatingValue;
					} else if (diff > 0 && animatingValue > n) {
						animatingValue = animatingValue - diff;
						if (animatingValue < n)
							animatingValue = n;
						animating = true;
						numbersAnimated[i] = animatingValue;
						n = animatingValue;
					} else {
						// With no step left, the stored drawn value is used as it stands, which
						// equals the target once the animation has finished.
						n = animatingValue;
					}
				}
				float sweep = CIRCLE_DEGREES * n;
				// The ternary binds loosest, so the test is start + sweep > 360. A fraction of
				// 0.25 gives a 90 degree sweep and moves start from -180 to -90 for the next
				// segment.
				sweep = start
						+ sweep > CIRCLE_DEGREES ? (CIRCLE_DEGREES - start)
						: sweep;
				// encircle outer region
				Path p = new Path();
				p.addArc(reo, start, sweep);
				p.lineTo(reo.centerX(), reo.centerY());
				p.close();

				// outer
				Path po1 = new Path(p);
				po1.addArc(reoe, start, sweep);
				po1.lineTo(reoe.centerX(), reoe.centerY());
				po1.close();
				po1.setFillType(Path.FillType.EVEN_ODD);

				// colouring
				Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
				pp.setColor(this.colours[i % this.colours.length]);
				pp.setStyle(Paint.Style.FILL);

				lp.add(po1);
				lpp.add(pp);
				start += sweep;
			}
			// A timer is created only when none exists. Each tick, every 16 ms (1000 / 60
			// truncated), rebuilds the paths off the main thread. It then posts invalidate through
			// a main-looper Handler, because views must be invalidated on the main thread.
			if (animating && timer == null) {
				if (timer == null) {
					timer = new Timer();
					timer.scheduleAtFixedRate(new TimerTask() {
						@Override
						public void run() {
							calculatePaths();
							Handler handler = new Handler(Looper
									.getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									invalidate();
								}
							};
							Message message = new Message();
							handler.sendMessage(message);
						}
					}, (long) (1000 / ANIMATION_NO_OF_FRAMES),
							(long) (1000 / ANIMATION_NO_OF_FRAMES));
				}
			} else {
				// The first pass in which no segment moves stops and drops the timer, which ends
				// the loop. A pass that is animating while a timer already runs also arrives here
				// and changes nothing.
				if (animating == false && timer != null) {
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}
		} else {
			// no numbers: draw a full grey ring
			Path p = new Path();
			p.addArc(reo, ANIMATION_START_DEGREE, CIRCLE_DEGREES);
			p.lineTo(reo.centerX(), reo.centerY());
			p.close();

			// outer
			Path po1 = new Path(p);
			po1.addArc(reoe, ANIMATION_START_DEGREE, CIRCLE_DEGREES);
			po1.lineTo(reoe.centerX(), reoe.centerY());
			po1.close();
			po1.setFillType(Path.FillType.EVEN_ODD);

			// colouring
			Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
			pp.setColor(DEFAULT_COLOUR);
			pp.setStyle(Paint.Style.FILL);

			lp.add(po1);
			lpp.add(pp);
		}
		// Both lists are swapped in together, so onDraw never pairs paths from one pass with
		// paints from another.
		synchronized (this) {
			this.piePaths = lp;
			this.piePaints = lpp;
		}
	}

	private void calculateLegend() {
		TalkSGUtil.doGC();
		ArrayList<LegendText> lt = new ArrayList<LegendText>();
		ArrayList<LegendBitmap> lb = new ArrayList<LegendBitmap>();
		float paddingRight = TalkSGUtil.convertDpToPixel(
				LEGEND_ICON_TEXT_SPACING_DP, getContext());

		// With descriptions null both lists stay empty, and onDraw skips the legend.
		if (this.descriptions != null) {
			if (this.descriptions.length == 0) {
				// no descriptions: show the default entry
				Bitmap bitmap = getBitmapAtIndex(-1);
				// A row is as tall as the larger of the icon and the text, and both are centred
				// vertically within it.
				float lineHeight = (Math.max(bitmap.getHeight(), fontHeight));
				// The single no-votes row is centred vertically within the chart height.
				float viewportHeight = (float) this.height - lineHeight;
				float headY = viewportHeight / 2;
				lt.add(new LegendText(DEFAULT_DESCRIPTION, lgX
						+ bitmap.getWidth() + paddingRight, headY + fontHeight
						+ (lineHeight - fontHeight) / 2, textPaint));
				lb.add(new LegendBitmap(bitmap, lgX, headY
						+ (lineHeight - bitmap.getHeight()) / 2, null));
			} else {
				for (int i = 0; i < this.descriptions.length; i++) {
					Bitmap bitmap = getBitmapAtIndex(i);
					float lineHeight = (Math.max(bitmap.getHeight(), fontHeight));
					float paddingVertical = TalkSGUtil.convertDpToPixel(
							LEGEND_LINE_SPACING_DP, getContext());
					float spacingTotal = paddingVertical
							* (descriptions.length - 1);
					float totalLegendHeight = lineHeight * descriptions.length
							+ spacingTotal;
					float viewportHeight = (float) this.height
							- totalLegendHeight;
					// Rows are stacked with 14 dp gaps and centred as a block. A height of 300
					// with three 40 px rows and 28 px gaps (density 2) gives a 176 px block, so
					// the rows start at y 62, 130 and 198.
					float headY = viewportHeight / 2 + (lineHeight + paddingVertical) * i;
					// The y passed to drawText is the baseline, so it lies fontHeight below the
					// row top plus half the spare height. The x follows the icon width and a 6 dp
					// gap.
					lt.add(new LegendText(this.descriptions[i], lgX
							+ bitmap.getWidth() + paddingRight, headY + fontHeight
							+ (lineHeight - fontHeight) / 2, textPaint));
					lb.add(new LegendBitmap(bitmap, lgX, headY
							+ (lineHeight - bitmap.getHeight()) / 2, null));
				}
			}
		}
		synchronized (this) {
			this.legendTexts = lt;
			this.legendBitmaps = lb;
		}
	}

	public float[] getNumbers() {
		return this.numbers;
	}

	public synchronized void setNumbers(float[] numbers) {
		// Entries are divided in place by their sum, so the caller's array is changed: 2, 1, 1
		// becomes 0.5, 0.25, 0.25. A zero sum gives NaN.
		if (numbers != null && numbers.length > 0) {
			float total = 0;
			for (int i = 0; i < numbers.length; i++)
				total += numbers[i];
			for (int i = 0; i < numbers.length; i++)
				numbers[i] /= total;
			if (animated) {
				// resize existing values
				if (this.numbersAnimated != null
						&& this.numbersAnimated.length >= numbers.length) {
					// When segments are removed, the targets are padded with zeros up to the old
					// length so the removed segments shrink away. Four old values and the new
					// values 0.5, 0.5 give 0.5, 0.5, 0, 0.
					if (numbers.length < this.numbersAnimated.length) {
						float[] a = new float[this.numbersAnimated.length];
						int ai = 0;
						for (int i = 0; i < numbers.length; i++)
							a[ai++] = numbers[i];
						for (int i = ai; i < this.numbersAnimated.length;)
							a[i++] = 0;
						numbers = a;
					}
				} else {
					// When the drawn array is shorter or absent, existing drawn values are kept.
					// New slots start at their targets if the view is shown, so they do not grow,
					// and at zero otherwise. The first call after construction starts from an
					// empty array.
					float[] a = new float[numbers.length];
					if (this.numbersAnimated != null) {
						int ai = 0;
						for (int i = 0; i < this.numbersAnimated.length; i++)
							a[ai++] = this.numbersAnimated[i];
						if (isShown())
							for (int i = ai; i < numbers.length; i++)
								a[ai++] = numbers[i];
					}
					this.numbersAnimated = a;
				}
				// create diff
				if (this.numbersDiff == null
						|| this.numbersDiff.length < numbers.length) {
					// The diff array only grows. Each step is a sixtieth of the distance to cover,
					// so a segment reaches its target after about 60 passes.
					this.numbersDiff = new float[numbers.length];
				}
				for (int i = 0; i < numbers.length; i++) {
					this.numbersDiff[i] = Math.abs(numbers[i]
							- this.numbersAnimated[i])
							/ ANIMATION_NO_OF_FRAMES;
				}
			}
		} else {
			// Null or empty input drops the drawn values, and the next draw shows the full grey
			// ring.
			if (animated) {
				this.numbersAnimated = null;
			}
		}
		this.numbers = numbers;
		// reset paths
		synchronized (this) {
			this.piePaths = null;
			this.piePaints = null;
		}
		// invalidate leads to onDraw, which rebuilds the cleared paths and starts the animation
		// timer if any value still has to move.
		this.invalidate();
	}

	public String[] getDescriptions() {
		return this.descriptions;
	}

	public void setDescriptions(String[] descriptions) {
		this.descriptions = descriptions;
		// reset legend
		synchronized (this) {
			this.legendTexts = null;
			this.legendBitmaps = null;
		}
		// The next onDraw rebuilds the legend from the new descriptions.
		this.invalidate();
	}

	public boolean isAnimated() {
		return this.animated;
	}

	public void setAnimated(boolean animated) {
		// This flag is read by setNumbers and calculatePaths. With it off, segments are drawn at
		// their targets at once.
		this.animated = animated;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopping the timer here ends the background recalculation once the view leaves its
		// window.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

}
