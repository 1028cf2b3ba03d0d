/*
 * Shows a paged list of items for the category and shop passed in the intent, fetched as JSON over
 * HTTP. mGetList runs on the application's executor, turns each element of the response's data
 * array into a string map and appends it to mTmpData under that list's lock, then posts message 2.
 * MyHandler handles that message on the main thread by calling dataChange, which moves the rows
 * into mListData and refreshes MyAdapter. Scrolling to the footer posts message 0, and
 * getListDataAgain builds the URL for the next page and runs mGetList again. MyAdapter renders
 * each row and loads its picture through AsyncImageLoader.
 */
package com.qualeno.category;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.BaseActivity;
import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.KwaeApplication;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;
import com.qualeno.threadpool.AsyncImageLoader;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.MyDialog;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品列表
 *
 */
public class CommodityPhoneListActivity extends BaseActivity {
	
	private String TAG = this.getClass().getSimpleName();
	private String mStrDefUrl = "";  //默认地址
	private String mStrListUrl = "";  //列表地址
	private ImageView mBackImage;
	private String mStrId = "";  // category id   
	private String mStrShopId = "";  // shop id
	private String mStrShopName = ""; //shop name
	private String mstrComm_type = "";  //该类型商品有二级目录 
	private LinearLayout mBtnTrolley;  // 底部按钮
	public  MyAdapter mMyAdapter;  // listview适配器
	private ListView mListview;    // listview
	private AsyncImageLoader mLoader = new AsyncImageLoader();  // 图片读取
	/**
	 * Filled by mGetList on a worker thread and drained by dataChange on the main thread, so every
	 * access synchronizes on this list.
	 */
	private List<Map<String, String>> mTmpData = new ArrayList<Map<String, String>>();   //临时(用来存取listview要显示的数据)
	/**
	 * Only main-thread code touches this list: dataChange, onDestroy and the adapter.
	 */
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();   //存取listview要显示的数据
	
