package com.samsung.android.app.atracker.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.samsung.android.app.atracker.R;
import com.samsung.android.app.atracker.common.AppLogger;

/**
 * The view on the home page that draws a track-shaped progress bar.
 * 
 * <ul>
 * <li>{@link #resetProgress()}</li>
 * <li>{@link #setPreciseProgress(float)}</li>
 * <li>{@link #getBarWidth()}</li>
 * <li>{@link #getPaddingBottom()}</li>
 * <li>{@link #getPaddingLeft()}</li>
 * <li>{@link #getPaddingRight()}</li>
 * <li>{@link #getPaddingTop()}</li>
 * <li>{@link #onAttachedToWindow()}</li>
 * <li>{@link #onDetachedFromWindow()}</li>
 * <li>{@link #onDraw(Canvas)}</li>
 * <li>{@link #onLayout(boolean, int, int, int, int)}</li>
 * <li>{@link #setBarWidth(int)}</li>
 * <li>{@link #setPaddingBottom(int)}</li>
 * <li>{@link #setPaddingLeft(int)}</li>
 * <li>{@link #setPaddingRight(int)}</li>
 * <li>{@link #setPaddingTop(int)}</li>
 * <li>{@link #setProgress(int)}</li>
 * </ul>
 */
@SuppressLint("HandlerLeak")
public class TrackProgress extends View {

	/** The TAG for logging information of this class */
	public static final String LOG_TAG = "[ActivityTracker]["
			+ TrackProgress.class.getSimpleName() + "]";

	/** The width of the track bar */
	private int barWidth = 0;

	/**
	 * These fields replace View's own padding. The getters below override View's, only the setters
	 * here change them, and only computeArcPoints reads them, so a change shows after the next
	 * layout.
	 */
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;

	/** The boolean value of using green or yellow color */
	private boolean useGreenColor = true;

	/** The rectangle bounding of the track progress view */
	private RectF trackBounds = new RectF();

	/** The rectangle bounding of the left arc */
	RectF leftArcBounds;

	/** The rectangle bounding of the right arc */
	RectF rightArcBounds;

	/**
	 * The points at the four corners of the straight parts of the progress
	 * bar
	 */
	PointF bottomLeftPoint, topLeftPoint;
	PointF topRightPoint, bottomRightPoint;

	/** The point at the bottom center of the track */
	PointF bottomCenterPoint;

	/** The radius of the rounded ends */
	float arcRadius;

	/** A point allocated on layout */
	Point scratchPoint;

	/** The path of the track progress bar */
	Path progressPath;

	/** The paint of the bar */
	Paint barPaint;

	/** The paint of the starting segment of the bar */
	Paint glowPaint;

	/** The base paint of the bar */
	Paint basePaint;

	/** The handler which redraws the view */
	private Handler redrawHandler = new Handler() {
		// invalidate runs on the looper of the thread that created the view, so the progress
		// setters may post from another thread.
		public void handleMessage(Message msg) {
			TrackProgress.this.invalidate();
		}
	};

	/** The current progress value, from 0 to 100 */
	float progress = 0f;

	/** The context */
	Context context;

