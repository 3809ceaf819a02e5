package futebol.portugal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Tries each url in order off the UI thread and shows the first image larger than 30px both ways;
 * if none qualifies, the soccer drawable is shown instead.
 */
public class cImageView extends ImageView implements Runnable {

	// Downloaded image
	private Drawable newImage;

	// Thread to pull down the images for us so we do not freeze the main
	// process.
	private volatile Thread thread;

	// If for some reason we have trouble pulling down the images we have a
	// fail safe. This will allow us to place a fail safe image up.
	private boolean draworiginal = false;

	private int uid;

	// Array of urls to try
	private String[] urls;

	// The url that was pulled
	private String url;

	// To notify that the image was pulled down or failed.
	OnImageLoadedListener onImageLoadedListener = null;
	OnImageErrorListener onImageErrorListener = null;

	public interface OnImageLoadedListener {
		void onImageLoaded(cImageView v, String url, Drawable d);
	}
	
	public interface OnImageErrorListener {
		void onImageError(cImageView v, String url);
	}

	public cImageView(Context context) {
		super(context);
	}

	public cImageView(Context context, AttributeSet set) {
		super(context, set);
	}

	public cImageView(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (newImage != null) {
			// The download is applied here rather than in run() so the view changes only on the UI
			// thread.
			this.setImageDrawable(newImage);
			if (onImageLoadedListener != null) {
				this.onImageLoadedListener.onImageLoaded(this, this.url, this.newImage);
			}
			// Shown: later draws have no new image to report
			newImage = null;
		}
		else if (draworiginal) {
			this.setImageResource(R.drawable.soccer);
		}

	}

	public void setImageURLs(String[] urls) {		
		this.urls = urls;
		// Assigned before start so run() can tell whether it is still the latest download.
		this.thread = new Thread(this);
		// The image of earlier urls is no longer this view's
		this.newImage = null;
		this.draworiginal = false;
		this.setImageDrawable(null);
		this.thread.start();
	}

	public void run() {

		draworiginal = false;
		boolean success = false;
		for (int i = 0; i < urls.length; i++) {			
			try {
				// Connect and download the file.
				URL aURL = new URL(this.urls[i]);
				Drawable d;
				try (InputStream stream = (InputStream) aURL.getContent()) {
					d = Drawable.createFromStream(stream, "src");
				}
				// Newer urls were set meanwhile: their thread owns the view
				if (thread != Thread.currentThread()) return;
				// Images of 30px or less are treated as failures.
				if (d.getIntrinsicHeight() > 30 && d.getIntrinsicWidth() > 30) {
					success = true;
					this.url = urls[i];
					newImage = d;
					// Ends the loop after the first accepted image; success is checked first
					// below, so urls[i] is not read out of range.
					i = urls.length;
				} else {
					this.newImage = null;
				}
			} catch (Exception e) {
				Log.e("FutebolPortugal", e.getMessage(), e);
			}
			finally {
				// Reports every url that failed or was too small, but only for the latest
				// download.
				if (!success && thread == Thread.currentThread() && this.onImageErrorListener != null) this.onImageErrorListener.onImageError(this, this.urls[i]);
			}
		}
		
		if (!success && thread == Thread.currentThread()) {
			draworiginal = true;
		}

		// Schedules onDraw from this thread. With an empty url array, the fallback image is shown.
		this.getRootView().postInvalidate();

	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return this.uid;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		this.onImageLoadedListener = listener;
	}
	
	public void setOnImageErrorListener(OnImageErrorListener listener) {
		this.onImageErrorListener = listener;
	}
}
