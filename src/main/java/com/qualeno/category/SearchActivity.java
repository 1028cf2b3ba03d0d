/*
 * Runs a text search against a remote product endpoint and lists the results as shops or as
 * commodities, switched by two tabs. The request URL is built from a base host picked by the
 * stored city id, plus the store mode and the optional type and id filters from the intent. The
 * mGetList task runs on the application thread pool, buffers the returned data objects in
 * mTmpData, and posts message 0. The Handler then copies those rows into mListData on the main
 * thread and refreshes the adapter that matches strStore. In commodity mode a bottom bar totals
 * cart rows read from the local trolleydata table, and message 1 re-runs that count.
 */
package com.qualeno.category;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity  {
	private ImageView mBackImage;
	private String strSearchContent;
	private TextView tv1,tv2;
	private Button mBtnTrolley;// 购物车按钮
	private TextView mPriceTextView;// 商品价格视图
	private String TAG = getClass().getSimpleName();
	private ExecutorService mExeSer = null;
	
	private String mStrShopName;
	private View moreView;
	// 默认请求列表接口链接
	private String strDefUrl = "http://";
	/**
	 * Display mode, sent as the store parameter and used to pick the adapter: "1" for shops (the
	 * default) or "0" for commodities. onCreate sets "0" when the screen is opened with open_flag
	 * "2", and the tabs switch it afterwards.
	 */
	private String strStore = "1";  //判断展示类型
	/**
	 * Rebuilt from strDefUrl on every non-empty search click, then read by mGetList on a pool
	 * thread.
	 */
	private String strUrl="";
	private String strStore_id = "";
	private String strStore_type = "";
	private String strSmall_type = "";
	private String strBig_type = "";
	
	private ListView mListview;// 列表视图
	/**
	 * mTmpData is filled by the worker thread under its own lock and drained on the main thread.
	 * mListData is the list handed to both adapters and refilled in the Handler.
	 */
	private List<Map<String,String>> mTmpData = new ArrayList<Map<String, String>>();//临时数据
	private List<Map<String,String>> mListData = new ArrayList<Map<String, String>>();//数据列表
	public ShopListAdapter mMyAdapter;// 自定义的数据适配器对象
	public CommodityListAdapter mCommAdapter;// 自定义的数据适配器对象
	private AdapterView.OnItemClickListener mShopItemClick;// 商家列表的点击事件，切回商家时重新设置
	
	//更新列表
	private Handler mHandler = new Handler() {
		// Message 0 clears mListData and then moves mTmpData in under its lock, so each fetch
		// replaces the shown rows rather than appending, and the buffer starts empty for the next
		// fetch. The adapter is chosen from strStore when the message arrives, so a tab switch
		// made during a fetch shows the rows in the new tab's adapter.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mListData.clear();
				synchronized (mTmpData) {
					mListData.addAll(mTmpData);
					mTmpData.clear();
				}
				if (strStore.equals("1")) {
					mMyAdapter.setData(mListData);
					mMyAdapter.notifyDataSetChanged();// 更新页面
				}
				else {
					mCommAdapter.setData(mListData);
					mCommAdapter.notifyDataSetChanged();// 更新页面
				}
				break;
			// Recomputes the cart bar here on the main thread, where getCommodityData's view
			// updates must run.
			case 1:
				getCommodityData();
				break;
			default:
				break;
			}
		}

	};
	// 跳转到主界面
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set on the cart button only while the cart total is non-zero. It opens
				// MainActivity with id "2" and closes this screen.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_ID, "2");
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(SearchActivity.this,
						MainActivity.class));
				startActivity(intent);
				finish();
			}
		};
	
  /**
   * Reads every trolleydata row and updates the bottom bar; mBtnTrolley and mPriceTextView must be
   * looked up before this is called. Only rows whose indentid is "0" or "1" are counted: price
   * times count is added to the total with BottomButton's string arithmetic, and count adds to the
   * item total. Example: rows (indentid "0", count 2, price "3.5") and (indentid "1", count 1,
   * price "4") give 3 items and a total of add(mul("3.5",2), mul("4",1)). Any exception is printed
   * and leaves the bar unchanged.
   */
  public void getCommodityData()//查询购物车中的商品
  {
	  // 查询全部数据
		try
		{//查询数据库trolleydata中全部数据
			Cursor cursor = ((KwaeApplication) getApplication()).getDBInstance()
					.findAll("trolleydata", 
							new String[] {
							"indentid",
							"count",
							"price" 
							}, null);
			int ncount=cursor.getColumnCount();
		    int n=cursor.getCount();
		    Log.i(TAG, "ncount = " + ncount);
		    Log.i(TAG, "n = " + n);
			// An empty table shows zero items and zero price, greys the button and removes its
			// listener, so tapping it does nothing.
			if(!cursor.moveToFirst())//不存在购物车数据
			{
				cursor.close();
				mPriceTextView.setText("0份" + " " + "￥" 
		   				 + (Integer.parseInt("0")));  
		    	
				mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9"));
				mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB"));
				mBtnTrolley.setOnClickListener(null);
			}
			else
			{
				int mCommCount = 0; // 点单的商品数量
				String mTotalPrice = "0"; // 点单总金额
		       cursor.moveToFirst();
		       while(!cursor.isAfterLast())   //当前行已处于最后一行的下一行时，isAfterLast()返回true
		        {
		         int nameColumn=cursor.getColumnIndex("count");  //count
		         String IndentId = cursor.getString(cursor.getColumnIndex("indentid"));
		         Log.i(TAG, "IndentId = " + IndentId); 
		         if(IndentId.equals("0") || IndentId.equals("1")){
			         Log.i(TAG, "nameColumn = " + nameColumn); 
			         int Column=cursor.getInt(cursor.getColumnIndex("count"));
			         Log.i(TAG, "Column = " + Column); 
			         String price = cursor.getString(cursor.getColumnIndex("price"));
			         Log.i(TAG, "price = " + price); 
			         
			         mTotalPrice = BottomButton.getInstance().add(mTotalPrice, BottomButton.getInstance().mul(price, Column));
			         mCommCount += Column;  //总份数
		         }
		         cursor.moveToNext(); 
		        }
		       cursor.close();
		       // Rows can exist while none pass the indentid filter, leaving the total at "0".
		       // That case is shown exactly like an empty cart.
		       if (mTotalPrice.equals("0")) {
		    	   mPriceTextView.setText("0份" + " " + "￥" 
			   				 + (Integer.parseInt("0")));  
		    	
				mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9"));
				mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB"));
				mBtnTrolley.setOnClickListener(null);
				}
		       else{
		    	   Log.i(TAG, "mCommCount = " + mCommCount);
		    	   String str = mCommCount + "份" + " " + "￥" 
			   				 + mTotalPrice;
		    	   mPriceTextView.setText(str);
		    	
				// A non-zero total turns the button to its active colours and attaches
				// clickListener.
				mBtnTrolley.setBackgroundColor(Color.parseColor("#E44D44"));
				mBtnTrolley.setTextColor(Color.parseColor("#FFFFFF"));
				mBtnTrolley.setOnClickListener(clickListener);
				}
		       
			}
			
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
			
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);  
		strDefUrl += BottomButton.getInstance().g_strIP;
		if(city_id != 0){
			strDefUrl = "http://" + BottomButton.getInstance().g_strXMIP;
		}
		strDefUrl += "/rmgs/controller/product.php?flag=search_text&";
		Intent intent = getIntent();
		mStrShopName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		strStore_type = (String) intent.getSerializableExtra("store_type");
		strStore_id = (String) intent.getSerializableExtra("store_id");
		strSmall_type = (String) intent.getSerializableExtra("store_small_id");
		String strOpenFlag = (String) intent.getSerializableExtra("open_flag");
		// open_flag "1" hides the tab row. "2" hides it too but shows the cart bar, counts the
		// cart and switches to commodity mode before the adapter is chosen below. The cart views
		// are looked up first because getCommodityData writes to them.
		if (strOpenFlag.equals("1")) {
			((LinearLayout) findViewById(R.id.btn_layout)).setVisibility(View.GONE);
			}
		else 
			if (strOpenFlag.equals("2")) {
				((LinearLayout) findViewById(R.id.btn_layout)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.takeout_item_bottom_layout)).setVisibility(View.VISIBLE);
				mBtnTrolley = (Button) findViewById(R.id.trolley_btn);
				mPriceTextView = (TextView)findViewById(R.id.trolley_Text);
				getCommodityData();
				strStore = "0";
			}
		TextView textName=(TextView) findViewById(R.id.top_Text);
		textName.setText(mStrShopName);
	
		ImageView phoneView=(ImageView)findViewById(R.id.top_phone);
		phoneView.setVisibility(View.GONE);
		ImageView SearchView=(ImageView)findViewById(R.id.top_search);
		SearchView.setVisibility(View.GONE);//设置该视图不可见，且不占用布局空间
		// The same pool runs the search fetches and is passed to both list adapters.
		mExeSer=((KwaeApplication) getApplication()).getExePoolInstance();   //获取线程池
		LinearLayout layout=(LinearLayout) findViewById(R.id.btn_search_layout);
		layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				EditText edit=(EditText)findViewById(R.id.search_content);
				strSearchContent=edit.getText().toString();
				// Empty input is ignored; otherwise the URL is rebuilt from scratch, so earlier
				// searches leave no parameters behind. Example: store "0", only store_id "12" set,
				// and text "a b" give strDefUrl + "store=0&store_id=12&content=a+b".
				if(!StringUtil.isEmpty(strSearchContent)){ 
					strUrl = strDefUrl;
					strUrl += "store=";
					strUrl += strStore;
					if(!StringUtil.isEmpty(strStore_type)){  //判断是否为空
						strUrl += "&store_type=";
						strUrl += strStore_type;
					}
					if(!StringUtil.isEmpty(strStore_id)){ 
						strUrl += "&store_id=";
						strUrl += strStore_id;
					}
					if(!StringUtil.isEmpty(strSmall_type)){ 
						strUrl += "&small_type=";
						strUrl += strSmall_type;
					}
					strUrl += "&content=";
					try {
						strUrl += URLEncoder.encode(strSearchContent, "UTF-8");  //对搜索内容进行URL编码
					} catch (UnsupportedEncodingException e) {
						strUrl += strSearchContent;
					}
					// The fetch runs off the main thread, and its rows reach the list only through
					// mHandler's message 0.
					mExeSer.execute(mGetList);   //获取商品列表
				}
			}
     	});
		tv1=(TextView)findViewById(R.id.comm_tv);
		tv2=(TextView)findViewById(R.id.comm_tv1);
		tv1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The shop tab builds a new ShopListAdapter over the same mListData, so the
				// current rows are shown as shops until the next fetch. It also restores the saved
				// shop click listener and hides the cart bar.
				tv1.setTextColor(Color.parseColor("#E44D44"));
				tv2.setTextColor(Color.parseColor("#222222"));
				tv1.setBackgroundColor(Color.parseColor("#F7F8F9"));
				tv2.setBackgroundColor(Color.parseColor("#FFFFFF"));
				strStore = "1";
				mMyAdapter = new ShopListAdapter(getApplicationContext(), mExeSer, mListview, mListData);
				mListview.setAdapter(mMyAdapter);
				mListview.setOnItemClickListener(mShopItemClick);
				((LinearLayout) findViewById(R.id.takeout_item_bottom_layout)).setVisibility(View.GONE);
			}
     	});
		tv2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The commodity tab gives its adapter mHandler, drops row clicks, shows the cart
				// bar and recounts the cart.
				tv2.setTextColor(Color.parseColor("#E44D44"));
				tv1.setTextColor(Color.parseColor("#222222"));
				tv2.setBackgroundColor(Color.parseColor("#F7F8F9"));
				tv1.setBackgroundColor(Color.parseColor("#FFFFFF"));
				strStore = "0";
				mCommAdapter = new CommodityListAdapter(getApplicationContext(), mExeSer, mListview, mListData, mHandler);
				mListview.setAdapter(mCommAdapter);
				mListview.setOnItemClickListener(null);
				((LinearLayout) findViewById(R.id.takeout_item_bottom_layout)).setVisibility(View.VISIBLE);
				mBtnTrolley = (Button) findViewById(R.id.trolley_btn);
				mPriceTextView = (TextView)findViewById(R.id.trolley_Text);
				getCommodityData();
			}
     	});
		// The tab listeners above read mListview and mShopItemClick only when clicked, so assigning
		// them below is still in time.
		mListview = (ListView)findViewById(R.id.takeout_item_funtype_listview);  //取得当前页面上的列表视图
		// The Handler runs on the main thread and onCreate finishes first, so the adapter attached
		// just below exists before message 0 from this fetch is handled.
		mExeSer.execute(mGetList);
		if (strStore.equals("0")) {
			mCommAdapter = new CommodityListAdapter(getApplicationContext(), mExeSer, mListview, mListData, mHandler);
			mListview.setAdapter(mCommAdapter);
			mListview.setOnItemClickListener(null);
		}
		else {
			mMyAdapter = new ShopListAdapter(getApplicationContext(), mExeSer, mListview, mListData);
			mListview.setAdapter(mMyAdapter);
			// Kept in mShopItemClick so the shop tab can reattach it. A row with store_type "2"
			// opens MarketCategoryActivity, "5" opens DrugstoreCategoryActivity, and any other
			// value opens CommodityListActivity. The row's id goes under JSON_SHOP_ID and its
			// store_type under JSON_ID, the keys MarketCategoryActivity reads.
			mListview.setOnItemClickListener(mShopItemClick = new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  //parent:商家列表，view:当前项，position：第几项，id：哪行
					Intent intent = new Intent();  
					Bundle bundle = new Bundle();
			 		bundle.putSerializable(JsonCommon.JSON_NAME, mListData.get(position).get(JsonCommon.JSON_NAME));  //取得list_data第position项的name
			 		bundle.putSerializable(JsonCommon.JSON_SHOP_ID, mListData.get(position).get(JsonCommon.JSON_ID));  //取得list_data第position项的id
			 		String mStrId = mListData.get(position).get("store_type");  //取得list_data第position项的store_type
			 		bundle.putSerializable(JsonCommon.JSON_ID, mStrId);  
			 		intent.putExtras(bundle);  //传参
			 		if (mStrId.equals("2")) {
			 			intent.setComponent(new ComponentName(SearchActivity.this, 
			 					MarketCategoryActivity.class));
			 		}
			 		else if (mStrId.equals("5")) {
			 			intent.setComponent(new ComponentName(SearchActivity.this,
			 					DrugstoreCategoryActivity.class));
			 		}
			 		else {
			 			intent.setComponent(new ComponentName(SearchActivity.this, 
			 					CommodityListActivity.class));
			 		}
			 		startActivity(intent);	//启动新Activity  跳转到详情界面				
				}
			});
		}
		mBackImage = (ImageView)findViewById(R.id.top_back);  //返回上层界面按钮
		mBackImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
     	});
	}
	

	Runnable mGetList = new Runnable() {  //用于获取列表的任务
		public void run() {
			// Without a network connection, or when the returned code is not "R000000", nothing is
			// buffered or posted and the list stays as it was.
			if (HttpRequestUtil.isOpenNetwork(SearchActivity.this)) {   // 判断是否联网
				Log.i(TAG, "strUrl=" + strUrl);
				String str = HttpRequestUtil.getRequest(strUrl);
				Log.i(TAG, "str=" + str);
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,  //获取返回码
						null);
				Log.i(TAG, "strCode=" + strCode);
				if (strCode != null && strCode.equals("R000000")) {
					JSONArray array = JsonUtil.getJSONArray(str,
							JsonCommon.JSON_DATA, new JSONArray());   //获取data中数据到列表
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = null;
						try {
							object = array.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Map<String, String> item = JsonUtil.parseKeyAndValueToMap(object);
						// Takes the same lock the Handler holds while draining, so a row added
						// during a drain is not lost.
						synchronized (mTmpData) {
							mTmpData.add(item);   //添加对应数据
						}
					}					
					// Posted once after every row is buffered, so the list changes in a single
					// update.
					mHandler.sendEmptyMessage(0);   //更新列表
				}
				
			}
		}
	};
	

}
