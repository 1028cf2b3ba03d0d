/*
 * Feeds a Gallery one image per URL, each sized mWidth wide by the parent's height and stretched
 * with FIT_XY. Images come from a per-adapter AsyncImageLoader running on the ExecutorService
 * passed in. A cached picture is shown at once; otherwise list_default_pic shows until the
 * loader's main-thread callback sets the downloaded image.
 */
package com.qualeno.peoplecomm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.qualeno.threadpool.AsyncImageLoader;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 广告画廊的适配器：图片与屏幕同宽
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mData;
	private int mWidth;
	private ExecutorService mExeSer;
	private AsyncImageLoader mLoader = new AsyncImageLoader();

	public ImageAdapter(Context context, List<String> data, int width, ExecutorService exeSer) {
		mContext = context;
		mData = data;
		mWidth = width;
		mExeSer = exeSer;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call and convertView is never reused, so every call
		// for an uncached URL queues its own download.
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new Gallery.LayoutParams(mWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		Drawable img = mLoader.loadDrawable(mExeSer, mData.get(position), imageView,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(ImageView imageView, String strUrl, Drawable imageDrawable) {
						imageView.setImageDrawable(imageDrawable);
					}
				});
		if (img != null) {
			imageView.setImageDrawable(img);
		} else {
			imageView.setImageResource(R.drawable.list_default_pic);
		}
		return imageView;
	}
}
