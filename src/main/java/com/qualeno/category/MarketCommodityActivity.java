/*
 * Shows one category of a shop's goods as a paged list fetched from a server, lets the user filter
 * it by brand, and lets them change how many of each product sit in a local cart table. Requests
 * run on the application's executor: mGetList fills the mTmpData buffer and the brand list, then
 * posts message 0 so the main thread merges the buffer into mListData, refreshes the adapter and
 * starts mGetBrandList to add the store's brands to the dropdown. Reaching the footer row posts
 * message 1, which requests the next page with the same filters. Picking a brand sets mFlag, so
 * the next merged reply replaces the rows instead of extending them. The plus and minus buttons on
 * each row write to the trolleydata table and post message 2, which reruns getCommodityData to
 * recount the cart bar and the per-product counts in isCountEdit.
 */
package com.qualeno.category;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.BaseActivity;
import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.KwaeApplication;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;
import com.qualeno.spinner.AbstractSpinerAdapter;
import com.qualeno.spinner.CustemObject;
import com.qualeno.spinner.CustemSpinerAdapter;
import com.qualeno.spinner.SpinerPopWindow;
import com.qualeno.threadpool.AsyncImageLoader;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.MyDialog;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List and cart state lives in fields shared by the main thread and executor tasks; the mTmpData
 * monitor guards the buffer and nameList while worker tasks write them.
 */
public class MarketCommodityActivity extends BaseActivity
{
	/**
	 * Page-1 request prefix ending at "&csid=", built once in onCreate with host, uuid and type;
	 * brand picks rebuild mStrUrl from it, so their uuid keeps the timestamp taken in onCreate.
	 */
	private String mStrListUrl = "";
	private String TAG = getClass().getSimpleName();
	private TextView mTView,mPriceTextView;
	private ListView mListview;
	private MyAdapter mMyAdapter;
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	/**
	 * Rows the adapter shows, one map of string fields per product; it grows by merging mTmpData.
	 */
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
	/**
	 * Buffer filled by mGetList on a worker thread and drained into mListData by message 0; both
	 * places hold its monitor.
	 */
	private List<Map<String, String>> mTmpData = new ArrayList<Map<String, String>>();
	/**
	 * URL the next mGetList run fetches; onCreate, message 1 and brand picks rewrite it before
	 * each submit, and the worker reads it.
	 */
	private String mStrUrl = "";
	private ImageButton mBtnDropDown;
	private SpinerPopWindow mSpinerPopWindow;
	private AbstractSpinerAdapter mAdapter;
	private ImageView mBackImage;
    /**
     * Dropdown entries: index 0 is "全部", later entries are distinct non-empty brands appended by
     * both fetch tasks.
     */
    private List<CustemObject> nameList = new ArrayList<CustemObject>();
    private ExecutorService mExeSer = null;
    /**
     * Store type from the JSON_ID extra; "5" switches list requests to the product.php path with
     * type=5, and its integer value is the tid of cart rows and the index into homeStr.
     */
    private String mStrId = "";
    /**
     * Shop id, sent as csid or store_id and stored as sid in cart rows; the cart lookups parse it
     * with Integer.valueOf.
     */
    private String mStrShopId = "";
    private String mStrShopName = "";
    private Button mBtnTrolley;
    /**
     * Size of mListData after the last merge; the scroll listener compares it with mLastItem, the
     * adapter index of the last visible row, to tell that the footer is on screen.
     */
    private int mCount = 0;
    private View moreView;//加载更多页面
    private int mLastItem;
    /**
     * Page and total from the last successful reply; both start at 0, so 0 < 0 blocks any
     * next-page request before the first reply is read.
     */
    private int mCurrPage = 0;
    private int mTotalPage = 0;
    /**
     * Category id from the "category_id" extra, sent as lxid on list requests and small_type on
     * brand requests.
     */
    private String strId = "";
    /**
     * Set by a brand pick so that the next message 0 clears mListData before merging.
     */
    private boolean mFlag = false;
    private volatile boolean mLoading = false;//下一页加载中，取列表结束时清除
    private String mStrBrand = "";//所选品牌的参数，"全部"时为空
	
