/*
 * A SurfaceView that adds nothing: one constructor is for code and one is for inflation from a
 * layout.
 */
package com.calravio.pickit.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface a camera preview draws on.
 */
public class CameraSurface extends SurfaceView {

	public CameraSurface(Context context) {
		super(context);
	}

	public CameraSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
