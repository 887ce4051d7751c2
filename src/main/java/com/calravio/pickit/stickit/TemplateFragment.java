/*
 * Shows a template as a page inside a fragment, scaled to fit the fragment's view. The first
 * layout pass records the view size and calls loadBitmapsAndFonts. That method decodes layer
 * bitmaps and fonts on a worker thread and then posts message 0 to handler, whose setupLayout
 * builds the page and places it in mainFrame. Text fields here are not focusable, and add-image
 * prompts get no click listener. A SELECT_PHOTO result still writes its URI into the layer at
 * selectedPosition and reloads the page.
 */
package com.calravio.pickit.stickit;

import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_STATIC_IMAGE;
import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_TEXT;
import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_USER_IMAGE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.commonui.AutoResizeEditText;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.stickit.Templates.Template;
import com.calravio.pickit.stickit.Templates.Template.Layer;

public class TemplateFragment extends Fragment {

	/**
	 * Holds this fragment so the listener, handler and loader thread can reach getActivity through
	 * it.
	 */
	TemplateFragment editFragment;

	// ui resources
	FrameLayout mainFrame, templateLayout;

	// template data
	Template template = null;
	/**
	 * Indexed like template.layers; entries stay null for text layers and for user-image layers
	 * without a src.
	 */
	Bitmap[] bitmapList;
	/**
	 * Only text layers with a font path get an entry.
	 */
	Typeface[] typefaceList;

	// used internally
	int mainFrameWidth;
	/**
	 * Taken from the whole inflated view, not mainFrame, during the first layout pass; both are 0
	 * before that.
	 */
	int mainFrameHeight;
	/**
	 * Layer index that onActivityResult writes a picked image into.
	 */
	int selectedPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		editFragment = this;

		final View view = inflater.inflate(R.layout.fragment_stickit_template_edit, container, false);

		// mainFrame must be assigned before disableClicks, which walks its children as they stand
		// right after inflation.
		mainFrame = (FrameLayout) view.findViewById(R.id.layout_stickit_template_edit_main);

		// disable clicks on all child views
		editFragment.disableClicks();
		
		// Reads the size once after the first layout, then starts loading if a template was
		// already set.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainFrameWidth = view.getWidth();
				mainFrameHeight = view.getHeight();
				Log.d("test", "View width & height: " + mainFrameWidth + ", " + mainFrameHeight);

