package com.calravio.pickit.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.calravio.pickit.R;

/**
 * Title-bar button whose background shows its pull image normally and its push image while
 * pressed.
 */
public class ButtonWithText extends Button {

	public ButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithText);
		setText(a.getString(R.styleable.ButtonWithText_text));
		setTextColor(a.getColor(R.styleable.ButtonWithText_textColor, Color.BLACK));
		// Both image attributes are needed; 0 names no drawable.
		int push = a.getResourceId(R.styleable.ButtonWithText_image_push, 0);
		int pull = a.getResourceId(R.styleable.ButtonWithText_image_pull, 0);
		// A button that starts pushed shows its push image until the images are replaced.
		boolean pushed = a.getBoolean(R.styleable.ButtonWithText_pushed, false);
		a.recycle();
		// The arguments go pull (normal) first, then push; a pushed button shows push in both
		// states.
		replacePushPull(pushed ? push : pull, push);
	}

	public void replacePushPull(int pull, int push) {
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable takes the first state that matches, and the empty set matches
		// everything, so pressed must be added first.
		background.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(push));
		background.addState(new int[] {}, getResources().getDrawable(pull));
		setBackgroundDrawable(background);
	}
}
