/*
 * Shows one shop's goods of one type as a paged list fetched from a server, and lets the user
 * raise or lower how many of each item sit in a local trolleydata table. onCreate builds a base
 * request URL and the first-page URL, then mGetList runs on a shared executor, stages parsed rows
 * in mTmpData and posts message 2 so dataChange merges them into mListData on the main thread.
 * Scrolling onto the footer while pages remain posts message 0, which requests the next page
 * through getListDataAgain. Each plus or minus tap writes trolleydata, updates isCountEdit and
 * posts message 1 so getCommodityData recomputes the count and price shown at the bottom.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommodityListActivity extends BaseActivity  {
	public MyAdapter mMyAdapter;
    private View moreView;
	/**
	 * Index of the last visible row, set in onScroll. Because the footer sits right after the data
	 * rows, it equals mCount exactly when the footer is on screen: with 10 rows the footer is
	 * index 10, and firstVisibleItem 3 plus 8 visible items gives 3 + 8 - 1 = 10.
	 */
	private int mLastItem;
	private ImageView mBackImage;
	/**
	 * Base URL shared by every list request; type, page, wmid and comm_type parameters are
	 * appended to it each time a request is built.
	 */
	private String mStrDefUrl = "";
	private String mStrListUrl = "";
	private String mStrId = "";
	private String mStrShopId = "";
	private String mStrShopName = "";
	/**
	 * Empty until a filter tab is tapped, then "1" or "2"; getListDataAgain carries it into
	 * next-page URLs only for types "7" and "9".
	 */
	private String mstrComm_type = "";
	private Button mBtnTrolley;
	private String TAG = getClass().getSimpleName();
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	/**
	 * Staging list filled on the worker thread; both writer and reader lock on this list because
	 * dataChange drains it on the main thread.
	 */
	private List<Map<String,String>> mTmpData = new ArrayList<Map<String,String>>();
	/**
	 * Rows backing the adapter; read and written only on the main thread, by dataChange, getView
	 * and onDestroy.
	 */
	private List<Map<String,String>> mListData = new ArrayList<Map<String,String>>();
	private ExecutorService mExeSer = null;
	/**
	 * Both page fields are written by the worker from each response and read by the scroll
	 * listener; starting at 0 means no further page is requested before the first response
	 * arrives.
	 */
	private int mCurrPage = 0;
	private int mTotalPage = 0;
	/**
	 * Size of mListData after the last merge, compared with mLastItem to detect the footer.
	 */
	private int mCount = 0;
	private ListView mListview;
	/**
	 * Commodity id to trolley count, seeded by getCommodityData and updated by each plus or minus
	 * tap; getView shows 0 for an id with no entry.
	 */
	private Map<String,Integer> isCountEdit = new HashMap<String,Integer>();
	private TextView mPriceTextView;
	private Handler mHandler = new MyHandler(this);
	/**
	 * Set by a filter tab so the next dataChange replaces the list instead of appending to it.
	 */
	private boolean isClearData = false;
	/**
	 * Volatile because the scroll listener sets it on the main thread and mGetList clears it on a
	 * worker thread; while true, further scroll-triggered page loads are not started.
	 */
	private volatile boolean isLoading = false;
	private TextView tv1,tv2;
	/**
	 * Fetches one page from mStrListUrl on a pool thread; it never touches views and hands its
	 * results to the main thread through message 2.
	 */
	Runnable mGetList = new Runnable() {
		public void run() {
			if(HttpRequestUtil.isOpenNetwork(CommodityListActivity.this))
			{
				Log.i(TAG,"mStrListUrl="+mStrListUrl);
				String str = HttpRequestUtil.getRequest(mStrListUrl);
				Log.i(TAG,"str="+str);
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE, null);
				Log.i(TAG,"strCode="+strCode);
				// Page data is applied only on the success code this check compares against; with
				// no network or any other code the list is left unchanged.
				if(strCode !=null&&strCode.equals("R000000"))
				{
					// Missing page or total fields fall back to 0, which stops further paging
					// because mCurrPage < mTotalPage then fails.
					mCurrPage = JsonUtil.getInt(str, JsonCommon.JSON_PAGE, 0);
					mTotalPage = JsonUtil.getInt(str, JsonCommon.JSON_TOTAL, 0);
					JSONArray array = JsonUtil.getJSONArray(str, JsonCommon.JSON_DATA, new JSONArray());
					for(int i =0;i<array.length();i++){
						JSONObject object = null;
						try {
							object  = array.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Map<String,String> item=  JsonUtil.parseKeyAndValueToMap(object);
						synchronized (mTmpData) { mTmpData.add(item); }
					}
					// Views may only be changed on the main thread, so the merge is deferred to
					// MyHandler rather than done here.
					mHandler.sendEmptyMessage(2);
				}
			}
			// Cleared on every path, including no network and failed responses, so a later scroll
			// to the bottom can try again.
			isLoading = false;
		}
	};
	
	/**
	 * Runs on the main thread from message 2; clears first when a tab switch asked for it, then
	 * moves all staged rows into the adapter list.
	 */
	public void dataChange()
	{
		if(isClearData){
			mListData.clear();
			isClearData = false;
		}
		// Copy and clear happen under one lock so rows the worker adds between the two steps are
		// neither lost nor merged twice.
		synchronized (mTmpData) {
			mListData.addAll(mTmpData);
			mCount = mListData.size();
			mTmpData.clear();
		}
		mMyAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity);
		
		// A city_id of 0, which is also the default when none is stored, selects g_strIP; any
		// other value selects g_strXMIP.
		int city_id=PreferencesUtil.getInt(this, "city_id", 0);
        if(city_id==0)
        	mStrDefUrl = "http://"+BottomButton.getInstance().g_strIP+"/index.php?uuid=";
        else
        	mStrDefUrl = "http://"+BottomButton.getInstance().g_strXMIP+"/index.php?uuid=";
		// The uuid parameter is built as mac, "_1_", login id, "_", current milliseconds; with no
		// login id "T00" is used, giving for example "<mac>_1_T00_<millis>".
		mStrDefUrl +=((KwaeApplication)getApplication()).getMac();
		mStrDefUrl += "_";
		mStrDefUrl+="1";
		mStrDefUrl +="_";
		String strID = ((KwaeApplication)getApplication()).getLoginNameID();
		if(StringUtil.isEmpty(strID))
			strID = "T00";
		mStrDefUrl +=strID;
		long time = System.currentTimeMillis();
		mStrDefUrl += "_";
		mStrDefUrl += time;
		mStrDefUrl +="&platform=1";
		mPriceTextView = (TextView)findViewById(R.id.trolley_Text);
		mBtnTrolley = (Button)findViewById(R.id.trolley_btn);
		Intent intent = getIntent();
		// Name, type id and shop id come from the launching intent. mStrId must be non-null for
		// the equals checks below and numeric for the Integer.valueOf calls in the row tap
		// handlers.
		mStrShopName = (String)intent.getSerializableExtra(JsonCommon.JSON_NAME);
		mStrId = (String)intent.getSerializableExtra(JsonCommon.JSON_ID);
		mStrShopId =(String)intent.getSerializableExtra(JsonCommon.JSON_SHOP_ID);
		// The first request is always page 1 without comm_type, whatever type was passed in.
		mStrListUrl = mStrDefUrl+"&type="+mStrId+"&page=1";
		mStrListUrl +="&wmid=";
		mStrListUrl+=mStrShopId;
		Log.i(TAG,"mStrListUrl="+mStrListUrl);
		TextView textName = (TextView)findViewById(R.id.top_Text);
		textName.setText(mStrShopName);
		// The application's shared executor runs list fetches and is also handed to the image
		// loader.
		mExeSer = ((KwaeApplication)getApplication()).getExePoolInstance();
		mListview = (ListView) CommodityListActivity.this.findViewById(R.id.takeout_item_funtype_listview);
		moreView = getLayoutInflater().inflate(R.layout.up_load, null);
		// The fetch can start before the adapter is attached because its rows reach the list only
		// through message 2, which the main thread handles after onCreate returns.
		mExeSer.execute(mGetList);
		mListview.addFooterView(moreView); 
		mMyAdapter = new MyAdapter(getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() { 
            public void onScrollStateChanged(AbsListView view, int scrollState) { 
            // A new page is requested only when the footer is visible, scrolling has stopped, no
            // load is running and the server reported more pages.
            if (mLastItem == mCount&&scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&!isLoading) { 
            	//当滑动到底部的时候自动加载下一页
            	if(mCurrPage < mTotalPage)
            	{
                moreView.setVisibility(View.VISIBLE);
                // Set before posting so a second idle event arriving before the load starts cannot
                // queue another request.
                isLoading = true;
                
                //加载更多功能的代码 
                mHandler.sendEmptyMessage(0);
            	}
            } 
          } 
          public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) { 
               //firstVisibleItem 表示在当前屏幕显示的第一个listItem在整个listView的位置（下标从0开始） 
               //mLastItem 表示在现时屏幕最后一个listItem在整个listView的位置 
               mLastItem = firstVisibleItem + visibleItemCount - 1; 
          } 
        }); 
		mBackImage = (ImageView)findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		mBtnTrolley.setOnClickListener(clickListener);
		// Seeds isCountEdit and the bottom total from trolleydata so rows show stored counts on
		// first render.
		getCommodityData();
		
		LinearLayout layout=(LinearLayout) findViewById(R.id.btn_layout);
		tv1 = (TextView) findViewById(R.id.comm_tv);
		tv2 = (TextView) findViewById(R.id.comm_tv1);
		// Only types "7" and "9" show the two-tab filter bar, and type "9" replaces both tab
		// labels; every other type hides it.
		if(mStrId.equals("7"))
			layout.setVisibility(View.VISIBLE);
		else if(mStrId.equals("9")){
			layout.setVisibility(View.VISIBLE);
			tv1.setText("名烟");
			tv2.setText("名酒");
		}else
			layout.setVisibility(View.GONE);
		// Highlights the first tab, asks the next merge to clear the list, and restarts from page
		// 1 with comm_type=1; it does not check or set isLoading.
		tv1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tv1.setTextColor(Color.parseColor("#E44D44"));
				tv2.setTextColor(Color.parseColor("#222222"));
				tv1.setBackgroundColor(Color.parseColor("#F7F8F9"));
				tv2.setBackgroundColor(Color.parseColor("#FFFFFF"));
				isClearData=true;
				mstrComm_type="1";
				mStrListUrl = mStrDefUrl+"&type="+mStrId+"&page=1";
				mStrListUrl +="&wmid=";
				mStrListUrl+=mStrShopId;
				mStrListUrl+="&comm_type=";
				mStrListUrl+=mstrComm_type;
				mExeSer.execute(mGetList);
			}
		});
		
		// Mirror of the first tab with the colours swapped and comm_type=2.
		tv2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tv2.setTextColor(Color.parseColor("#E44D44"));
				tv1.setTextColor(Color.parseColor("#222222"));
				tv2.setBackgroundColor(Color.parseColor("#F7F8F9"));
				tv1.setBackgroundColor(Color.parseColor("#FFFFFF"));
				isClearData=true;
				mstrComm_type="2";
				mStrListUrl = mStrDefUrl+"&type="+mStrId+"&page=1";
				mStrListUrl +="&wmid=";
				mStrListUrl+=mStrShopId;
				mStrListUrl+="&comm_type=";
				mStrListUrl+=mstrComm_type;
				mExeSer.execute(mGetList);
			}
		});
		
		ImageView phoneView = (ImageView)findViewById(R.id.top_phone);
		phoneView.setOnClickListener(new View.OnClickListener(){
		    public void onClick(View v)
		    {
		    	   // city_id is read again on each tap, so both the dialog text and the dialled
		    	   // number follow the current setting: strHSPhone when it is non-zero, strPhone
		    	   // otherwise.
		    	   AlertDialog.Builder bd = new MyDialog.Builder(CommodityListActivity.this);
		    	   bd.setTitle("提示");
		    	   bd.setMessage("拨打客服电话:"+BottomButton.getInstance().strPhone);
		    	   int city_id=PreferencesUtil.getInt(CommodityListActivity.this, "city_id", 0);
		    	   if(city_id!=0)
		    		   bd.setMessage("拨打客服电话:"+BottomButton.getInstance().strHSPhone);
		    	   bd.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strPhone = BottomButton.getInstance().strPhone;
						int city_id=PreferencesUtil.getInt(CommodityListActivity.this, "city_id", 0);
						  if(city_id!=0)
							  strPhone = BottomButton.getInstance().strHSPhone;
						 // ACTION_CALL places the call directly instead of opening the dialer,
						 // which on Android needs the CALL_PHONE permission.
						 Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+strPhone));  
						 startActivity(intent);
					}
		    	   });      	   
		    	   bd.setNegativeButton("取消", null);    	   
		    	   bd.show();
		    }
		});
		ImageView SearchView = (ImageView)findViewById(R.id.top_search);
		// Opens SearchActivity with the current type and shop id plus open_flag "2".
		SearchView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable(JsonCommon.JSON_NAME, "搜索");
				bundle.putSerializable("open_flag", "2");
				bundle.putSerializable("store_type", mStrId);
				bundle.putSerializable("store_id", mStrShopId);
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(CommodityListActivity.this, SearchActivity.class));
				startActivity(intent);
			}
		});
	}
	protected void onResume() {
		super.onResume();	
	}
	/**
	 * Empties the rows and notifies the adapter while tearing down the activity.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		mListData.clear();
		mMyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens MainActivity with id "2", clears the cached counts and finishes this screen;
	 * getCommodityData detaches this listener whenever the trolley total is "0".
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v) {
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable(JsonCommon.JSON_ID, "2");
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(CommodityListActivity.this, MainActivity.class));
				startActivity(intent);
				isCountEdit.clear();
				CommodityListActivity.this.finish();
		}
	};
	

	/**
	 * Caches one row's child views so a recycled row skips findViewById.
	 */
	public final class ViewHolder{		  
	       public TextView strName;
	       public TextView strPrice;
	       public ImageView imageview;
	       public ImageView ImageUp;
	       public ImageView ImageDown;
	       public TextView CountText;
	       public TextView strSpec;
	}
	
	/**
	 * Rows read mListData directly; getItem and getItemId both return the position itself.
	 */
	public class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		public MyAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return mListData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null){
				holder=new ViewHolder();
				convertView = mInflater.inflate(R.layout.commodity_list_item, null);
				holder.strName = (TextView)convertView.findViewById(R.id.cookbook_item_name_text);
				holder.strPrice = (TextView)convertView.findViewById(R.id.cookbook_item_piece_text);
				holder.imageview = (ImageView)convertView.findViewById(R.id.cookbook_listview_item_img);
				holder.ImageDown = (ImageView)convertView.findViewById(R.id.cookbook_buy_down_img);
				holder.ImageUp = (ImageView)convertView.findViewById(R.id.cookbook_buy_up_img);
				holder.CountText = (TextView)convertView.findViewById(R.id.cookbook_count_text);
				holder.strSpec = (TextView)convertView.findViewById(R.id.cookbook_item_spec_text);
				// The picture URL is set as the image tag only when a row is first inflated; the
				// load callback looks views up by that tag.
				holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME));
			holder.strPrice.setText("￥"+mListData.get(position).get(JsonCommon.JSON_PRICE));
			
			String cid = mListData.get(position).get(JsonCommon.JSON_ID);
			// The count text shows the cached trolley count, or 0 for an item never added.
			if(isCountEdit!=null&&isCountEdit.containsKey(cid))
				holder.CountText.setText(isCountEdit.get(cid)+"");
			else
				holder.CountText.setText("0");
			// a recycled row looks its own item's trolley row up again on the next tap
			holder.CountText.setTag(R.string.tag_db_id, null);
				
			String strSpec = mListData.get(position).get("spec");
			holder.strSpec.setText(strSpec);
			// Each button carries the count TextView as its plain tag and the item map and
			// position under keyed tags, so the tap handler reads this row's state from the view
			// it receives.
			holder.ImageDown.setTag(holder.CountText);
			holder.ImageDown.setTag(R.string.tag_cinfo,mListData.get(position));
			holder.ImageDown.setTag(R.string.tag_position,position);
			holder.ImageUp.setTag(holder.CountText);
			holder.ImageUp.setTag(R.string.tag_cinfo,mListData.get(position));
			holder.ImageUp.setTag(R.string.tag_position,position);		

			holder.ImageDown.setOnClickListener(new View.OnClickListener(){
				
				// A tap at zero only drops the cached row id. Otherwise the count drops by one and
				// is written to trolleydata by cached id or by a table scan, then shown and
				// totalled.
				public void onClick(View v) {
				
					TextView tv = (TextView)v.getTag();
					String strCount = tv.getText().toString();
					Map<String,String> listData = (Map<String,String>)v.getTag(R.string.tag_cinfo);
					int position = (Integer)v.getTag(R.string.tag_position);
					int count = Integer.valueOf(strCount);
					long lDbid = -1;
					// The trolleydata row id is cached as a string on the count TextView after a
					// write, and reset to null whenever getView rebinds the row.
					String nDbid =(String) ((TextView)v.getTag()).getTag(R.string.tag_db_id);
					if(count > 0)
					{
						count--;
						
		    			ContentValues values = new ContentValues();
		    			values.put("indentid", "1");
		    			values.put("tid", Integer.valueOf(mStrId));
		    			// Maps the type id to a homeStr index: 15 gives 12, anything else gives id
		    			// minus one, so "3" gives 2.
		    			int nIndex = Integer.valueOf(mStrId);
		    			if(nIndex == 15)
		    				nIndex = nIndex-3;
		    			else
		    				nIndex--;
		    			values.put("tname", getString(BottomButton.getInstance().homeStr[nIndex]));
		    			values.put("sid", mStrShopId);
		    			values.put("sname", mStrShopName);
		    			values.put("cid", listData.get(JsonCommon.JSON_ID));
		    			values.put("cname", listData.get(JsonCommon.JSON_NAME));
		    			values.put("url", listData.get(JsonCommon.JSON_PICTURE));
		    			values.put("count", count);
		    			values.put("price", listData.get(JsonCommon.JSON_PRICE));
						// With no cached id, every trolleydata row is scanned for indentid "0" or
						// "1" with matching type, shop and commodity. A match overrides the shown
						// count with its stored count minus one: shown 2 but stored 5 gives 4.
						if(nDbid == null)
						{
							try {
								Cursor cursor = ((KwaeApplication)getApplication()).getDBInstance().findAll("trolleydata", null, null);
								cursor.moveToFirst();
								while(!cursor.isAfterLast())
								{
									String indentID = cursor.getString(cursor.getColumnIndex("indentid"));
									// The scan does not stop at the first match, so if several
									// rows match, the id and count of the last one win.
									if((indentID.equals("0")||indentID.equals("1"))&&Integer.valueOf(mStrId).intValue() == cursor.getInt(cursor.getColumnIndex("tid"))
											&&Integer.valueOf(mStrShopId).intValue() == cursor.getInt(cursor.getColumnIndex("sid"))
											&&Integer.valueOf(listData.get(JsonCommon.JSON_ID)).intValue() == cursor.getInt(cursor.getColumnIndex("cid")))
									{
										lDbid = cursor.getInt(cursor.getColumnIndex("_id"));
										int nCount = cursor.getInt(cursor.getColumnIndex("count"));
										nCount -= 1;
										count = nCount;
										values.put("count", count);
									}
									cursor.moveToNext();
								}
								cursor.close();
								// A matched row is deleted when the new count is 0 and updated
								// otherwise; with no match a new row is inserted.
								if(lDbid!=-1)
								{
									if(count == 0)
									{
										try {
											((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().delete("trolleydata", "_id", (int)lDbid);
											((TextView)v.getTag()).setTag(R.string.tag_db_id, null);
										} catch (Exception e) {
											e.printStackTrace();
										}
																			        					
									}
									else {
										((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{String.valueOf(lDbid)}, values);
									}
								}else {
									lDbid = ((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().insert("trolleydata", null, values);
								}
								// a deleted row keeps the null id set above
								if(count != 0)
									((TextView)v.getTag()).setTag(R.string.tag_db_id, (String.valueOf(lDbid)));
							} catch (Exception e) {
								e.printStackTrace();
							}
			
	   					}
						else {
							// A cached id skips the scan: the row is deleted at 0 or updated with
							// the displayed count minus one.
							int lid = Integer.valueOf(nDbid);
							if(count == 0)
							{
							    try {
							    	((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().delete("trolleydata", "_id", lid);
									((TextView)v.getTag()).setTag(R.string.tag_db_id, null);
							    } catch (Exception e) {
								e.printStackTrace();
								}
							}
							else {
								try {
									((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{nDbid}, values);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The shown count and isCountEdit are updated before message 1 makes
						// getCommodityData recompute the bottom total.
						strCount = String.valueOf(count);
						((TextView)v.getTag()).setText(strCount);

						isCountEdit.put(listData.get(JsonCommon.JSON_ID), count);
						mHandler.sendEmptyMessage(1);
					}else{
						((TextView)v.getTag()).setTag(R.string.tag_db_id, null);
					}
				}
			});
			holder.ImageUp.setOnClickListener(new View.OnClickListener(){				
				// Mirrors the minus handler: the count rises by one and trolleydata is updated by
				// cached id, or by a scan that updates a matching row or inserts a new one.
				public void onClick(View v) {

					TextView tv = (TextView)v.getTag();
					String strCount = tv.getText().toString();
					Map<String,String> listData = (Map<String,String>)v.getTag(R.string.tag_cinfo);
					int position = (Integer)v.getTag(R.string.tag_position);
					int count = Integer.valueOf(strCount);

					
					count++;

					String nDbid =(String) ((TextView)v.getTag()).getTag(R.string.tag_db_id);
        			Log.i(TAG,"nDbid="+nDbid);
        			long lDbid = -1;
        			ContentValues values = new ContentValues();
	    			values.put("indentid", "1");
	    			values.put("tid", Integer.valueOf(mStrId));
	    			int nIndex = Integer.valueOf(mStrId);
	    			if(nIndex == 15)
	    				nIndex = nIndex-3;
	    			else
	    				nIndex--;
	    			values.put("tname", getString(BottomButton.getInstance().homeStr[nIndex]));
	    			values.put("sid", mStrShopId);
	    			values.put("sname", mStrShopName);
	    			values.put("cid", listData.get(JsonCommon.JSON_ID));
	    			values.put("cname", listData.get(JsonCommon.JSON_NAME));
	    			values.put("url", listData.get(JsonCommon.JSON_PICTURE));
	    			values.put("count", count);
	    			values.put("price", listData.get(JsonCommon.JSON_PRICE));
					// A matching row found by the scan overrides the shown count with its stored
					// count plus one, so stored 5 becomes 6 even if the row showed 0.
					if(nDbid == null)
					{
					    try {
							Cursor cursor = ((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().findAll("trolleydata", null, null);
							cursor.moveToFirst();
							while(!cursor.isAfterLast())
							{
								String indentID = cursor.getString(cursor.getColumnIndex("indentid"));
								if((indentID.equals("0")||indentID.equals("1"))&&Integer.valueOf(mStrId).intValue() == cursor.getInt(cursor.getColumnIndex("tid"))
										&&Integer.valueOf(mStrShopId).intValue() == cursor.getInt(cursor.getColumnIndex("sid"))
										&&Integer.valueOf(listData.get(JsonCommon.JSON_ID)).intValue() == cursor.getInt(cursor.getColumnIndex("cid")))
								{
									lDbid = cursor.getInt(cursor.getColumnIndex("_id"));
									int nCount = cursor.getInt(cursor.getColumnIndex("count"));
									nCount += 1;
									count = nCount;
									values.put("count", count);
								}
								cursor.moveToNext();
							}
							cursor.close();
							if(lDbid!=-1)
	        				((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{String.valueOf(lDbid)}, values);
	        				else {
	        					lDbid = ((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().insert("trolleydata", null, values);
							}
							((TextView)v.getTag()).setTag(R.string.tag_db_id, String.valueOf(lDbid));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// A cached id skips the scan and updates that row with the displayed count
						// plus one.
						lDbid = Integer.valueOf(nDbid);
						try {
							((KwaeApplication)CommodityListActivity.this.getApplication()).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{nDbid}, values);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					strCount = String.valueOf(count);
					((TextView)v.getTag()).setText(strCount);

	    			isCountEdit.put(listData.get(JsonCommon.JSON_ID), count);		        				
					mHandler.sendEmptyMessage(1);
					}
				});
			
			// A non-null result is shown at once, otherwise the placeholder. The later callback
			// draws only if the list still finds this same ImageView by the URL tag, so a recycled
			// row does not get another item's picture, and then clears the tag.
			Drawable img = mLoader.loadDrawable(mExeSer, mListData.get(position).get(JsonCommon.JSON_PICTURE), holder.imageview,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(ImageView imageView,String strUrl,Drawable imageDrawable) {
							ImageView image = (ImageView)mListview.findViewWithTag(strUrl);
							if(image!=null&&image == imageView)
							{
								imageView.setImageDrawable(imageDrawable);
								imageView.setTag("");
							}
						}
					});
			if(img!=null)
			{
				holder.imageview.setImageDrawable(img);
			}else {
				holder.imageview.setImageResource(R.drawable.list_default_pic);
			}
			return convertView;
		}
	}

    /**
     * Requests the page after the last one received: if the server reported page 2, the URL asks
     * for page 3. comm_type is added only for types "7" and "9" once a tab has been chosen.
     */
    public void getListDataAgain() {
    	mStrListUrl = mStrDefUrl+"&type="+mStrId+"&page=";
    	mStrListUrl +=String.valueOf(mCurrPage+1);
    	mStrListUrl +="&wmid=";
    	mStrListUrl+=mStrShopId;
    	if((mStrId.equals("7")||mStrId.equals("9"))&&!StringUtil.isEmpty(mstrComm_type)){
    		mStrListUrl+="&comm_type=";
    		mStrListUrl+=mstrComm_type;
    	}
        mExeSer.execute(mGetList);
        // Hides the footer the scroll listener showed; the request itself runs on the pool.
        moreView.setVisibility(View.GONE);
    }
    
	/**
	 * Sums count times price over every trolleydata row with indentid "0" or "1" using
	 * BottomButton's string add and mul. An empty table or a total of "0" greys the trolley button
	 * and removes its listener; otherwise it shows "count份 ￥total" and reattaches clickListener.
	 * Exceptions are only printed.
	 */
	public void getCommodityData(){
		try {
			Cursor cursor = ((KwaeApplication)getApplication()).getDBInstance().findAll("trolleydata", new String[]{"indentid", "tid","cid", "count", "price"}, null);
			int ncount = cursor.getColumnCount();
			int n =cursor.getCount();
			
			Log.i(TAG,"ncount = "+ncount);
			Log.i(TAG,"n = "+n);
            if(!cursor.moveToFirst())
            {
				mPriceTextView.setText("0份 ￥0");
				mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9"));
				mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB"));
				mBtnTrolley.setOnClickListener(null);
			}
			else {
				int nameColumn,Column = 0, mCommCount=0;
				String mTotalPrice="0";
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					nameColumn = cursor.getColumnIndex("count");
					Column = cursor.getColumnIndex("price");
					
					String IndentId = cursor.getString(cursor.getColumnIndex("indentid"));
					Log.i(TAG,"IndentId = "+IndentId);
					if(IndentId.equals("0")||IndentId.equals("1"))
					{
						int nTid = cursor.getInt(cursor.getColumnIndex("tid"));
						Log.i(TAG,"nameColumn = "+nameColumn);
						int nMyCount = cursor.getInt(cursor.getColumnIndex("count"));
						// Rows whose tid equals strStoreType[9] count toward the totals but are
						// not put into isCountEdit, so those items show no cached count in this
						// list.
						if(nTid!=Integer.valueOf(BottomButton.getInstance().strStoreType[9]))
				    		isCountEdit.put(String.valueOf(cursor.getInt(cursor.getColumnIndex("cid"))), nMyCount);
						Log.i(TAG,"Column = "+nMyCount);
						String price = cursor.getString(cursor.getColumnIndex("price"));
						Log.i(TAG,"price = "+price);
						mTotalPrice = BottomButton.getInstance().add(mTotalPrice, BottomButton.getInstance().mul(price, nMyCount));
						mCommCount += nMyCount;
					}
					cursor.moveToNext();
				}
				if(mTotalPrice.equals("0"))
				{
					mPriceTextView.setText("0份 ￥0");
					mBtnTrolley.setBackgroundColor(Color.parseColor("#F7F8F9"));
					mBtnTrolley.setTextColor(Color.parseColor("#BBBBBB"));
					mBtnTrolley.setOnClickListener(null);
					}
				else {
					Log.i(TAG,"mCommCount = "+mCommCount);
					String str = String.valueOf(mCommCount)+"份 ￥"+mTotalPrice;;
					mPriceTextView.setText(str);
					mBtnTrolley.setBackgroundColor(Color.parseColor("#E44D44"));
					mBtnTrolley.setTextColor(Color.parseColor("#FFFFFF"));
					mBtnTrolley.setOnClickListener(clickListener);
				}
		}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
/**
 * Static and holding the activity weakly so queued messages do not keep a finished activity alive;
 * a message arriving after it is collected is dropped.
 */
static class MyHandler extends Handler {
    WeakReference<CommodityListActivity> mActivity;

    MyHandler(CommodityListActivity activity) {
        mActivity = new WeakReference<CommodityListActivity>(activity);
    }

	@Override
	public void handleMessage(Message msg) {
		final CommodityListActivity theActivity = mActivity.get();
		if(theActivity == null)
			return;
		// 2 merges fetched rows, 1 recomputes trolley totals, and 0 builds and starts the
		// next-page fetch; any other code is ignored.
		switch (msg.what) 
		{
		case 2:
			theActivity.dataChange();
			break;
		case 1:
			theActivity.getCommodityData();
			break;
		case 0:
			theActivity.getListDataAgain();
			break;
		}
	}


}
}
