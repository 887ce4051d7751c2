package com.calravio.pickit.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view whose picture is zoomed with two fingers and moved with one inside the view's box. It
 * starts centred at the default scale, where 1 shows the whole picture.
 */
public class ZoomableImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float defaultScale = 1;
	private float lastX, lastY;
	/**
	 * -1 while no finger is down.
	 */
	private int activePointerId = -1;

	public ZoomableImageView(Context context) {
		super(context);
		// MATRIX, so that setImageMatrix alone decides where the picture is drawn.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The zoom is about the fingers' focus, then the picture is pulled back into the
				// box.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	public void setDefaultScale(float scale) {
		defaultScale = scale;
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// A new picture starts again from the fitted, centred view.
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size fits and centres again, dropping any zoom and move.
		resetMatrix();
	}

	/**
	 * Fits the picture into the box, applies the default scale and centres it.
	 */
	private void resetMatrix() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// Example: a 2000x1000 picture in a 1000x800 view at default scale 1 gives scale 0.5,
		// 1000x500, moved down 150.
		float scale = Math.min(w / (float) d.getIntrinsicWidth(), h / (float) d.getIntrinsicHeight()) * defaultScale;
		matrix.setScale(scale, scale);
		matrix.postTranslate((w - d.getIntrinsicWidth() * scale) / 2, (h - d.getIntrinsicHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	/**
	 * Moves the picture back so that it stays inside the box when smaller than it, and leaves no
	 * empty border when larger.
	 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			matrix.mapRect(r);
			// The rect is the picture's bounds on screen after the matrix.
			matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// Example: when smaller, start -10 and end 490 in 800 gives +10. When larger, start 50 and
		// end 1250 in 1000 gives -50.
		if (end - start <= size)
			return start < 0 ? -start : end > size ? size - end : 0;
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event, so two-finger zoom works alongside moving.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = event.getPointerId(0);
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE: {
				int index = event.findPointerIndex(activePointerId);
				// Negative when the tracked finger is not in this event.
				if (index < 0)
					break;
				float x = event.getX(index), y = event.getY(index);
				// while two fingers zoom, the picture follows the zoom focus only
				if (!scaleDetector.isInProgress()) {
					matrix.postTranslate(x - lastX, y - lastY);
					keepInside();
				}
				lastX = x;
				lastY = y;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// the finger that moved the picture lifted: another one takes over
				int index = event.getActionIndex();
				if (event.getPointerId(index) == activePointerId) {
					// With two fingers down this is the one that stays; with more, index 0 or 1
					// takes over.
					int other = index == 0 ? 1 : 0;
					activePointerId = event.getPointerId(other);
					lastX = event.getX(other);
					lastY = event.getY(other);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				activePointerId = -1;
				break;
		}
		// Every touch is claimed so that the view gets the whole gesture.
		return true;
	}
}
