/*
 * Loads thumbnails on one worker thread, taking BitmapViewHolder requests from a queue filled by
 * other code, caching each result in an LruCache keyed by media id, and setting the bitmap on the
 * request's ImageView on the UI thread. Call start once to launch the thread, pause and resume to
 * idle it, and stop to end it and wait for it. Image thumbnails come from the MediaStore thumbnail
 * tables; video thumbnails come from a frame decoded with FFmpegMediaMetadataRetriever when a path
 * is known, otherwise from the MediaStore video thumbnail. After each post the worker waits for
 * the UI thread to finish before taking the next request.
 */
package com.pelratia.gallery.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelratia.gallery.R;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.data.GalleryItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Queue;

import wseemann.media.FFmpegMediaMetadataRetriever;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class ImageQueueLoader {

	/**
	 * Loop condition of the worker; set true by start and false by stop.
	 */
	private volatile boolean threadActive = false;
	/**
	 * Queue length above which older requests are discarded; 100 until updateQueueCount sets it.
	 */
	private int maxLoadCount = 100;
	volatile boolean paused = false;
	/**
	 * 0 selects MICRO_KIND image thumbnails, any other value MINI_KIND.
	 */
	int quality = 1;
	 int currentEndPosition;
	    int currentStartPosition;
	int thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
	static MediaMetadataRetriever retriever;
	/**
	 * Static and shared by all instances; loadBitmap sets it per request just before getVideoFrame
	 * reads it.
	 */
	static String videoPath;
	
	static  Bitmap frame;
	static boolean isVideo;
    private Thread workerThread;

	public void setQuality(int quality) {
		this.quality = quality;
		thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
		if (quality == 0) {
			thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
		}
	}

	public int getQuality() {
		return quality;
	}

	/**
	 * Builds the worker thread but does not start it; start must be called.
	 */
	public ImageQueueLoader(final Activity activity,
			final LruCache<Long, GalleryItem> memoryCache,
			final Queue<BitmapViewHolder> loadQueue) {

		
		workerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (threadActive) {
					try {

						try {
							if (!paused) {

								// skip stale requests until the queue fits the visible range
								BitmapViewHolder holder;
								// Polls at least once, then keeps dropping the oldest: with 30
								// queued and maxLoadCount 10, twenty polls run, the twentieth
								// request is loaded and the newest 10 remain.
								do {
									holder = loadQueue.poll();
								} while (loadQueue.size() > maxLoadCount);

								// holder is null when the queue was empty.
								if (holder != null) {
									loadBitmap(activity, holder, memoryCache);
								}
							} else
								Thread.sleep(100);
							// While paused each pass sleeps 115 ms in total; otherwise 15 ms
							// between requests.
							Thread.sleep(15);
						} catch (Exception ex) {
							ex.printStackTrace();
							
						}

					} catch (Error ex) {
						// Errors such as OutOfMemoryError are also caught, keeping the thread
						// alive.
						ex.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Decodes twice: first only the bounds, then, after reopening the stream, a power-of-two
	 * downsampled bitmap; returns null when the bounds can't be read.
	 */
	public Bitmap getPreview(Context context,Uri uri, int size) {
		InputStream fis = null;

		try {
			fis = context.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e1) {
			
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, new Rect(), options);

		// -1 means the header could not be decoded.
		if ((options.outWidth == -1) || (options.outHeight == -1)) {
			try {
				fis.close();
			} catch (Exception e1) {
			}
			return null;
		}

		try {
			fis.close();
			// The bounds pass consumed the stream, so it is reopened for the real decode.
			fis = context.getContentResolver().openInputStream(uri);
		} catch (Exception e1) {
		}

		// decode image size
		BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
		int scale = 1;
		if (options.outHeight > size || options.outWidth > size) {
			// Picks the power of two nearest to the shrink ratio: size 128 for a 1024x768 image
			// gives 128/1024 = 0.125, log ratio 3, scale 8, so the decode is 128x96.
			scale = (int) Math.pow(
					2,
					(int) Math.round(Math.log(size
							/ (double) Math.max(options.outHeight,
									options.outWidth))
							/ Math.log(0.5)));

		}
		sampleOptions.inSampleSize = scale;
		sampleOptions.inScaled = true;
		Bitmap thumb = BitmapFactory.decodeStream(fis, new Rect(), sampleOptions);
		try {
			fis.close();
		} catch (Exception e1) {
		}
		return thumb;
	}

	void loadBitmap(final Activity activity, final BitmapViewHolder holder, LruCache<Long, GalleryItem> memoryCache) throws InterruptedException {

		final int position = holder.position;
		GalleryItem item = null;
		try {
			long id = holder.id;
			// The cache is locked on the same object for get and put.
			synchronized (memoryCache) {
				item = memoryCache.get(id);
			}
			if (item == null) {
				item = new GalleryItem();
				// load thumbnail
				Uri uri = Uri.withAppendedPath(holder.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
				// Copied into the static fields before getVideoFrame, which reads videoPath rather
				// than taking it as an argument.
				videoPath = holder.videoPath;
				isVideo=holder.isVideo;
				
				if (isVideo == false) {
				item.bitmap = getPreview(activity,uri,128);
				// The size depends on thumbnailKind, as set by setQuality.
				item.bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
										id,
										thumbnailKind,
										null);
				}
				else if (isVideo == true) {
					if(videoPath!=null)
					{
						item.bitmap=getVideoFrame(id);
					}
					else
					{
						// Without a path, the video thumbnail is always MICRO_KIND, whatever the
						// quality.
						item.bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), id, 
					         MediaStore.Video.Thumbnails.MICRO_KIND, null);
						
						Log.i("Bitmap is ::",":"+item.bitmap);
					}
				}
				
				if (item.bitmap != null) {
					// The uri is built from the Videos table for video ids.
					item.filename = Common.getRealPathFromURI(activity.getContentResolver(), uri);  				
					Log.i("file name",":"+item.filename);
				}
				// The item is cached even when its bitmap is null, so a failed id is not decoded
				// again until it is evicted.
				synchronized (memoryCache) {
					memoryCache.put(id, item);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}

		final GalleryItem finalItem = item;
		// Set before posting; the UI runnable clears it, which releases the wait below.
		item.loading = true;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (holder.imageView != null) {
						// Views are recycled, so the tag holds the view's current request; the
						// bitmap is set only if its position still matches this one.
						BitmapViewHolder h = (BitmapViewHolder) holder.imageView.getTag();
						int currentPosition = h.position;
						if (currentPosition == position) {

							if (finalItem.bitmap != null) {
								holder.imageView.setImageBitmap(finalItem.bitmap);
							} else {
								// The placeholder is shown with rotation reset to 0.
								finalItem.rotation = 0;
								holder.imageView.setImageResource(R.drawable.image_item_unavailable);
							}
							Animation fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
							holder.imageView.startAnimation(fadeInAnimation);
						}
					}
				} catch (Exception ex) {
				}
				// Cleared on every path, even when the view no longer matches, so the worker never
				// waits forever.
				finalItem.loading = false;
			}
		});

		// wait until the UI thread has shown the bitmap
		while (item.loading && threadActive) {
			// stop also ends this wait by clearing threadActive.
			Thread.sleep(15);
		}

	}

	public void pause() {

		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * A Thread can be started only once, so calling start a second time, even after stop, throws
	 * IllegalThreadStateException.
	 */
	public void start() {
		if (workerThread != null) {
			threadActive = true;
			workerThread.start();
		}
	}

	/**
	 * Blocks until the worker leaves its loop, which can take one sleep or one pending load.
	 */
	public void stop() {
		if (threadActive) {
			if (workerThread != null) {
				threadActive = false;
				try {
					workerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The second argument is a count, not an end index: start 20 and count 12 give an end of 32
	 * and a maxLoadCount of 12.
	 */
	public void updateQueueCount(int startPosition, int endPosition) {
        this.currentStartPosition = startPosition;
        this.currentEndPosition = startPosition + endPosition;
       
        this.maxLoadCount = endPosition;
    }
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getVideoFrame(long videoID) {
		 // The platform retriever is opened on the path only so it can be released in finally, with
		 // the FFmpeg retriever.
		 retriever = new MediaMetadataRetriever();
		 retriever.setDataSource(videoPath);
		
		 FFmpegMediaMetadataRetriever fmmr = new FFmpegMediaMetadataRetriever();
		 
		
		
	        try { 
	        	fmmr.setDataSource(""+Uri.parse(new File(videoPath).toString()));
	        	// With no time given, the library picks the frame.
	        	frame = fmmr.getFrameAtTime();
	        	
	            return frame;
	        } catch (IllegalArgumentException ex){
	            ex.printStackTrace();
	        } catch (RuntimeException ex){
	            ex.printStackTrace();
	        } finally {
	            // Runs on both the return and the exception paths, so both retrievers are released
	            // either way.
	            fmmr.release();
	            try {
	            	retriever.release();
	            } catch (RuntimeException | java.io.IOException ex){
	            	
	            }
	        }
	        return null;
	    }
	
	
}
