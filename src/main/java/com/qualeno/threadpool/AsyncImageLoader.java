/*
 * Loads images by URL on a given ExecutorService and hands each one to a callback on the main
 * thread, keeping soft references in a cache keyed by URL. On a cache hit, loadDrawable returns
 * the image at once and never calls back. On a miss it returns null, and the callback fires later,
 * or never if the download fails.
 */
package com.qualeno.threadpool;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 异步加载图片：在线程池中下载，在主线程回调，已下载的图片缓存
 */
public class AsyncImageLoader {

	private Map<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread called
	 * loadDrawable.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void imageLoaded(ImageView imageView, String strUrl, Drawable imageDrawable);
	}

	/**
	 * 以图片地址标记imageView；有缓存时直接返回图片，否则在线程池中加载并返回null
	 */
	public Drawable loadDrawable(ExecutorService exeSer, final String strUrl,
			final ImageView imageView, final ImageCallback callback) {
		imageView.setTag(strUrl);
		// Pool threads write the map while callers read it, so both sides lock on the map itself.
		synchronized (mImageCache) {
			SoftReference<Drawable> ref = mImageCache.get(strUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		exeSer.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(strUrl);
				// A failed load caches nothing, so a later call for the same URL tries the
				// download again.
				if (drawable == null) {
					return;
				}
				synchronized (mImageCache) {
					mImageCache.put(strUrl, new SoftReference<Drawable>(drawable));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(imageView, strUrl, drawable);
					}
				});
			}
		});
		return null;
	}

	private static Drawable loadImageFromUrl(String strUrl) {
		try {
			InputStream in = new URL(strUrl).openStream();
			Drawable drawable = Drawable.createFromStream(in, "src");
			in.close();
			return drawable;
		} catch (Exception e) {
			return null;
		}
	}
}
