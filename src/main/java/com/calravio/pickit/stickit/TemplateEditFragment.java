/*
 * Shows a chosen template inside a dialog, scaled to fit the dialog's frame, with each layer built
 * as an image view, an add-image prompt or an editable text field. The first layout pass records
 * the frame size and calls loadBitmapsAndFonts. That method decodes each layer's bitmap or font on
 * a worker thread, then posts message 0 to handler, which calls setupLayout and swaps the finished
 * page into mainFrame. Tapping an empty user-image layer opens the gallery, and the returned URI
 * is stored as that layer's src before the load-and-layout cycle runs again. setTemplate has to be
 * called before that first layout pass, or no loading starts.
 */
package com.calravio.pickit.stickit;

import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_STATIC_IMAGE;
import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_TEXT;
import static com.calravio.pickit.stickit.Templates.LAYER_TYPE_USER_IMAGE;

import android.app.Activity;
import android.content.Context;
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
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.LargeImageOpener;
import com.calravio.pickit.commonui.AutoResizeEditText;
import com.calravio.pickit.commonui.ZoomableImageView;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.stickit.Templates.Template;
import com.calravio.pickit.stickit.Templates.Template.Layer;

public class TemplateEditFragment extends DialogFragment {

	/**
	 * Holds this fragment so the anonymous listeners, handler and loader thread can reach
	 * getActivity through it.
	 */
	TemplateEditFragment editFragment;

	// ui resources
	FrameLayout mainFrame, templateLayout;
	Button apply, cancel;

	// template data
	Template template = null;
	/**
	 * Indexed like template.layers; entries stay null for text layers and for user-image layers
	 * without a src.
	 */
	Bitmap[] bitmapList;
	/**
	 * Also indexed by layer; only text layers with a font path get an entry.
	 */
	Typeface[] typefaceList;

	// used internally
	int mainFrameWidth;
	/**
	 * Both stay 0 until the first global layout pass fills them, so loading and layout must wait
	 * for that pass.
	 */
	int mainFrameHeight;
	/**
	 * Index of the user-image layer tapped last; onActivityResult writes the picked image into
	 * this layer.
	 */
	int selectedPosition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		editFragment = this;

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		final View view = inflater.inflate(R.layout.fragment_template_edit, container, false);

		mainFrame = (FrameLayout) view.findViewById(R.id.layout_stickit_template_edit_main);
		apply = (Button) view.findViewById(R.id.btn_apply);
		cancel = (Button) view.findViewById(R.id.btn_cancel);

