/*
 * Shows one category's shops as a paged list fetched from the server, and opens a follow-up screen
 * when a row is tapped. onCreate builds a base URL once and queues page 1 on the application's
 * shared executor. mGetList runs on a pool thread, turns the JSON reply into string maps staged in
 * mTmpData, and posts UpdateResults, which moves them into mListData on the main thread and
 * refreshes MyAdapter. When the footer row is the last visible row and scrolling stops, the scroll
 * listener sends message 0 to mHandler, which builds the next page's URL and queues mGetList
 * again. mCurrPage and mTotalPage come from each successful reply and decide whether another page
 * may be requested.
 */
package com.qualeno.category;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.BaseActivity;
import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.KwaeApplication;
import com.qualeno.peoplecomm.R;
import com.qualeno.threadpool.AsyncImageLoader;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.MyDialog;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListActivity extends BaseActivity {
	/**
	 * Ends in "&page=" and stays fixed after onCreate; a page number plus "&type=" and mStrId are
	 * appended to it to form mStrListUrl.
	 */
	String mStrDefUrl = "";
	String mStrListUrl = "";
	/**
	 * Category id from the launching intent; it is sent as the type parameter and also picks which
	 * screen a tapped row opens.
	 */
	String mStrId = "";
	private ListView mListview;
	private ImageView mBackImage;

	private String TAG = getClass().getSimpleName();
	private AsyncImageLoader mLoader = new AsyncImageLoader();

	/**
	 * Rows bound by MyAdapter; they are appended only in UpdateResults, which runs on the main
	 * thread.
	 */
	List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
	/**
	 * Filled by mGetList on a pool thread, guarded by its own monitor, and emptied by
	 * UpdateResults.
	 */
	List<Map<String, String>> mTmpData = new ArrayList<Map<String, String>>();

	private int mLastItem;
	/**
	 * Created with the activity on the main thread, so its messages and posted runnables run on
	 * the UI thread. Only what 0 is handled, for example with mCurrPage 2 the URL ends
	 * "&page=3&type=" plus mStrId; the footer is hidden again right after the fetch is queued.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // get server data
				mStrListUrl = mStrDefUrl + String.valueOf(mCurrPage + 1)
						+ "&type=" + mStrId;
				mExeSer.execute(mGetList);
				moreView.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Page number from the last successful reply, 0 before any; mTotalPage likewise, and paging
	 * stops once mCurrPage is no longer below it.
	 */
	private int mCurrPage = 0;
	private int mTotalPage = 0;
	/**
	 * Set when the next page is asked for and cleared when its fetch ends, whatever the outcome, so
	 * stopping at the footer again meanwhile asks for nothing.
	 */
	private volatile boolean mLoading = false;

	/**
	 * Shared pool from the application, used both for list fetches and for row images.
	 */
	private ExecutorService mExeSer = null;
	/**
	 * Copies under the mTmpData lock so a fetch cannot add rows mid-copy, then notifies the
	 * adapter outside the lock.
	 */
	final Runnable UpdateResults = new Runnable() {
		public void run() {
			synchronized (mTmpData) {
				mListData.addAll(mTmpData);
				mCount = mListData.size();
				mTmpData.clear();
			}
			mMyAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Makes no request when isOpenNetwork is false and stages nothing unless the code equals
	 * "R000000", yet mLoading is reset on every path so a later scroll can try again.
	 */
	Runnable mGetList = new Runnable() {
		public void run() {
			if (true == HttpRequestUtil.isOpenNetwork(ShopListActivity.this)) {
				Log.i(TAG, "mStrListUrl=" + mStrListUrl);

				String str = HttpRequestUtil.getRequest(mStrListUrl);
				Log.i(TAG, "str=" + str);

				String strCode = JsonUtil.getString(str,
						JsonCommon.JSON_CODE, null);
				if (null != strCode && strCode.equals("R000000")) { // success
					// Missing page or total fields default to 0, which blocks further paging
					// because 0 < 0 is false.
					mCurrPage = JsonUtil.getInt(str, JsonCommon.JSON_PAGE, 0);
					mTotalPage = JsonUtil
							.getInt(str, JsonCommon.JSON_TOTAL, 0);

					JSONArray Arr = JsonUtil.getJSONArray(str,
							JsonCommon.JSON_DATA, new JSONArray());
					for (int i = 0; i < Arr.length(); i++) {
						JSONObject job = null;

						try {
							job = Arr.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Map<String, String> items = JsonUtil
								.parseKeyAndValueToMap(job);
						synchronized (mTmpData) { mTmpData.add(items); }
					}
					// The list size once UpdateResults has appended this page.
					synchronized (mTmpData) { mCount = mListData.size() + mTmpData.size(); }
					mHandler.post(UpdateResults);
				}
			}
			mLoading = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_list);

		// A non-zero city_id switches the host to g_strXMIP; the uuid is getMac(), then "_1_", the
		// login id or "T00" when it is empty, then "_" and the current milliseconds, so every page
		// fetched by this screen carries the same timestamp.
		mStrDefUrl = "http://" + BottomButton.getInstance().g_strIP
				+ "/index.php?uuid=";
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);
		if (city_id != 0) {
			mStrDefUrl = "http://" + BottomButton.getInstance().g_strXMIP
					+ "/index.php?uuid=";
		}
		mStrDefUrl = mStrDefUrl + ((KwaeApplication) getApplication()).getMac();
		mStrDefUrl = mStrDefUrl + "_" + "1" + "_";
		String strID = ((KwaeApplication) getApplication()).getLoginNameID();
		if(StringUtil.isEmpty(strID)) strID = "T00";
		mStrDefUrl = mStrDefUrl + strID;
		long time = System.currentTimeMillis();
		mStrDefUrl = mStrDefUrl + "_";
		mStrDefUrl = mStrDefUrl + time;
		mStrDefUrl = mStrDefUrl + "&platform=" + "1" + "&page=";

		// Both extras are cast to String; the name only sets the title text.
		Intent intent = getIntent();
		String strName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		Log.i(TAG, "strName="+ strName);
		mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		TextView textName = (TextView) findViewById(R.id.top_Text);
		textName.setText(strName);

		mExeSer = ((KwaeApplication) getApplication()).getExePoolInstance();
		// The first request asks for page 1; its UpdateResults is posted to the main thread's
		// queue, so it runs after onCreate has set mMyAdapter.
		mStrListUrl = mStrDefUrl + "1" + "&type=" + mStrId;
		Log.i(TAG, "mStrId="+ mStrId);
		mExeSer.execute(mGetList);

		mListview = (ListView) findViewById(R.id.shop_listview);
		// The footer takes adapter position mListData.size(), right after the data rows.
		moreView = getLayoutInflater().inflate(R.layout.up_load, null);
		mListview.addFooterView(moreView);
		mMyAdapter = new MyAdapter(getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		// load the next page once the list has been scrolled to its last item
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i(TAG, "mLastItem == " + mLastItem);
				// The footer sits at position mCount, so this fires when the footer is the last
				// visible row, scrolling has stopped and no page is loading.
				if (mLastItem == mCount && scrollState == SCROLL_STATE_IDLE
						&& mCurrPage < mTotalPage && !mLoading) {
					Log.i(TAG, "mLastItem == mCount");
					mLoading = true;
					moreView.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// For example, first visible 5 and 6 visible gives 10; with 10 data rows mCount is
				// 10 and the footer is at position 10, so the idle check passes.
				mLastItem = firstVisibleItem + visibleItemCount - 1;

			}

		});
		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Category "2" opens MarketCategoryActivity, "5" DrugstoreCategoryActivity, and any other
		// CommodityListActivity; each gets the row's name, the row's id as shop id, and the
		// category id.
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the footer view has no data item behind it
				if (position >= mListData.size()) return;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_NAME,mListData.get(position).get(JsonCommon.JSON_NAME));
				bundle.putSerializable(JsonCommon.JSON_SHOP_ID,mListData.get(position).get(JsonCommon.JSON_ID));
				bundle.putSerializable(JsonCommon.JSON_ID,mStrId);
				intent.putExtras(bundle);
				if(mStrId.equals("2")){
					intent.setComponent(new ComponentName(ShopListActivity.this,MarketCategoryActivity.class));
				}else if(mStrId.equals("5")){
					intent.setComponent(new ComponentName(ShopListActivity.this,DrugstoreCategoryActivity.class));
				} else{
					intent.setComponent(new ComponentName(ShopListActivity.this,CommodityListActivity.class));
				}
				startActivity(intent);
			}
		});
		
		ImageView phoneView = (ImageView) findViewById(R.id.top_phone);
		// Dialog text and the number dialled both use strHSPhone when city_id is non-zero and
		// strPhone otherwise; ACTION_CALL places the call without a dialer step.
		phoneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder bd = new MyDialog.Builder(ShopListActivity.this);
				bd.setTitle("提示");
				bd.setMessage("拨打客服电话:"+BottomButton.getInstance().strPhone);
				int city_id = PreferencesUtil.getInt(ShopListActivity.this, "city_id", 0);
				if(city_id != 0){
					bd.setMessage("拨打客服电话:"+BottomButton.getInstance().strHSPhone);
				}
				bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String strPhone = BottomButton.getInstance().strPhone;
						int city_id = PreferencesUtil.getInt(ShopListActivity.this, "city_id", 0);
						if(city_id != 0){
							strPhone = BottomButton.getInstance().strHSPhone;
						}
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ strPhone));
						startActivity(intent);
					}
				});
				bd.setNegativeButton("取消", null);
				bd.show();
			}
		});
		
		ImageView searchView = (ImageView) findViewById(R.id.top_search);
		// Opens SearchActivity with a fixed title, open_flag "1" and the category id as
		// store_type.
		searchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_NAME,"搜索");
				bundle.putSerializable("open_flag","1");
				bundle.putSerializable("store_type",mStrId);
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(ShopListActivity.this,SearchActivity.class));
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}

	/**
	 * Holds one row's child views and is stored as that row view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public TextView strName;
		public TextView strTime;
		public TextView strSales;
		public ImageView imageview;
	}

	private MyAdapter mMyAdapter;
	private View moreView;
	/**
	 * Row count the scroll gate compares mLastItem with; mGetList sets it ahead of UpdateResults
	 * so it already includes the page being appended.
	 */
	private int mCount;

	/**
	 * getItem and getItemId both return the position itself rather than a row map.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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
				convertView = mInflater.inflate(R.layout.shop_listview_item,
						null);
				holder.strName = (TextView) convertView
						.findViewById(R.id.shop_item_name_text);
				holder.strTime = (TextView) convertView
						.findViewById(R.id.shop_item_hours_text);
				holder.strSales = (TextView) convertView
						.findViewById(R.id.shop_item_sales_text);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.shop_listview_item_img);
				// The picture URL tag is the key the image callback later uses with
				// findViewWithTag.
				holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME));
			holder.strTime.setText("营业时间: " + mListData.get(position).get(JsonCommon.JSON_OPEN_TIME));
			holder.strSales.setText("月销量" + mListData.get(position).get(JsonCommon.JSON_ORDER_COUNT) + "单");

			// A non-null return is shown at once; otherwise the default picture is set and the
			// callback fills the image later.
			Drawable img = mLoader.loadDrawable(mExeSer,
					mListData.get(position).get(JsonCommon.JSON_PICTURE), holder.imageview,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(ImageView imageView,
								String strUrl, Drawable imageDrawable) {
							ImageView image = (ImageView) mListview
									.findViewWithTag(strUrl);
							if (image != null) {
								// Only the view passed in, if it is still the one found by this
								// URL tag, gets the image; its tag is then cleared.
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

	}

}
