package com.calravio.pickit.commonui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Text field that shrinks its text size, starting from the size set, until the text fits its box
 * and its line count.
 */
public class AutoResizeEditText extends EditText {

	/**
	 * Lower bound of the search, in pixels.
	 */
	private static final float MIN_TEXT_SIZE = 4;

	/** The size set from outside, in pixels; every fit starts from it. */
	private float requestedTextSize;

	public AutoResizeEditText(Context context) {
		super(context);
		// The size from the theme or style is the first requested size.
		requestedTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		// Converted to pixels once, so every fit compares in pixels.
		requestedTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		fullReAdjust();
	}

	/**
	 * Fits the text again from the set size; without a size yet it waits for onSizeChanged.
	 */
	public void fullReAdjust() {
		// Called from TextView's constructor before this class has set its size.
		if (requestedTextSize <= 0)
			return;
		// The space inside the compound padding, which is where the text lays out.
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if (width <= 0 || height <= 0) {
			// Before layout there is no box to fit, so the requested size is shown.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, requestedTextSize);
			return;
		}
		float low = MIN_TEXT_SIZE, high = requestedTextSize;
		// The text is never made larger than the requested size.
		if (!fits(high, width, height)) {
			// binary search down to half a pixel
			while (high - low > 0.5f) {
				float mid = (low + high) / 2;
				if (fits(mid, width, height))
					low = mid;
				else
					high = mid;
			}
			// low is the largest size found to fit; the minimum is used even when nothing fits.
			high = low;
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, high);
	}

	private boolean fits(float size, int width, int height) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		// A max line count of 0 or less counts as one line.
		return layout.getLineCount() <= Math.max(getMaxLines(), 1) && layout.getHeight() <= height;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Each edit fits again from the requested size, so deleting text lets it grow back.
		fullReAdjust();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh)
			fullReAdjust();
	}
}