		// The frame's size is 0 until it has been laid out, so it is read in the first global
		// layout callback.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainFrameWidth = mainFrame.getWidth();
				mainFrameHeight = mainFrame.getHeight();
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
					// Starts the background load; the views are built only after it posts back to
					// handler.
					loadBitmapsAndFonts();
				}
			}
		});

		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		return view;
	}

	/**
	 * Only shows a toast and leaves the dialog open.
	 */
	public void apply() {
		Toast.makeText(getActivity(), "Apply clicked", Toast.LENGTH_LONG).show();
	}

	/**
	 * Only stores the reference, because the first layout pass is what starts loading, so this
	 * must come before that pass.
	 */
	public void setTemplate(Template template) {
		this.template = template;
		Log.d("test", "setting template: " + template.title + ", "
				+ template.thumb);
	}

	/**
	 * Builds templateLayout from the template plus the loaded bitmaps and fonts, scaling every
	 * coordinate by one uniform factor; it reads bitmapList and typefaceList, so it may only run
	 * after loadBitmapsAndFonts has filled them.
	 */
	void setupLayout() {
		// fill width or fill height or fit both
		float scale = Math.min((float) mainFrameWidth / template.w,
		 (float) mainFrameHeight / template.h);
		
		Log.d("test", "Scale: " + scale + ", final size: "
				+ template.w * scale + ", " + template.h * scale);

		// Example: a 1080x1500 frame and a 600x800 template give scale min(1.8, 1.875) = 1.8, so
		// the page is 1080x1440 and fills the width.
		int w = (int) (template.w * scale);
		int h = (int) (template.h * scale);

		int offsetX = (mainFrameWidth - w) / 2;
		int offsetY = (mainFrameWidth - h) / 2;

		// create a frameLayout of this width and height and centre it
		templateLayout = new FrameLayout(editFragment.getActivity());
		// Gravity.CENTER centres the page in mainFrame, so in the example the spare 60 px of
		// height is split 30 above and 30 below.
		LayoutParams frameParams = new LayoutParams(w, h, Gravity.CENTER);
		templateLayout.setLayoutParams(frameParams);
		templateLayout.setBackgroundColor(Color.WHITE);

		// add each layer
		for (int i = 0; i < template.layers.size(); i++) {
			// Layer x, y, w and h are in template units, and one shared scale keeps them aligned
			// with the page; for example x = 100 becomes a 180 px left margin at scale 1.8.
			Layer layer = template.layers.get(i);
			// correct each layers size and position
			int lx = (int) (layer.x * scale);
			int ly = (int) (layer.y * scale);
			int lw = (int) (layer.w * scale);
			int lh = (int) (layer.h * scale);
			Log.d("test", "New layer: " + lx + ", " + ly + ", " + lw + ", "
					+ lh);

			if (layer.type == LAYER_TYPE_STATIC_IMAGE) {
				// add it as is
				ImageView iv = new ImageView(editFragment.getActivity());
				LayoutParams layerParams = new LayoutParams(lw, lh);
				layerParams.setMargins(lx, ly, 0, 0);
				iv.setLayoutParams(layerParams);
				iv.setImageBitmap(bitmapList[i]);
				iv.setScaleType(ScaleType.FIT_CENTER);
				// Static images are disabled so they take no touches.
				iv.setEnabled(false);
				// The tag carries the layer index so a click handler can map the view back to
				// template.layers.
				iv.setTag(i);
				templateLayout.addView(iv);
			} else if (layer.type == LAYER_TYPE_USER_IMAGE) {
				// A user-image layer with no src shows an add-image prompt that opens the gallery
				// on tap; once src is set it becomes a zoomable view of the loaded bitmap.
				if (layer.src == null) {
					ImageView iv = new ImageView(editFragment.getActivity());
					LayoutParams layerParams = new LayoutParams(lw, lh);
					layerParams.setMargins(lx, ly, 0, 0);
					iv.setLayoutParams(layerParams);
					iv.setImageResource(R.drawable.add_image);
					iv.setBackgroundColor(Color.BLUE);
					iv.setScaleType(ScaleType.CENTER_INSIDE);
					iv.setEnabled(true);
					iv.setOnClickListener(selectImageClickListener);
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
				// Text layers without a font path keep the default typeface.
				if (typefaceList[i] != null) {
					tv.setTypeface(typefaceList[i]);
				}
				tv.setTextColor(layer.color);
				tv.setTextSize(layer.textSize);
				tv.setLines(layer.lines);
				tv.setMaxLines(layer.lines);
				tv.setText(layer.defaultText);
				tv.fullReAdjust();
				templateLayout.addView(tv);
				// Moves the text above the layers already added; layers added after it still draw
				// on top.
				tv.bringToFront();
			}
		}
	}

	View.OnClickListener selectTextClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	};
	
	/**
	 * Remembers which layer was tapped, then asks the gallery to return a selection; the answer
	 * arrives in onActivityResult with request code SELECT_PHOTO.
	 */
	View.OnClickListener selectImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectedPosition = (Integer) v.getTag();
			Intent intent = new Intent(getActivity(), GalleryActivity.class);
			intent.putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true);
			startActivityForResult(intent, Constants.SELECT_PHOTO);
		}
	};

	/**
	 * Handler() binds to the looper of the thread that constructs the fragment, so setupLayout
	 * runs there and not on the loader thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A dismissed dialog has no activity left to build the views with.
			if (msg.what == 0 && getActivity() != null) {
				setupLayout();
				// Clearing first means a reload after a new photo replaces the old page instead of
				// stacking a second one.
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
				// The arrays are recreated on each load so their length matches the current layer
				// count.
				bitmapList = new Bitmap[template.layers.size()];
				typefaceList = new Typeface[template.layers.size()];

				// Same scale as setupLayout, so user images are decoded at about the size they
				// will be shown.
				float scale = Math.min((float) mainFrameWidth / template.w,
				 (float) mainFrameHeight / template.h);

				for (int i = 0; i < template.layers.size(); i++) {
					Layer layer = template.layers.get(i);
					int lw = (int) (layer.w * scale);
					int lh = (int) (layer.h * scale);
					if (layer.type == LAYER_TYPE_STATIC_IMAGE) {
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

		// Only a successful pick from the gallery is handled.
		if (requestCode == Constants.SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
			try {
				// save user image src
				String imageUri = data.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI);
				// The picked URI string becomes the layer's src, which turns that layer from a
				// prompt into a zoomable image on the next layout.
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

}