	public TrackProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		progressPath = new Path();
		barPaint = new Paint();
		glowPaint = new Paint();
		basePaint = new Paint();

		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
				R.styleable.ArcProgress);
		readAttributes(styledAttrs);

		styledAttrs.recycle();
		setFocusable(true);
	}

	/**
	 * Reads the attributes.
	 * 
	 * Reads the bar width, falling back to the default dimension
	 * 
	 * @param styledAttrs
	 *            the styled attrs
	 */
	private void readAttributes(TypedArray styledAttrs) {
		barWidth = getResources().getDimensionPixelSize(
				R.dimen.home_track_bar_width);
		// Styled attribute index 1 overrides the resource default when present; the value is
		// truncated to whole pixels.
		barWidth = (int) styledAttrs.getDimension(1, barWidth);
	}

	/**
	 * Inits the paints.
	 * 
	 * Configure the painting options for the progress bar
	 */
	private void initPaints() {
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setStrokeJoin(Paint.Join.ROUND);

		// starting segment paint
		glowPaint.setAntiAlias(true);
		glowPaint.setStyle(Paint.Style.STROKE);

		// base paint
		basePaint.setAntiAlias(true);
		basePaint.setStyle(Paint.Style.STROKE);
	}

	/** Compute arcs. */
	private void computeArcPoints() {

		// Bounds come from the layout params, not the measured size, so the view needs an exact
		// width and height. MATCH_PARENT and WRAP_CONTENT are negative and give inverted bounds.
		trackBounds = new RectF(paddingLeft, paddingTop, getLayoutParams().width
				- paddingRight, getLayoutParams().height - paddingBottom);


		scratchPoint = new Point();

		int offsetX = getResources().getDimensionPixelSize(
				R.dimen.home_track_corner_margin_x);
		int offsetY = getResources().getDimensionPixelSize(
				R.dimen.home_track_corner_margin_y);

		// Example with bounds 400 x 200, no padding, barWidth 20, offsetX 100 and offsetY 5: the
		// bottom corners are (100, 185) and (300, 185), and the top corners are (100, 15) and
		// (300, 15).
		bottomLeftPoint = new PointF(trackBounds.centerX() - offsetX,
				trackBounds.bottom - barWidth + offsetY);
		topLeftPoint = new PointF(trackBounds.centerX() - offsetX,
				trackBounds.top + barWidth - offsetY);

		topRightPoint = new PointF(trackBounds.centerX() + offsetX,
				trackBounds.top + barWidth - offsetY);
		bottomRightPoint = new PointF(offsetX + trackBounds.centerX(),
				trackBounds.bottom - barWidth + offsetY);

		bottomCenterPoint = new PointF(trackBounds.centerX(), offsetY
				+ (trackBounds.bottom - barWidth));

		// The radius is the gap from the bottom straight to the vertical center, 185 - 100 = 85 in
		// that example. The arcs then span y 15 to 185 and meet both straights. The left arc box
		// spans x 15 to 185, the right one x 215 to 385.
		arcRadius = bottomLeftPoint.y - trackBounds.centerY();
		leftArcBounds = new RectF(bottomLeftPoint.x - arcRadius,
				trackBounds.centerY() - arcRadius, (bottomLeftPoint.x - arcRadius)
						+ arcRadius * 2, trackBounds.centerY() + arcRadius);
		rightArcBounds = new RectF(topRightPoint.x - arcRadius,
				trackBounds.centerY() - arcRadius, topRightPoint.x + arcRadius,
				trackBounds.centerY() + arcRadius);

	}

	/** Reset progress. */
	public void resetProgress() {
		progress = 0;
		progressPath.reset();
		invalidate();
	}

	/**
	 * Set a progress value directly
	 * 
	 */
	public void setPreciseProgress(float progress) {
		// The float is stored as is; onDraw applies the lower and upper limits.
		this.progress = progress;

		redrawHandler.sendEmptyMessage(0);
	}

	/**
	 * Gets the bar width.
	 * 
	 * @return the bar width
	 */
	public int getBarWidth() {
		return barWidth;
	}

	/**
	 * Gets the padding bottom.
	 * 
	 * @return the padding bottom
	 * @see android.view.View#getPaddingBottom()
	 */
	public int getPaddingBottom() {
		return paddingBottom;
	}

	/**
	 * Gets the padding left.
	 * 
	 * @return the padding left
	 * @see android.view.View#getPaddingLeft()
	 */
	public int getPaddingLeft() {
		return paddingLeft;
	}

	/**
	 * Gets the padding right.
	 * 
	 * @return the padding right
	 * @see android.view.View#getPaddingRight()
	 */
	public int getPaddingRight() {
		return paddingRight;
	}

	/**
	 * Gets the padding top.
	 * 
	 * @return the padding top
	 * @see android.view.View#getPaddingTop()
	 */
	public int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * On attached to window.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * On detached from window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * On draw.
	 * 
	 * @param canvas
	 *            the canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Paired with restore at the end; every branch falls through to it.
		canvas.save();

		barPaint.setStrokeWidth(barWidth);

		barPaint.setDither(true);
		glowPaint.setStrokeWidth(barWidth);

		glowPaint.setDither(true);

		// Shaders are rebuilt on every draw from the current size, so a color change or resize
		// shows on the next draw.
		if (useGreenColor) {
			barPaint.setShader(new LinearGradient(getWidth() * 0.2f, 100,
					(getWidth() * 0.9f), getHeight() * 0.9f, Color
							.rgb(0x1c, 0xe0, 0x0f), Color.rgb(0x00, 0xbd, 0x00),
					Shader.TileMode.CLAMP));
			glowPaint.setShader(new LinearGradient(getWidth() * 0.2f, 100,
					(getWidth() * 0.9f), getHeight() * 0.9f, Color
							.rgb(0x1c, 0xe0, 0x0f), Color.rgb(0x00, 0xbd, 0x00),
					Shader.TileMode.CLAMP));
		} else {
			barPaint.setShader(new LinearGradient(getWidth() * 0.2f, 100,
					(getWidth() * 0.9f), getHeight() * 0.9f, Color
							.rgb(0xe5, 0xbb, 0x00), Color.rgb(0xe5, 0x9f, 0x00),
					Shader.TileMode.CLAMP));
			glowPaint.setShader(new LinearGradient(getWidth() * 0.2f, 100,
					(getWidth() * 0.9f), getHeight() * 0.9f, Color
							.rgb(0xe5, 0xbb, 0x00), Color.rgb(0xe5, 0x9f, 0x00),
					Shader.TileMode.CLAMP));
		}

		// This offsetX comes from the round mover dimension, not the corner margin used in
		// computeArcPoints.
		int offsetX = getResources().getDimensionPixelSize(
				R.dimen.home_track_round_mover);

		// Read once, so a value set from another thread during this draw is not overwritten.
		float progress = this.progress;
		float progressStep = 0f;
		float progressMaxX = 0f;
		// Draw progress path part by part
		if ((progress < 0f || progress < 10f)) {

			// Nonzero values under 3.5, negatives included, are raised to 3.5 for this draw, so
			// the smallest progress still draws a stub.
			if (progress != 0f && progress < 3.5f) {
				progress = 3.5f;
			}

			// The bar grows leftward from centerX - offsetX. With a span of 90, progress 5 gives a
			// step of 45, so the bar ends 45 px short of the left corner; at 10 it reaches the
			// corner.
			progressStep = (trackBounds.centerX() - offsetX - bottomLeftPoint.x)
					* (progress / 10f);
			progressMaxX = (trackBounds.centerX() - offsetX - bottomLeftPoint.x)
					- progressStep;

			// At exactly 0 the glow segment from the center is left out.
			if (progress > 0f) {
				canvas.drawLine(trackBounds.centerX(), bottomLeftPoint.y,
						trackBounds.centerX() - offsetX, bottomLeftPoint.y,
						glowPaint);
			}
			canvas.drawLine(trackBounds.centerX() - offsetX, bottomLeftPoint.y,
					bottomLeftPoint.x + progressMaxX, bottomLeftPoint.y,
					barPaint);

		} else if (progress > 0f && progress <= 40f) {

			canvas.drawLine(trackBounds.centerX(), bottomLeftPoint.y,
					offsetX + bottomLeftPoint.x, bottomLeftPoint.y, glowPaint);

			canvas.drawLine(trackBounds.centerX() - offsetX, bottomLeftPoint.y,
					bottomLeftPoint.x, bottomLeftPoint.y, barPaint);

			// Sweep is a share of 180 degrees, starting at the bottom (90) and running clockwise;
			// progress 25 gives 0.5, a 90-degree sweep ending at the left.
			progressStep = (progress - 10f) / 30f;
			canvas.drawArc(leftArcBounds, 90f, 180 * progressStep, false,
					barPaint);

		} else if (progress > 40f && progress <= 60f) {

			canvas.drawLine(trackBounds.centerX(), bottomLeftPoint.y,
					offsetX + bottomLeftPoint.x, bottomLeftPoint.y, glowPaint);

			canvas.drawLine(trackBounds.centerX() - offsetX, bottomLeftPoint.y,
					bottomLeftPoint.x, bottomLeftPoint.y, barPaint);

			canvas.drawArc(leftArcBounds, 90, 180, false, barPaint);

			// The top straight grows by (progress - 40) / 20 of its length; 50 draws half.
			progressStep = (topRightPoint.x - topLeftPoint.x)
					* ((progress - 40f) / 20f);

			canvas.drawLine(bottomLeftPoint.x, (topLeftPoint.y),
					topLeftPoint.x + progressStep, (topRightPoint.y), barPaint);

		} else if (progress > 60f && progress <= 90f) {

			canvas.drawLine(trackBounds.centerX(), bottomLeftPoint.y,
					offsetX + bottomLeftPoint.x, bottomLeftPoint.y, glowPaint);

			canvas.drawLine(trackBounds.centerX() - offsetX, bottomLeftPoint.y,
					bottomLeftPoint.x, bottomLeftPoint.y, barPaint);

			canvas.drawArc(leftArcBounds, 90, 180, false, barPaint);
			canvas.drawLine(bottomLeftPoint.x, (topLeftPoint.y),
					this.topRightPoint.x, topRightPoint.y, barPaint);

			// Starts at the top (270) and sweeps clockwise toward the bottom; 75 gives half the
			// arc.
			progressStep = (progress - 60f) / 30f;
			canvas.drawArc(rightArcBounds, 270, 180 * progressStep, false,
					barPaint);

		} else {

			// Values above 100 are clamped for this draw.
			if (progress >= 100f) {
				progress = 100f;
			}

			canvas.drawLine(trackBounds.centerX(), bottomLeftPoint.y,
					bottomLeftPoint.x + offsetX, bottomLeftPoint.y, glowPaint);

			canvas.drawLine(trackBounds.centerX() - offsetX, bottomLeftPoint.y,
					bottomLeftPoint.x, bottomLeftPoint.y, barPaint);

			canvas.drawArc(leftArcBounds, 90, 180, false, barPaint);
			canvas.drawLine(bottomLeftPoint.x, (topLeftPoint.y),
					this.topRightPoint.x, topRightPoint.y, barPaint);

			canvas.drawArc(rightArcBounds, 270, 180, false, barPaint);

			// Before 100 only 0.67 of the bottom-right distance is covered, truncated to int. With
			// distance 100 and progress 95 the step is 33, so the line ends 67 px right of center;
			// at 100 it reaches the center.
			progressStep = (int) ((bottomRightPoint.x - bottomCenterPoint.x)
					* ((progress - 90f) / 10f) * 0.67f);

			progressMaxX = (bottomRightPoint.x - bottomCenterPoint.x)
					- progressStep;

			AppLogger.logDebug(LOG_TAG, "progress = " + progress);

			if (progress >= 100f) {
				canvas.drawLine((bottomRightPoint.x), (bottomLeftPoint.y),
						bottomCenterPoint.x, bottomCenterPoint.y, barPaint);
			} else {
				canvas.drawLine((bottomRightPoint.x), (bottomLeftPoint.y),
						bottomCenterPoint.x + progressMaxX,
						bottomCenterPoint.y, barPaint);
			}

		}

		canvas.restore();
	}

	/**
	 * On layout.
	 * 
	 * @param changed
	 *            the changed
	 * @param left
	 *            the left
	 * @param top
	 *            the top
	 * @param right
	 *            the right
	 * @param bottom
	 *            the bottom
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// onDraw reads the points and arcs set here, so geometry and paints are rebuilt on every
		// layout, picking up bar width and padding changes.
		computeArcPoints();
		initPaints();
		invalidate();
	}

	/**
	 * Sets the bar width.
	 * 
	 * @param barWidth
	 *            the new bar width
	 */
	public void setBarWidth(int barWidth) {
		// No redraw or relayout is requested. The stroke width changes on the next draw, the
		// corner geometry on the next layout.
		this.barWidth = barWidth;
	}

	/**
	 * Sets the padding bottom.
	 * 
	 * @param paddingBottom
	 *            the new padding bottom
	 */
	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	/**
	 * Sets the padding left.
	 * 
	 * @param paddingLeft
	 *            the new padding left
	 */
	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	/**
	 * Sets the padding right.
	 * 
	 * @param paddingRight
	 *            the new padding right
	 */
	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	/**
	 * Sets the padding top.
	 * 
	 * @param paddingTop
	 *            the new padding top
	 */
	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	/**
	 * Set a progress value
	 * 
	 */
	public void setProgress(int value) {
		// Stored unclamped; onDraw applies the limits. The redraw is posted through the handler.
		progress = value;
		redrawHandler.sendEmptyMessage(0);
	}

	/**
	 * Set a progress color value: 2 selects yellow, anything else green
	 * 
	 */
	public void setProgressColor(int progressType) {
		// No redraw is requested; the color shows on the next draw.
		switch (progressType) {
		case 1:
			useGreenColor = true;
			break;
		case 2:
			useGreenColor = false;
			break;
		default:
			useGreenColor = true;
			break;
		}
	}

}