				// remove the listener after firing to avoid it's repeated
				// calls
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				// if a template was selected
				if (template != null) {
					loadBitmapsAndFonts();
				}
			}
		});

		return view;
	}

	/**
	 * Only stores the reference, because the first layout pass is what starts loading.
	 */
	public void setTemplate(Template template) {
		this.template = template;
		Log.d("test", "setting template: " + template.title + ", "
				+ template.thumb);
	}

	/**
	 * Builds the page with one uniform scale (for example 1.8 for a 1080x1500 view and a 600x800
	 * template), a white page centred in mainFrame, and one child per layer tagged with its index;
	 * it needs bitmapList and typefaceList already filled.
	 */
	void setupLayout() {
		// fill width or fill height or fit both
		float scale = Math.min((float) mainFrameWidth / template.w,
		 (float) mainFrameHeight / template.h);
		
		Log.d("test", "Scale: " + scale + ", final size: "
				+ template.w * scale + ", " + template.h * scale);

		int w = (int) (template.w * scale);
		int h = (int) (template.h * scale);

		int offsetX = (mainFrameWidth - w) / 2;
		int offsetY = (mainFrameWidth - h) / 2;

		// create a frameLayout of this width and height and centre it
		templateLayout = new FrameLayout(editFragment.getActivity());
		LayoutParams frameParams = new LayoutParams(w, h, Gravity.CENTER);
		templateLayout.setLayoutParams(frameParams);
		templateLayout.setBackgroundColor(Color.WHITE);

		// add each layer
		for (int i = 0; i < template.layers.size(); i++) {
			Layer layer = template.layers.get(i);
			// correct each layers size and position
			int lx = (int) (layer.x * scale);
			int ly = (int) (layer.y * scale);
			int lw = (int) (layer.w * scale);
			int lh = (int) (layer.h * scale);
			Log.d("test", "New layer: " + lx + ", " + ly + ", " + lw + ", "
					+ lh);

			// Static images are disabled so they take no touches.
			if (layer.type == LAYER_TYPE_STATIC_IMAGE) {
				// add it as is
				ImageView iv = new ImageView(editFragment.getActivity());
				LayoutParams layerParams = new LayoutParams(lw, lh);
				layerParams.setMargins(lx, ly, 0, 0);
				iv.setLayoutParams(layerParams);
				iv.setImageBitmap(bitmapList[i]);
				iv.setScaleType(ScaleType.FIT_CENTER);
				iv.setEnabled(false);
				iv.setTag(i);
				templateLayout.addView(iv);
			} else if (layer.type == LAYER_TYPE_USER_IMAGE) {
				// The prompt here gets no click listener, unlike user images that already have a
				// src, which become zoomable views.
				if (layer.src == null) {
					ImageView iv = new ImageView(editFragment.getActivity());
					LayoutParams layerParams = new LayoutParams(lw, lh);
					layerParams.setMargins(lx, ly, 0, 0);
					iv.setLayoutParams(layerParams);
					iv.setImageResource(R.drawable.add_image);
					iv.setBackgroundColor(Color.BLUE);
					iv.setScaleType(ScaleType.CENTER_INSIDE);
					iv.setEnabled(true);
					iv.setTag(i);
					templateLayout.addView(iv);
				} else {
					ZoomableImageView iv = new ZoomableImageView(editFragment.getActivity());
					iv.setDefaultScale(2);
					LayoutParams layerParams = new LayoutParams(lw, lh);
					layerParams.setMargins(lx, ly, 0, 0);
					iv.setLayoutParams(layerParams);
					iv.setImageBitmap(bitmapList[i]);
					iv.setBackgroundColor(getResources().getColor(R.color.black_translucent));
					iv.setEnabled(true);
					iv.setTag(i);
					templateLayout.addView(iv);
				}
			} else if (layer.type == LAYER_TYPE_TEXT) {
				AutoResizeEditText tv = new AutoResizeEditText(editFragment.getActivity());
				LayoutParams layerParams = new LayoutParams(lw, lh);
				layerParams.setMargins(lx, ly, 0, 0);
				tv.setLayoutParams(layerParams);
				tv.setPadding(0, 0, 0, 0);
				tv.setGravity(layer.gravity);
				if (typefaceList[i] != null) {
					tv.setTypeface(typefaceList[i]);
				}
				tv.setTextColor(layer.color);
				tv.setTextSize(layer.textSize);
				tv.setLines(layer.lines);
				tv.setMaxLines(layer.lines);
				tv.setText(layer.defaultText);
				tv.fullReAdjust();
				
				// keep the text field from taking focus
				tv.setFocusable(false);
				
				templateLayout.addView(tv);
				// Moves the text above the layers already added; later layers still draw on top.
				tv.bringToFront();
			}
		}
	}

	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so the views are
	 * built there and not on the loader thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the screen is left the fragment has no activity to build the views with.
			if (msg.what == 0 && getActivity() != null) {
				setupLayout();
				// Clearing first means a reload replaces the old page instead of adding a second
				// one.
				mainFrame.removeAllViews();
				mainFrame.addView(templateLayout);
				Log.d("test", "Finished laying out template!");
			}
		}

	};

	void loadBitmapsAndFonts() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Recreated on every load so their length matches the current layer count.
				bitmapList = new Bitmap[template.layers.size()];
				typefaceList = new Typeface[template.layers.size()];

				// Same scale as setupLayout, so user images are decoded at about their displayed
				// size.
				float scale = Math.min((float) mainFrameWidth / template.w,
				 (float) mainFrameHeight / template.h);

				for (int i = 0; i < template.layers.size(); i++) {
					Layer layer = template.layers.get(i);
					int lw = (int) (layer.w * scale);
					int lh = (int) (layer.h * scale);
					if (layer.type == LAYER_TYPE_STATIC_IMAGE) {
						// decodeFile returns null when the path cannot be decoded, which leaves
						// that image view empty.
						bitmapList[i] = BitmapFactory.decodeFile(layer.src);
					} else if (layer.type == LAYER_TYPE_USER_IMAGE) {
						if (layer.src != null) {
							bitmapList[i] = LargeImageOpener
									.getScaledAndRotatedBitmap(editFragment.getActivity(), Uri.parse(layer.src), lw, lh, true);
						}
					} else if (layer.type == LAYER_TYPE_TEXT && layer.font != null) {
						typefaceList[i] = Typeface.createFromFile(layer.font);
					}
				}

				// Message 0 is the only one handleMessage acts on.
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == Constants.SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
			try {
				// save user image src
				String imageUri = data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
				// The stored URI makes this layer load as a zoomable image on the next layout.
				template.layers.get(selectedPosition).src = imageUri;
				
				// reload bitmaps and fonts with the new image
				loadBitmapsAndFonts();
			} catch (Exception ex) {
				// Failures are only printed, and the page stays as it was.
				ex.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Clears enabled and clickable on each current child of mainFrame; children added later, such
	 * as the page from setupLayout, are not affected.
	 */
	public void disableClicks() {
		for(int i=0 ;i<mainFrame.getChildCount(); i++) {
			View v = mainFrame.getChildAt(i);
			v.setEnabled(false);
			v.setClickable(false);
		}
	}
}
