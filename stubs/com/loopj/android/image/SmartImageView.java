/*
 * Stand-in for com.loopj.android.image.SmartImageView, outside code that is not served to this
 * build. Compiled with the app; holds only what the app calls: setImageUrl and
 * setEnableDynamicResize.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its picture from a file:// or http:// address off the UI thread.
 */
public class SmartImageView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean dynamicResize;

    public SmartImageView(Context context) {
        super(context);
    }

    /**
     * Loads the image on a background thread and shows it on the UI thread; nothing is shown
     * when it cannot be read.
     */
    public void setImageUrl(final String url) {
        // Each call starts a thread and reads the address anew, unlike the library's
        // SmartImageView, which keeps loaded images in a memory and disk cache.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                final Bitmap loaded = bitmap;
                if (loaded != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(loaded);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * When enabled, the height follows the loaded image's aspect ratio at the measured width.
     */
    public void setEnableDynamicResize(boolean enable) {
        dynamicResize = enable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (dynamicResize && drawable != null && drawable.getIntrinsicWidth() > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int inner = width - getPaddingLeft() - getPaddingRight();
            int height = inner * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
                    + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