	/**
	 * Moves buffered rows into mListData and refreshes the adapter, like message 0 but without the
	 * brand-change reset or the brand fetch.
	 */
	final Runnable UpdateResults = new Runnable() {
        public void run() {
        	mListData.addAll(mTmpData);
        	mCount = mListData.size();
        	mTmpData.clear();
        	mMyAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Product id (cid) to the count shown on its row; getCommodityData fills it from cart rows of
     * this store type and every plus or minus click updates it.
     */
    private Map<String,Integer> isCountEdit = new HashMap<String,Integer>();
    /**
     * Created with the activity, so messages run on the main thread: 0 merges a fetched page, 1
     * builds and submits the next-page request, 2 refreshes the cart bar.
     */
    private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:
				// A brand pick set mFlag, so the old rows are dropped before the first page of the
				// new filter is merged.
				if (mFlag) {
					mListData.clear();
					mFlag = false;
				}
				synchronized (mTmpData) {
					mListData.addAll(mTmpData);
					mCount = mListData.size();
					mTmpData.clear();
				}
	        	mMyAdapter.notifyDataSetChanged();
	        	// Brands are requested again after every merged page; the duplicate check in
	        	// mGetBrandList keeps nameList from repeating them.
	        	getBrand();
				break;
			case 1:
				//下一页与第一页同一接口，并保留所选品牌；mStrListUrl留作品牌筛选的第一页
				int city_id = PreferencesUtil.getInt(MarketCommodityActivity.this, "city_id", 0);
				// Store type "5" uses the product.php endpoint and every other type index.php, the
				// same paths onCreate chose for page 1.
				String strPath = mStrId.equals("5") ? "/rmgs/controller/product.php?flag=med_sel&uuid=" : "/index.php?uuid=";
				// city_id 0 picks g_strIP and any other value g_strXMIP, the host rule used
				// throughout this activity.
				if(city_id == 0){
					mStrUrl = "http://"+BottomButton.getInstance().g_strIP + strPath;
				}else{
					mStrUrl = "http://"+BottomButton.getInstance().g_strXMIP + strPath;
				}
				
				// The uuid is mac + "_1_" + login id + "_" + current millis, with "T00" used when
				// no login id is set.
				mStrUrl += ((KwaeApplication) getApplication()).getMac();
				mStrUrl += ("_1_");
				
				String strID = ((KwaeApplication) getApplication()).getLoginNameID();
					
				if (StringUtil.isEmpty(strID)) {
					strID = "T00";
				}
				mStrUrl += strID;
				
				long time = System.currentTimeMillis();
				mStrUrl +=  "_";
				mStrUrl += String.valueOf(time);
				mStrUrl += "&type=" + mStrId + "&platform=1&page=";
				// Asks for the page after the one the server last reported, e.g. page=2 after a
				// reply with page 1; mStrBrand keeps the current brand filter on later pages.
				mStrUrl += String.valueOf((mCurrPage + 1));
				mStrUrl += "&csid=";
				mStrUrl += mStrShopId;
				mStrUrl += "&lxid=";
				mStrUrl += strId;
				mStrUrl += mStrBrand;

				mExeSer.execute(mGetList);
				
				moreView.setVisibility(View.GONE);//加载数据后不显示上拉控件
				break;
			case 2:
				getCommodityData();
				break;
			default:
				break;
			}
		}
	};
	private String strBrandUrl = "";

	/**
	 * Builds the brand query for this category (small_type) and shop (store_id) on the host chosen
	 * by city_id, then submits mGetBrandList; the URL sits in a field because the worker thread
	 * reads it.
	 */
	private void getBrand() {
		strBrandUrl = "http://";
		strBrandUrl += BottomButton.getInstance().g_strIP;

		int city_id = PreferencesUtil.getInt(MarketCommodityActivity.this, "city_id", 0);
		if (city_id != 0) {
			strBrandUrl = "http://" + BottomButton.getInstance().g_strXMIP;
		}
		strBrandUrl += "/rmgs/controller/supermarket.php?action=get_brand&uuid=";

		strBrandUrl += ((KwaeApplication) getApplication()).getMac();
		strBrandUrl += ("_1_");
	
		String strID = ((KwaeApplication) getApplication()).getLoginNameID();
		
		if (StringUtil.isEmpty(strID)) {
			strID = "T00";
		}
		 
		strBrandUrl += strID;
		long time = System.currentTimeMillis();
		strBrandUrl += "_";
		strBrandUrl += time;
		strBrandUrl += "&small_type=";
		strBrandUrl += strId;
		strBrandUrl += "&store_id=";
		strBrandUrl += mStrShopId;

		mExeSer.execute(mGetBrandList);
	}
	/**
	 * Adds the brands the server reports for this category to nameList; with the network off
	 * nothing happens, and a code other than "R000000" leaves the list as it was.
	 */
	Runnable mGetBrandList = new Runnable() {
		
		@Override
		public void run() {
			if (HttpRequestUtil.isOpenNetwork(MarketCommodityActivity.this)) {
				Log.i(TAG,"strBrandUrl="+strBrandUrl);
				String str = HttpRequestUtil.getRequest(strBrandUrl);
				Log.i(TAG,"str="+str);
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,null);
				if (strCode != null && strCode.equals("R000000")) {
					// 获取data
					JSONArray dataArray = JsonUtil.getJSONArray(str, JsonCommon.JSON_DATA, new JSONArray());
					// nameList也由mGetList在线程池中加入，与它同锁
					synchronized (mTmpData) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataItems = null;
							try {
								dataItems = dataArray.getJSONObject(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Linear duplicate check: with nameList ["全部", "A"] and reply brands
							// "A", "B" and "", only "B" is appended; null or empty brands are
							// skipped.
							Map<String, String> map = JsonUtil.parseKeyAndValueToMap(dataItems);
						
							String strBrand = map.get("brand");
							boolean bFlag = false;
							for(int j=0;j<nameList.size();j++){
								CustemObject custemObject = nameList.get(j);
								if(custemObject.data.equals(strBrand)){
									bFlag = true;
									break;
								}
							}
							if(!bFlag){
								if(!StringUtil.isEmpty(strBrand)){
									CustemObject custemObject = new CustemObject();
									custemObject.data = map.get("brand");
									nameList.add(custemObject);
								}
							}
						}
					}

				}
				// With fewer than four entries, counting "全部", the popup's setListHeight is
				// called.
				if(nameList.size() < 4){
					mSpinerPopWindow.setListHeight();
				}
			}			
		}
	};
	/**
	 * Fetches mStrUrl, records page and total, turns each data item into a string map, collects
	 * new brands into nameList and buffers the maps in mTmpData; only a reply with code "R000000"
	 * posts message 0.
	 */
	Runnable mGetList = new Runnable() {
		
		@Override
		public void run() {
			if (HttpRequestUtil.isOpenNetwork(MarketCommodityActivity.this)) {
				Log.i(TAG,"mStrUrl="+mStrUrl);
				String str = HttpRequestUtil.getRequest(mStrUrl);
				Log.i(TAG,"str="+str);
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,null);
				if (strCode != null && strCode.equals("R000000")) {
					// Missing page fields read as 0, which stops further paging because mCurrPage
					// < mTotalPage then fails.
					mCurrPage = JsonUtil.getInt(str, JsonCommon.JSON_PAGE, 0); //当前页
					mTotalPage = JsonUtil.getInt(str, JsonCommon.JSON_TOTAL, 0); //总页数
					// 获取data
					JSONArray dataArray = JsonUtil.getJSONArray(str, JsonCommon.JSON_DATA, new JSONArray());
					synchronized (mTmpData) {
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject dataItems = null;
							try {
								dataItems = dataArray.getJSONObject(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Map<String, String> map = JsonUtil.parseKeyAndValueToMap(dataItems);
						
							String strBrand = map.get("brand");
							boolean bFlag = false;
							for(int j=0;j<nameList.size();j++){
								CustemObject custemObject = nameList.get(j);
								if(custemObject.data.equals(strBrand)){
									bFlag = true;
									break;
								}
							}
							if(!bFlag){
								if(!StringUtil.isEmpty(strBrand)){
									CustemObject custemObject = new CustemObject();
									custemObject.data = map.get("brand");
									nameList.add(custemObject);
								}
							}
							// Every item is buffered, whether or not it has a brand.
							mTmpData.add(map);
						}
					}
					mHandler.sendEmptyMessage(0);
				}
			}
			// Cleared on every outcome, including no network or an error code, so the next idle
			// stop at the footer can request again.
			mLoading = false;
		}
	};
	
    /**
     * Reads the shop and category extras, builds the page-1 URL, seeds the brand list, starts the
     * first fetch, wires the dropdown, list, footer, call, search and back controls, and finally
     * fills the cart bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.supermarket_item_activity);
    	
    	// Default page-1 prefix uses index.php with type=2; store type "5" replaces it below with
    	// product.php and type=5.
    	mStrListUrl = "http://"+BottomButton.getInstance().g_strIP + "/index.php?uuid=";

		int city_id = PreferencesUtil.getInt(MarketCommodityActivity.this, "city_id", 0);
		if(city_id != 0){
			mStrListUrl = "http://"+BottomButton.getInstance().g_strXMIP + "/index.php?uuid=";
		}
		mStrListUrl += ((KwaeApplication) getApplication()).getMac();
		mStrListUrl += ("_1_");
	
		String strID = ((KwaeApplication) getApplication()).getLoginNameID();
		
		if (StringUtil.isEmpty(strID)) {
			strID = "T00";
		}
		 
		mStrListUrl += strID;
		long time = System.currentTimeMillis();
		mStrListUrl +=  "_";
		mStrListUrl += time;
		mStrListUrl += "&type=2&platform=1&page=1&csid=";
    	mPriceTextView = (TextView)findViewById(R.id.trolley_Text);
    	
    	mBtnTrolley = (Button)findViewById(R.id.trolley_btn);
    	
    	Intent intent = getIntent();
    	String strName = (String) intent.getSerializableExtra("category_name");
    	strId = (String) intent.getSerializableExtra("category_id");


    	TextView textName = (TextView)findViewById(R.id.top_Text);
    	textName.setText(strName);
    	
    	mStrShopName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		mStrShopId = (String) intent.getSerializableExtra(JsonCommon.JSON_SHOP_ID);

    	Log.i(TAG,"strId = "+strId);
    	Log.i(TAG,"mStrId = "+mStrId);
		// mStrId must be present in the intent, since equals is called on it here.
		if(mStrId.equals("5")){
			mStrListUrl = "http://"+BottomButton.getInstance().g_strIP + "/rmgs/controller/product.php?flag=med_sel&uuid=";

			if(city_id != 0){
				mStrListUrl = "http://"+BottomButton.getInstance().g_strXMIP + "/rmgs/controller/product.php?flag=med_sel&uuid=";
			}
			mStrListUrl += ((KwaeApplication) getApplication()).getMac();
			mStrListUrl += ("_1_");
		
			strID = ((KwaeApplication) getApplication()).getLoginNameID();
			
			if (StringUtil.isEmpty(strID)) {
				strID = "T00";
			}
			mStrListUrl += strID;
			time = System.currentTimeMillis();
			mStrListUrl +=  "_";
			mStrListUrl += time;
			mStrListUrl += "&type=5&platform=1&page=1&csid=";
		}
    	// Unfiltered page-1 URL: prefix + shop id + "&lxid=" + category id.
    	mStrUrl = mStrListUrl;
    	mStrUrl += mStrShopId;
    	mStrUrl += "&lxid=";
    	mStrUrl += strId;
    	mExeSer = ((KwaeApplication) getApplication()).getExePoolInstance();
    	
    	// "全部" sits at index 0, which onItemClick treats as no brand filter.
    	String[] names = new String[] { "全部"};
		for (int i = 0; i < names.length; i++) {
			CustemObject custemObject = new CustemObject();
			custemObject.data = names[i];
			nameList.add(custemObject);
		}
		mTView = (TextView) findViewById(R.id.super_spinner_brand);
		mAdapter = new CustemSpinerAdapter(this);
		mAdapter.refreshData(nameList, 0);

	    CustemObject  custemObject = nameList.get(0) ;   // 设置默认一项  
		mTView.setText(custemObject.toString());
		// started once "全部" is the first brand, as the reply's brands are added after it
		mExeSer.execute(mGetList);
		mSpinerPopWindow = new SpinerPopWindow(this);
		mSpinerPopWindow.setAdapter(mAdapter);
		// Any pick restarts from page 1 of mStrListUrl and sets mFlag so the reply replaces the
		// rows; a brand is URL-encoded into "&brand=…" and kept in mStrBrand for later pages,
		// while "全部" clears it.
		mSpinerPopWindow.setItemListener(new AbstractSpinerAdapter.IOnItemSelectListener() {

			public void onItemClick(int pos)
			{
				mFlag=true;
				CustemObject custemObject = nameList.get(pos);
				mTView.setText(custemObject.toString());
				if(pos!=0) {
					mStrBrand = "&brand=" + Uri.encode(custemObject.data);
					mStrUrl = mStrListUrl;
			    	mStrUrl += mStrShopId;
			    	mStrUrl += "&lxid=";
			    	mStrUrl += strId;
			    	mStrUrl += mStrBrand;
					mExeSer.execute(mGetList);
				}else{
					mStrBrand = "";
					mStrUrl = mStrListUrl;
			    	mStrUrl += mStrShopId;
			    	mStrUrl += "&lxid=";
			    	mStrUrl += strId;
					mExeSer.execute(mGetList);
				}
			}
		});
		mBtnDropDown = (ImageButton) findViewById(R.id.super_dropdown);
		mBtnDropDown.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showSpinWindow();
			}

		});
    	
    	mListview = (ListView)findViewById(R.id.supermarket_item_listview);
    	moreView = getLayoutInflater().inflate(R.layout.up_load, null);//上拉框
    	mListview.addFooterView(moreView);
    	mMyAdapter = new MyAdapter(getApplicationContext());
    	mListview.setAdapter(mMyAdapter);
    	
    	mBackImage = (ImageView)findViewById(R.id.top_back);
    	mBackImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	mListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging is checked only when scrolling settles, not on every scroll callback.
				if(mLastItem == mCount && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){//如果到达最后一项并且闲置状态
					 //加载第二页数据，上一页未返回时不再请求
					if (mCurrPage < mTotalPage && !mLoading) {
						// Set on the main thread before the request and cleared by mGetList when
						// it ends, so a second idle stop at the footer cannot queue the same page
						// twice.
						mLoading = true;
						moreView.setVisibility(View.VISIBLE);//显示上拉控件
						mHandler.sendEmptyMessage(1);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With 10 products the footer sits at index 10; when it is the last row on screen,
				// e.g. first 3 and 8 visible, this gives 3 + 8 - 1 = 10, equal to mCount.
				mLastItem = firstVisibleItem + visibleItemCount - 1 ;//减一是因为添加了上拉框
			}
		});
    	ImageView phoneView = (ImageView)findViewById(R.id.top_phone);
    	phoneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The message and the dialed number both come from strPhone for city_id 0 and
				// strHSPhone otherwise; the positive button starts ACTION_CALL with a tel: URI.
				AlertDialog.Builder bd = new MyDialog.Builder(MarketCommodityActivity.this);
		        bd.setTitle("提示");
		        bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strPhone);
					
				int city_id = PreferencesUtil.getInt(MarketCommodityActivity.this, "city_id", 0);
				if(city_id != 0){
					bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strHSPhone);
				}
		        bd.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
				        String strPhone = BottomButton.getInstance().strPhone;
						
						int city_id = PreferencesUtil.getInt(MarketCommodityActivity.this, "city_id", 0);
						if(city_id != 0){
							strPhone = BottomButton.getInstance().strHSPhone;
						}
						
		        		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+strPhone)); 
		        		startActivity(intent);
        			}
        		});
        		bd.setNegativeButton("取消", null);
        		bd.show();
			}
		});
    	
    	ImageView SearchView = (ImageView)findViewById(R.id.top_search);
    	SearchView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens SearchActivity with the store type, shop id, category id and open_flag "2"
				// as serializable extras.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_NAME, "搜索");
				bundle.putSerializable("open_flag", "2");
				bundle.putSerializable("store_type", mStrId);
				bundle.putSerializable("store_id", mStrShopId);
				bundle.putSerializable("store_small_id", strId);
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(MarketCommodityActivity.this, SearchActivity.class));
				startActivity(intent);
			}
		});
    	
    	// Message 0 is handled on this thread only after onCreate returns, so isCountEdit is
    	// filled before any fetched row is bound.
    	getCommodityData();
    }
    
    /**
     * Sums every cart row whose indentid is "0" or "1" into the bar text "N份 ￥total" and enables
     * the cart button; rows of this store type also set isCountEdit[cid]. Prices are multiplied
     * and added as strings through BottomButton's mul and add.
     */
    public void getCommodityData() {
    	try {
    		Cursor cursor = ((KwaeApplication) getApplication())
					.getDBInstance().findAll("trolleydata",
							new String[] { "indentid", "tid", "cid",
							"count", "price" }, null);
			int ncount = cursor.getColumnCount();
			int n = cursor.getCount();
			Log.i(TAG,"ncount = "+ncount);
			Log.i(TAG,"n = "+n);
			// An empty table shows "0份 ￥0", greys the button and removes its click listener.
			if(!cursor.moveToFirst()) {
				cursor.close();
				mPriceTextView.setText("0份 ￥0");
				mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9")); 
				mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB")); 
				mBtnTrolley.setOnClickListener(null);
			}else{
				int mCommCount = 0;
				String mTotalPrice = "0";
				
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int nameColumn = cursor.getColumnIndex("count");
					String IndentId = cursor.getString(cursor.getColumnIndex("indentid"));
					Log.i(TAG,"IndentId = "+IndentId);
					// Item count and total include rows of every store type, but isCountEdit takes
					// only rows whose tid equals mStrId; e.g. (tid 2, cid 7, count 2, price 3.5)
					// and (tid 5, cid 9, count 1, price 10) with mStrId "2" give 3 items, 3.5×2 +
					// 10×1 as total, and isCountEdit {7: 2}.
					if(IndentId.equals("0") || IndentId.equals("1")){
						int nTid = cursor.getInt(cursor.getColumnIndex("tid"));
						Log.i(TAG,"nameColumn = "+nameColumn);
						int Column = cursor.getInt(cursor.getColumnIndex("count"));
						if(nTid == Integer.valueOf(mStrId)){
							isCountEdit.put(String.valueOf(cursor.getInt(cursor.getColumnIndex("cid"))), Column);
						}
						Log.i(TAG,"Column = "+Column);
						String price = cursor.getString(cursor.getColumnIndex("price"));
						Log.i(TAG,"price = "+price);
						mTotalPrice = BottomButton.getInstance().add(mTotalPrice,BottomButton.getInstance().mul(price,Column));
						mCommCount += Column;
					}
					cursor.moveToNext();
				}
				cursor.close();
				// A total of exactly "0", for instance when only rows with other indentids exist,
				// greys the bar as if the table were empty.
				if(mTotalPrice.equals("0")){
					mPriceTextView.setText("0份 ￥0");
					mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9")); 
					mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB")); 
					mBtnTrolley.setOnClickListener(null);
				}else{
					Log.i(TAG,"mCommCount = "+mCommCount);
					String str = String.valueOf(mCommCount)+"份 ￥"+mTotalPrice;
						mPriceTextView.setText(str);
						mBtnTrolley.setBackgroundColor(Color.parseColor("#E44D44")); 
						mBtnTrolley.setTextColor(Color.parseColor("#FFFFFF")); 
						mBtnTrolley.setOnClickListener(clickListener);
				}
			}
		} catch (Exception e) {
			// Any database or parse failure is printed and leaves the bar as it was.
			e.printStackTrace();
		}
    }
    
    /**
     * Opens MainActivity with JSON_ID "2" and closes this screen; attached only while the cart
     * total is non-zero.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable(JsonCommon.JSON_ID, "2");
			intent.putExtras(bundle);
			intent.setComponent(new ComponentName(MarketCommodityActivity.this, MainActivity.class));
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Shows the brand list full width, dropping down under the brand text.
	 */
	private void showSpinWindow() {
		mSpinerPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mSpinerPopWindow.showAsDropDown(mTView);
	}
	
	@Override  
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Views of one list row, kept in the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {

		public ImageView imageview,ImageDown,ImageUp;

		public TextView strName,strPrice,CountText,strSpec;

	}
	
	/**
	 * Binds mListData to rows; each row's plus and minus buttons carry their count TextView,
	 * product map and position as tags, so the listeners know which product was tapped.
	 */
	public class MyAdapter extends BaseAdapter {  
        
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}  
  
		public int getCount() {  
			return mListData.size();  
		}  
  
		/**
		 * Returns the position itself, not the row map; rows are read from mListData by index.
		 */
		public Object getItem(int position) {  
			return position;  
		}  
  
		public long getItemId(int position) {
			return position;
		} 
  
		public View getView(final int position, View convertView, ViewGroup parent) {  
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();  
  
				convertView = mInflater.inflate(R.layout.commodity_list_item, null);
												
				//获取控件对象
				holder.strName = (TextView)convertView.findViewById(R.id.cookbook_item_name_text);
				
				holder.strPrice = (TextView)convertView.findViewById(R.id.cookbook_item_piece_text);
								
				holder.imageview = (ImageView)convertView.findViewById(R.id.cookbook_listview_item_img);
				
				holder.ImageDown = (ImageView)convertView.findViewById(R.id.cookbook_buy_down_img); //商品数量减
				
				holder.ImageUp = (ImageView)convertView.findViewById(R.id.cookbook_buy_up_img); //商品数量增
				holder.CountText = (TextView)convertView.findViewById(R.id.cookbook_count_text);
				
				holder.strSpec = (TextView)convertView.findViewById(R.id.cookbook_item_spec_text);
							
				// Set only when a row is inflated; the image callback below matches views by this
				// tag.
				holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));

				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
				
			}
			holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME));
			holder.strPrice.setText("￥"+mListData.get(position).get(JsonCommon.JSON_PRICE));
			String strSpec = mListData.get(position).get("spec");
			holder.strSpec.setText(strSpec);
			if(isCountEdit != null  && isCountEdit.containsKey(mListData.get(position).get(JsonCommon.JSON_ID))){
				holder.CountText.setText(String.valueOf(isCountEdit.get(mListData.get(position).get(JsonCommon.JSON_ID))));
				holder.CountText.setTag(R.string.tag_db_id, null);//复用的行不带上一件商品的数据库ID，点击时按商品查找
			}else{
				holder.CountText.setText("0");
				holder.CountText.setTag(R.string.tag_db_id, null);
			}
			// The count TextView is the plain tag of both buttons; keyed tags add the product map
			// and position.
			holder.ImageDown.setTag(holder.CountText);
			holder.ImageDown.setTag(R.string.tag_cinfo, mListData.get(position));
			holder.ImageDown.setTag(R.string.tag_position, position);
			holder.ImageUp.setTag(holder.CountText);
			holder.ImageUp.setTag(R.string.tag_cinfo, mListData.get(position));
			holder.ImageUp.setTag(R.string.tag_position, position);
			// Lowers the count by one and writes it to trolleydata, then updates isCountEdit and
			// posts message 2.
			holder.ImageDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strCount = ((TextView) v.getTag()).getText().toString();
					@SuppressWarnings("unchecked")
					Map<String, String> listData = (Map<String, String>) v.getTag(R.string.tag_cinfo);
					int position = (Integer) v.getTag(R.string.tag_position);
					int count = Integer.valueOf(strCount);
					String nDbid = (String) ((TextView) v.getTag()).getTag(R.string.tag_db_id);
					// A displayed count of 0 makes the tap do nothing.
					if(count > 0){
						--count;
						ContentValues values = new ContentValues();
						values.put("indentid", "1");
						values.put("tid", Integer.valueOf(mStrId));
						// tname is the string resource at homeStr[store type], so mStrId must be a
						// valid index into homeStr.
						values.put("tname", getString(BottomButton.getInstance().homeStr[Integer.valueOf(mStrId)]));
						values.put("sid", mStrShopId);
						values.put("sname", mStrShopName);
						values.put("cid", listData.get(JsonCommon.JSON_ID));
						values.put("cname", listData.get(JsonCommon.JSON_NAME));
						values.put("url", listData.get(JsonCommon.JSON_PICTURE));
						values.put("count", count);
						values.put("price", listData.get(JsonCommon.JSON_PRICE));
						long lDbid = -1;
						// Without a known row id, every live row (indentid "0" or "1") is scanned
						// for this store type, shop and product; a match's stored count minus one
						// wins over the displayed one, e.g. shown 1, stored 3 gives 2.
						if (nDbid == null) {
							try {
								Cursor cursor = ((KwaeApplication) getApplication()).getDBInstance().findAll("trolleydata", null, null);
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									String indentID = cursor.getString(cursor.getColumnIndex("indentid"));
									if (indentID.equals("0") || indentID.equals("1")) {
										// Integer.valueOf results unbox for ==, so ids compare as
										// numbers; a non-numeric shop or product id throws into
										// the catch below.
										if(Integer.valueOf(mStrId) == cursor.getInt(cursor.getColumnIndex("tid")) 
												&& Integer.valueOf(mStrShopId) == cursor.getInt(cursor.getColumnIndex("sid")) && Integer.valueOf(listData.get(JsonCommon.JSON_ID)) == cursor.getInt(cursor.getColumnIndex("cid"))){
											//更新
											lDbid = cursor.getInt(cursor.getColumnIndex("_id"));
											int nCount = cursor.getInt(cursor.getColumnIndex("count"));
											count = nCount - 1;
											values.put("count", count);
										}
									}
									cursor.moveToNext();
								}
								cursor.close();
								// A matched row is deleted at 0 or updated otherwise, and no match
								// inserts a row; tag_db_id then holds the row id, or null once the
								// count reached 0.
								if(lDbid != -1 && count == 0){
									// a count of 0 deletes the row, as on the known-id path
									((KwaeApplication) getApplication()).getDBInstance().delete("trolleydata", "_id", (int)lDbid);
								}else if(lDbid != -1){
									((KwaeApplication) getApplication()).getDBInstance().update("trolleydata",
											new String[] { "_id" },
											new String[] { String.valueOf(lDbid) },
											values);
								}else{
									lDbid = ((KwaeApplication) getApplication()).getDBInstance().insert("trolleydata", null, values);
								}
								((TextView) v.getTag()).setTag(R.string.tag_db_id, count == 0 ? null : String.valueOf(lDbid));
								strCount = String.valueOf(count);
								((TextView) v.getTag()).setText(strCount);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							// Known row id: a count of 0 deletes the row and clears the tag, any
							// other count updates it with the new values.
							long l = Integer.valueOf(nDbid);
							if(count == 0){
								try {
									((KwaeApplication) getApplication()).getDBInstance().delete("trolleydata", "_id", (int)l);
									((TextView) v.getTag()).setTag(R.string.tag_db_id, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								try {
									((KwaeApplication) getApplication()).getDBInstance().update("trolleydata",
											new String[] { "_id" },
											new String[] { nDbid },
											values);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						strCount = String.valueOf(count);
						((TextView) v.getTag()).setText(strCount);
						// Records the new count for later rebinds and posts message 2 so
						// getCommodityData recalculates the bar.
						isCountEdit.put(listData.get(JsonCommon.JSON_ID), count);
						mHandler.sendEmptyMessage(2);
					}
				}
			});
			// Raises the count by one and writes it to trolleydata, then updates isCountEdit and
			// posts message 2.
			holder.ImageUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strCount = ((TextView) v.getTag()).getText().toString();
					@SuppressWarnings("unchecked")
					Map<String, String> listData = (Map<String, String>) v.getTag(R.string.tag_cinfo);
					int position = (Integer) v.getTag(R.string.tag_position);
					int count = Integer.valueOf(strCount);
					// The incremented count is shown at once, before any database work.
					++count;
					strCount = String.valueOf(count);
					((TextView) v.getTag()).setText(strCount);
					String nDbid = (String) ((TextView) v.getTag()).getTag(R.string.tag_db_id);
					Log.i(TAG,"nDbid="+nDbid);
					ContentValues values = new ContentValues();
					values.put("indentid", "1");
					values.put("tid", Integer.valueOf(mStrId));
					values.put("tname", getString(BottomButton.getInstance().homeStr[Integer.valueOf(mStrId)]));
					values.put("sid", mStrShopId);
					values.put("sname", mStrShopName);
					values.put("cid", listData.get(JsonCommon.JSON_ID));
					values.put("cname", listData.get(JsonCommon.JSON_NAME));
					values.put("url", listData.get(JsonCommon.JSON_PICTURE));
					values.put("count", count);
					values.put("price", listData.get(JsonCommon.JSON_PRICE));
					long lDbid = -1;
					// Without a known row id, the same scan as the minus button runs; a match's
					// stored count plus one wins, e.g. shown 0, stored 2 gives 3, and no match
					// inserts a new row.
					if (nDbid == null) {
						try {
							Cursor cursor = ((KwaeApplication) getApplication()).getDBInstance().findAll("trolleydata", null, null);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								String indentID = cursor.getString(cursor.getColumnIndex("indentid"));
								if (indentID.equals("0") || indentID.equals("1")) {
									if(Integer.valueOf(mStrId) == cursor.getInt(cursor.getColumnIndex("tid")) 
											&& Integer.valueOf(mStrShopId) == cursor.getInt(cursor.getColumnIndex("sid")) 
											&& Integer.valueOf(listData.get(JsonCommon.JSON_ID)) == cursor.getInt(cursor.getColumnIndex("cid"))){
										//更新
										lDbid = cursor.getInt(cursor.getColumnIndex("_id"));
										int nCount = cursor.getInt(cursor.getColumnIndex("count"));
										count = nCount + 1;
										values.put("count", count);
									}
								}
								cursor.moveToNext();
							}
							cursor.close();
							// A matched row is updated, and its id (or the inserted one) goes into
							// tag_db_id for later taps.
							if(lDbid != -1){
								if(count == 0){
									try {
										((KwaeApplication) getApplication()).getDBInstance().delete("trolleydata", "_id", (int)lDbid);
										((TextView) v.getTag()).setTag(R.string.tag_db_id, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									((KwaeApplication) getApplication()).getDBInstance().update("trolleydata",
											new String[] { "_id" },
											new String[] { String.valueOf(lDbid) },
											values);
								}
							}else{
								lDbid = ((KwaeApplication) getApplication()).getDBInstance().insert("trolleydata", null, values);
							}
							((TextView) v.getTag()).setTag(R.string.tag_db_id, String.valueOf(lDbid));
							strCount = String.valueOf(count);
							((TextView) v.getTag()).setText(strCount);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						long l = Integer.valueOf(nDbid);
						try {
							((KwaeApplication) getApplication()).getDBInstance().update("trolleydata",
									new String[] { "_id" },
									new String[] { nDbid },
									values);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Records the new count for rebinds and posts message 2 to refresh the cart
					// bar.
					isCountEdit.put(listData.get(JsonCommon.JSON_ID), count);
					mHandler.sendEmptyMessage(2);
				}
			});
			// The callback sets the drawable only if the ImageView found by this URL tag is the
			// view it was loaded for, then blanks the tag so later lookups by that URL no longer
			// match it.
			Drawable img = mLoader.loadDrawable(mExeSer, mListData.get(position).get(JsonCommon.JSON_PICTURE), holder.imageview, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(ImageView imageView, String strUrl,Drawable imageDrawable) {
					ImageView imageViewByTag = (ImageView)mListview.findViewWithTag(strUrl);
					if (imageViewByTag != null && imageViewByTag == imageView) {
						imageView.setImageDrawable(imageDrawable);
						imageView.setTag("");
					}
				}
			});
			// A returned drawable is shown at once; on null the placeholder is shown until the
			// callback above replaces it.
			if (img != null) {
				holder.imageview.setImageDrawable(img);
			}else{
				holder.imageview.setImageResource(R.drawable.list_default_pic);
			}
			return convertView;  
		}
	}

}