	private ExecutorService mExeSer = null;  // 线程池
	/**
	 * Both page counters are overwritten by each successful response; they start at 0, so no
	 * further page is requested until the first response arrives.
	 */
	private int mCurrPage = 0;   // 当前页
	private int mTotalPage = 0;  // 总页数
	/**
	 * Adapter index of the last visible row, footer included, kept up to date by onScroll.
	 */
	private int mLastItem;    // 最后显示的item
	/**
	 * Row count after the last dataChange, which is also the footer's index.
	 */
	private int mCount = 0;   // 列表总数量 
	private View moreView;    // 加载更多
	private boolean isClearData = false;  //true 时先清空列表数据
	/**
	 * volatile because mGetList clears it on a worker thread while the scroll listener reads and
	 * sets it on the main thread.
	 */
	private volatile boolean isLoading = false;  // true while the next page is being fetched
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity);
		
		// A city_id of 0, which is also the default when none is stored, picks the g_strIP host;
		// any other value picks g_strXMIP.
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);
		
		if(city_id == 0)
			mStrDefUrl = "http://" + BottomButton.getInstance().g_strIP + "/index.php?uuid=2323-1-sf-sdf&platform=1";
		else 
			mStrDefUrl = "http://" + BottomButton.getInstance().g_strXMIP + "/index.php?uuid=2323-1-sf-sdf&platform=1";
		
		//-----------底部按钮---------------
		mBtnTrolley = (LinearLayout) findViewById(R.id.takeout_item_bottom_layout);
	
		//-----------category id-----------
		Intent intent = getIntent();
		mStrShopName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		mStrShopId = (String) intent.getSerializableExtra(JsonCommon.JSON_SHOP_ID);
		
		// The first request always asks for page 1, for example type 5 and shop 3 give
		// "...&type=5&page=1&wmid=3".
		mStrListUrl = mStrDefUrl + "&type=" + mStrId + "&page=1" ;
		mStrListUrl += "&wmid=";
		mStrListUrl += mStrShopId;
		Log.i(TAG,"mStrListUrl="+ mStrListUrl );

		//---------------店名-------------------
		TextView textName = (TextView) findViewById(R.id.top_Text);
		textName.setText(mStrShopName);
		
		//------------线程池--------------
		mExeSer = ((KwaeApplication)getApplication()).getExePoolInstance();
		//listview
		mListview = (ListView) findViewById(R.id.takeout_item_funtype_listview);
		moreView = getLayoutInflater().inflate(R.layout.up_load, null); 
		// The fetch can start before the adapter is set, because its rows reach the adapter only
		// through a handler message, handled after onCreate returns.
		mExeSer.execute(mGetList);
		// The footer is added before setAdapter, the order older ListView versions require for
		// footers.
		mListview.addFooterView(moreView);
		mMyAdapter = new MyAdapter(getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading more starts only when the footer row is the last visible item. The
				// footer sits at index mCount, so with 10 rows (indices 0 to 9) mLastItem must
				// reach 10. The list must also be idle, no page may be loading yet, and the last
				// response must report pages left; a total of 0 means no further page is ever
				// requested.
				if(mLastItem == mCount && scrollState == SCROLL_STATE_IDLE && !isLoading && mCurrPage < mTotalPage){
					moreView.setVisibility(View.VISIBLE);
					isLoading = true;
					// Handled on the main thread by getListDataAgain.
					mHandler.sendEmptyMessage(0);
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible row, for example first 3 with 8 visible gives 10.
				mLastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		//----------------返回操作-------------------
		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				CommodityPhoneListActivity.this.finish();
			}
			
		});
		// This screen has no bottom buttons, phone icon or search icon, so these views are hidden.
		mBtnTrolley.setVisibility(View.GONE);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.btn_layout);
		layout.setVisibility(View.GONE);
		
		ImageView phoneView = (ImageView) findViewById(R.id.top_phone);
		phoneView.setVisibility(View.GONE);
		
		ImageView SearchView = (ImageView) findViewById(R.id.top_search);
		SearchView.setVisibility(View.GONE);
	}

	protected void onResume() {
		super.onResume();
	}
	
	/*
	 * 退出清空数据
	 */
	protected void onDestroy() {
		super.onDestroy();
		// 清空数据
		Log.i(TAG, "onDestroy");
		
		// Empties the shown rows and tells the adapter, so the list reports no items.
		mListData.clear();
		mMyAdapter.notifyDataSetChanged();
	}
	
	/*
	 * 返回首页
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent=new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(JsonCommon.JSON_ID, "2");
			intent.putExtras(bundle);
			intent.setComponent(new ComponentName(CommodityPhoneListActivity.this, MainActivity.class));
			startActivity(intent);
			CommodityPhoneListActivity.this.finish();
		}
	};
	
	/*
	 * 更新列表数据
	 */
	public void dataChange() {

		// isClearData makes the next batch replace the current rows instead of appending to them.
		if (isClearData) {
			mListData.clear();
			isClearData = false;
		}

		synchronized (mTmpData) {
			mListData.addAll(mTmpData);
			// mCount is updated under the same lock so that it always matches the footer index the
			// scroll listener compares against.
			mCount = mListData.size();
			mTmpData.clear();
		}
		mMyAdapter.notifyDataSetChanged();
	}
	
	//------------获取列表runnable-----------
	Runnable mGetList = new Runnable() {

		public void run() {
			String str = null;
			
			// Without a network nothing is posted and the page counters stay as they were, so
			// reaching the footer again retries the same page.
			if(! HttpRequestUtil.isOpenNetwork(CommodityPhoneListActivity.this)) {
				isLoading = false;
				return;
			}

			Log.i(TAG, "mStrListUrl="+mStrListUrl);
			str = HttpRequestUtil.getRequest(mStrListUrl);
			Log.i(TAG, "str="+str);
			String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE, null);
			Log.i(TAG, "strCode="+strCode);
			// Page counters and rows change only when the response code equals "R000000"; any
			// other response, or none, just clears isLoading.
			if (strCode != null && strCode.equals("R000000")) {
				// 当前页
				mCurrPage = JsonUtil.getInt(str, JsonCommon.JSON_PAGE, 0);
				// 总页数
				mTotalPage = JsonUtil.getInt(str, JsonCommon.JSON_TOTAL, 0);

				// If the response has no data array an empty one is used, so no rows are added but
				// message 2 is still sent.
				JSONArray array = JsonUtil.getJSONArray(str, JsonCommon.JSON_DATA, new JSONArray());
				for ( int i = 0; i < array.length(); i++ ) {
					JSONObject object = null;
					try {
						// If an element cannot be read as an object, object stays null and is
						// still passed on to the map conversion.
						object = array.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Map<String, String> item = JsonUtil.parseKeyAndValueToMap(object);
					synchronized (mTmpData) { mTmpData.add(item); }
				}	

				mHandler.sendEmptyMessage(2);
			}
			isLoading = false;
		}
	};
	
	// 通过handler更新UI
	private Handler mHandler = new MyHandler(this);
	/**
	 * Holds the activity weakly so queued messages do not keep a finished screen alive; a message
	 * arriving after it is collected is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<CommodityPhoneListActivity> mActivity;
		MyHandler(CommodityPhoneListActivity activity) {
			mActivity = new WeakReference<CommodityPhoneListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CommodityPhoneListActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			switch (msg.what) {
			case 0:
				theActivity.getListDataAgain();
				break;

			case 2:
				theActivity.dataChange();
				break;
			}
		}
	}
	
	/*
	 * 加载更多数据
	 */
	public void getListDataAgain() {


		// Requests the page after the last one received, for example mCurrPage 2 gives "&page=3".
		mStrListUrl = mStrDefUrl + "&type=" + mStrId+ "&page=" ;
		mStrListUrl += String.valueOf(mCurrPage + 1);
		mStrListUrl += "&wmid=";
		mStrListUrl += mStrShopId;
		
		// comm_type is appended only for category ids "7" and "9", and only when mstrComm_type is
		// not empty.
		if(mStrId.equals("7") || mStrId.equals("9")){
			if(!StringUtil.isEmpty(mstrComm_type)){
				mStrListUrl += "&comm_type=";
				mStrListUrl += mstrComm_type;
			}
		}

		mExeSer.execute(mGetList);
		// The footer is hidden as soon as the fetch is queued, not when it finishes.
		moreView.setVisibility(View.GONE);
	}
	
	//-------------加载item-------------
	public class MyAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		public MyAdapter(Context context) 
		{
			this.mInflater = LayoutInflater.from(context);
		}
			
		public int getCount() 
		{
			return mListData.size();
		}

		public Object getItem(int position) 
		{
			// Returns the position itself rather than the row's map; callers must read mListData
			// directly.
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			
			ViewHolder holder = null;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.commodity_list_phone_item, null);
				holder.strName= (TextView)convertView.findViewById(R.id.cookbook_item_name_text);
				holder.strPrice= (TextView)convertView.findViewById(R.id.cookbook_item_piece_text);
				holder.imageview = (ImageView) convertView.findViewById(R.id.cookbook_listview_item_img);//图片
				holder.PhoneText = (TextView)convertView.findViewById(R.id.phone_text);  // 订餐电话
				holder.strSpec	= (TextView)convertView.findViewById(R.id.cookbook_item_spec_text);
				// The picture URL stored as the tag is what the image callback later finds with
				// findViewWithTag.
				holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));
				convertView.setTag(holder);
			}else 
			{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME));
			String strPrice = mListData.get(position).get(JsonCommon.JSON_PRICE);
			final String strSpec = mListData.get(position).get("spec");
			holder.strSpec.setText(strSpec);
			// For category id "12" the price field holds a phone number. The number is also stored
			// as the view's tag, so the click listener reads the number of the row it is on now,
			// even after the view is reused.
			if(mStrId.equals("12"))  //招聘电话
			{
				holder.strPrice.setText("电话:" + strPrice);
				holder.strPrice.setTag(strPrice);
				holder.PhoneText.setVisibility(View.GONE);
				holder.strPrice.setTextColor(Color.parseColor("#666666"));
				holder.strPrice.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						final String phoneNumber = (String) v.getTag();

						AlertDialog.Builder bd = new MyDialog.Builder(CommodityPhoneListActivity.this);
						bd.setTitle("提示");
						bd.setMessage("拨打招聘电话:" + phoneNumber);
						bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								// ACTION_CALL places the call directly rather than opening the
								// dialer, which needs the CALL_PHONE permission.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));  
								startActivity(intent);
								
							}
						});
						bd.setNegativeButton("取消", null);
						bd.show();
					}
				});
				
			}
			else
			{
				// The ¥ prefix is added only for a non-empty price other than a single space.
				// Otherwise no price is shown.
				if (!StringUtil.isEmpty(strPrice) && !strPrice.equals(" "))
					holder.strPrice.setText("￥" + strPrice);
				else
					holder.strPrice.setText("");

				holder.PhoneText.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						AlertDialog.Builder bd = new MyDialog.Builder(CommodityPhoneListActivity.this);
						bd.setTitle("提示");
						// city_id is read again here and when the call is confirmed, so the dialog
						// and the dialled number both follow its current value: strPhone for 0,
						// otherwise strHSPhone.
						bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strPhone);
						
						int city_id = PreferencesUtil.getInt(CommodityPhoneListActivity.this, "city_id", 0);
						
						if(city_id != 0)
							bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strHSPhone);
						
						bd.setPositiveButton("确定", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								String strPhone = BottomButton.getInstance().strPhone;
								
								int city_id = PreferencesUtil.getInt(CommodityPhoneListActivity.this, "city_id", 0);
								
								if(city_id != 0)
									strPhone = BottomButton.getInstance().strHSPhone;
										
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPhone));  
								startActivity(intent);
							}
						});
						bd.setNegativeButton("取消", null);
						bd.show();
					}
				});
			}
		
			// A non-null drawable returned right away is shown at once. Otherwise the default
			// picture is shown until the callback fires.
			Drawable img = mLoader.loadDrawable(
					mExeSer,
					mListData.get(position).get(JsonCommon.JSON_PICTURE),
					holder.imageview,
					new AsyncImageLoader.ImageCallback() 
					{
						public void imageLoaded(ImageView imageView, String strUrl, Drawable imageDrawable) 
						{
							ImageView image = (ImageView)mListview.findViewWithTag(strUrl);
							// The picture is applied only if the view found by this URL is the
							// same view the request was made for, so a row reused for another item
							// keeps its own image. The tag is then cleared.
							if(image != null && image == imageView)
							{
								imageView.setImageDrawable(imageDrawable);
								imageView.setTag("");
							}
						}
			});
			
			if (img != null)
				holder.imageview.setImageDrawable(img);
			else 
				holder.imageview.setImageResource(R.drawable.list_default_pic);

			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views in the row's tag so getView does not call findViewById again on a
	 * reused row.
	 */
	public final class ViewHolder 
	{
		public TextView strName;  // 菜名
		public TextView strPrice; // 价格
		public TextView PhoneText;  //电话图片
		public ImageView imageview;
		public TextView strSpec;  //规格
	}
	
}
