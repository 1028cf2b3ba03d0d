/*
 * Binds shop rows the same way as ShopListActivity's inner adapter, but the caller supplies the
 * row list, executor and list view. setData only swaps the list reference and does not refresh, so
 * the caller calls notifyDataSetChanged afterwards.
 */
package com.qualeno.category;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.R;
import com.qualeno.threadpool.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class ShopListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ListView mListview;
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	private ExecutorService mExeSer = null;

	/**
	 * Holds the caller's list by reference, so rows the caller adds appear after the next
	 * notifyDataSetChanged.
	 */
	public List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();

	public ShopListAdapter(Context context, ExecutorService exeSer,
			ListView listview, List<Map<String, String>> object) {
		mInflater = LayoutInflater.from(context);
		mExeSer = exeSer;
		// Searched by tag in the image callback to find the row that asked for a picture.
		mListview = listview;
		mListData = object;
	}

	public void setData(List<Map<String, String>> object) {
		mListData = object;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.shop_listview_item, null);
			holder.strName = (TextView) convertView
					.findViewById(R.id.shop_item_name_text);
			holder.strTime = (TextView) convertView
					.findViewById(R.id.shop_item_hours_text);
			holder.strSales = (TextView) convertView
					.findViewById(R.id.shop_item_sales_text);
			holder.imageview = (ImageView) convertView
					.findViewById(R.id.shop_listview_item_img);
			// The picture URL is the lookup key for the image callback.
			holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME));
		holder.strTime.setText("营业时间: " + mListData.get(position).get(JsonCommon.JSON_OPEN_TIME));
		holder.strSales.setText("月销量" + mListData.get(position).get(JsonCommon.JSON_ORDER_COUNT) + "单");
		// A non-null return is shown at once; otherwise the default picture is set until the
		// callback delivers the image.
		Drawable img = mLoader.loadDrawable(mExeSer,
				mListData.get(position).get(JsonCommon.JSON_PICTURE), holder.imageview,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(ImageView imageView, String strUrl,
							Drawable imageDrawable) {
						ImageView image = (ImageView) mListview
								.findViewWithTag(strUrl);
						if (image != null) {
							// The image is set only if the view found by this URL is the one that
							// requested it; clearing the tag stops a later callback from matching
							// it again.
							if (image == imageView) {
								imageView.setImageDrawable(imageDrawable);
								imageView.setTag("");
							}
						}
					}
				});
		if (img != null) {
			holder.imageview.setImageDrawable(img);
		} else {
			holder.imageview.setImageResource(R.drawable.list_default_pic);
		}
		return convertView;
	}

	/**
	 * Holds one row's child views and is stored as that row view's tag.
	 */
	public final class ViewHolder {
		public TextView strName;
		public TextView strTime;
		public TextView strSales;
		public ImageView imageview;
	}

}
