package com.ralsator.sourateyasinsudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

	/**
	 * The insets passed to {@link #fitSystemWindows}
	 */
	private Rect insets;
	/**
	 * The scrim drawable to draw
	 */
	private Drawable scrimDrawable;
	/**
	 * The insets callback
	 */
	private OnInsetsCallback insetsCallback;
	/**
	 * A Rect used when drawing the insets.
	 */
	private Rect scrimBounds = new Rect();

	/**
	 *
	 * @param context context
	 * @param attrs attrs
	 */
	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	/**
	 *
	 * @param context context
	 * @param attrs attrs
	 * @param defStyle styleId
	 */
	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * Init
	 * @param context context
	 * @param attrs attrs
	 * @param defStyle styleId
	 */
	private void init(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray ta;

		// Get the corresponding attribute array
		ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
		                                    defStyle, 0);
		if (ta == null) {
			return;
		}

		// Retrieve the attributes
		scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		// Recycle the attribute array for future uses
		ta.recycle();

		// Drawing stays off until fitSystemWindows runs; it is then enabled only if a scrim
		// drawable was set.
		setWillNotDraw(true);
	}

	/**
	 * Draw
	 * @param canvas canvas
	 */
	@Override
	public void draw(Canvas canvas) {
		final int width, height;
		final int saved;

		super.draw(canvas);
		width = getWidth();
		height = getHeight();
		// Nothing is painted before insets arrive. Top and bottom span the full width and left and
		// right only the height between them, so strips never overlap. For example, at 1080x1920
		// with top 72 and bottom 144, the bottom strip is 1776..1920 and the sides are 72..1776.
		if (insets != null && scrimDrawable != null) {
			saved = canvas.save();
			// Offsets the scroll so the scrim stays on the view's edges while the content scrolls.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so later changes to the caller's Rect leave the stored insets unchanged.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets; the children do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets an animated drawable invalidate this view; the callback is removed on detach.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	/**
	 * Allows the calling container to specify a {@link OnInsetsCallback}.
	 */
	public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	/**
	 * A callback interface for the insets of this layout.
	 */
	public interface OnInsetsCallback {
	}
}
