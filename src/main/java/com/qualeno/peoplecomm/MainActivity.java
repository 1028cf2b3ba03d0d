/*
 * Runs the app's home screen. onCreate builds a message URL from the saved city and the last
 * stored message id. It then hands a poll to the application's thread pool, which writes new
 * messages into the "msg" table, saves the last id and signals mHandler to show the newest message
 * text on the UI thread. A location client's callback adds the found address to the city drop-down
 * and rewrites the "city_id" preference. That preference picks the server host and the support
 * phone number. A grid of categories opens one of three list screens by store type, and two back
 * presses within two seconds end the process.
 */
package com.qualeno.peoplecomm;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualeno.bottombtn.BottomButton;
import com.qualeno.bottombtn.ButtomMenuLayout;
import com.qualeno.category.CommodityListActivity;
import com.qualeno.category.CommodityPhoneListActivity;
import com.qualeno.category.SearchActivity;
import com.qualeno.category.ShopListActivity;
import com.qualeno.spinner.AbstractSpinerAdapter;
import com.qualeno.spinner.CustemObject;
import com.qualeno.spinner.CustemSpinerAdapter;
import com.qualeno.spinner.SpinerPopWindow;
import com.qualeno.util.DBManager;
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

public class MainActivity extends BaseActivity implements View.OnClickListener {

	// ====== common parts ======
	private ButtomMenuLayout mBottomMenu = null;

	// grid view home
	private ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();

	private TextView mTView;
	private ImageButton mBtnDropDown;
	private SpinerPopWindow mSpinerPopWindow;
	private AbstractSpinerAdapter mAdapter;
	/**
	 * Shared by setupViews and MyLocationListener; entry 0 is the one shown in mTView and marked
	 * in the adapter.
	 */
	private List<CustemObject> nameList = new ArrayList<CustemObject>();
	private String TAG = this.getClass().getSimpleName();

	// =========BAIDU=====
	private LocationClient mLocationClient;	
	private MyLocationListener mMyLocationListener;

	/**
	 * Indexed by grid position in parallel with BottomButton homeStr and strStoreType; onCreate
	 * loops over homeStr.length, so homeStr may hold at most these 14 entries.
	 */
	private int[] 			homeIcon = { R.drawable.icon_take_out , 		        // 0
										 R.drawable.icon_chanzui ,		            // 1
										 R.drawable.icon_snack ,   					// 2
										 R.drawable.icon_barbecues ,   	            // 3
										 R.drawable.icon_bus ,                       // 4
										 R.drawable.icon_film ,   					// 5
										 R.drawable.icon_haolin ,                    // 6
										 R.drawable.icon_zczaodian,                  // 7
										 R.drawable.icon_naizhan ,                   // 8
										 R.drawable.icon_supermarket,                // 9
										 R.drawable.icon_tobacco  ,                  // 10
										 R.drawable.icon_fruit_store  ,              // 11
										 R.drawable.icon_housekeeping  ,             // 12
										 R.drawable.icon_peijian                     // 13
	                                   } ;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; exit() compares
	 * against it.
	 */
	private long 	exitTime = 0;		// 0 = first click
	
	/**
	 * Becomes scheme plus host plus message path in onCreate; strUrl is this prefix with the last
	 * message id appended.
	 */
	private String strDefUrl = "http://";
	private String strUrl = "";
	private ExecutorService mExeSer = null;
	/**
	 * Written by the worker thread; after a poll it holds the id of the last array element, and
	 * strMsg holds that element's content.
	 */
	private String strID = "";
	private String strMsg = "";
	/**
	 * Created with the activity on the main thread, so handleMessage runs there; what 0 is the
	 * only case and shows strMsg in a dialog.
	 */
	private Handler mHandler = new Handler(){  
	    public void handleMessage( Message msg ) {  
		      switch( msg.what ){  
		          case 0:
		        	  showDialog();
		              break;
		      }  
	    }  
	};  

	// =======
	Runnable mGetMsgList = new Runnable() {  
   	 @Override
   	 public void run() {
   		 // Waits two seconds before the request; an interrupt is only printed and the request
   		 // still goes ahead.
   		 try {
   				Thread.sleep(2000);
   			} catch (InterruptedException e1) {
   				e1.printStackTrace();
   			}
   		 // With no network the poll ends here and is not retried.
   		 if(HttpRequestUtil.isOpenNetwork(MainActivity.this)){
   			 Log.i(TAG, "strUrl=" + strUrl);
   			 String str = HttpRequestUtil.getRequest(strUrl);
   			 Log.i(TAG, "str=" + str);
   			 // strID is cleared first so the check after the loop fires only when at least one
   			 // message was parsed.
   			 String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE, null);
   			 strID = "";
   			 // The data array is read only when the code field equals the literal R000000.
   			 if(strCode != null && !strCode.equals("") && strCode.equals("R000000")){
   				 // A missing data field yields an empty array, so the loop runs zero times and
   				 // nothing is stored.
   				 JSONArray array = JsonUtil.getJSONArray(str, JsonCommon.JSON_DATA, new JSONArray());
   				 Map<String, String> map = null;
   				 JSONObject obj = null;
   				 for(int i=0; i<array.length(); i++){
   					 try {
						obj = array.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
   					 // Each element becomes a string map; its id is turned into an integer for the
   					 // uid column, and the other fields are copied as text.
   					 map = JsonUtil.parseKeyAndValueToMap(obj); 
   					 strID = map.get("id");
   					 ContentValues values=new ContentValues();
   					 values.put( "uid", Integer.valueOf(map.get("id")));
   					 values.put( "create_time", map.get("message_time"));
   					 values.put( "title", map.get("message_name"));
   					 values.put( "content", map.get("message_content"));
   					 strMsg = map.get("message_content");
   					 try{
	   					 // A failed insert is printed and the loop moves on to the next message.
	   					 long lDbid = ((KwaeApplication)getApplication()).getDBInstance().insert("msg", null, values); 
	   					 Log.i(TAG, "lDbid=" + lDbid);
   					 }catch(Exception e){
   						 e.printStackTrace();
   					 }
   				 }
   				 // Saving the last id makes the next launch ask from there; for ids 5, 6, 7 MSG_ID
   				 // becomes "7" and the next URL ends in id=7.
   				 if(!StringUtil.isEmpty(strID)){
   			 	     // store id
   				     PreferencesUtil.putString(MainActivity.this, "MSG_ID", strID);
   				     // Hands the dialog to the UI thread, since this runnable runs on a pool
   				     // thread.
   				     mHandler.sendEmptyMessage(0);
   				 }
   				
   			 }
   		 }
   	 }
	};

	/**
	 * Builds the same call-support dialog as the top phone icon's handler in onCreate.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder bd = new MyDialog.Builder(MainActivity.this);
			bd.setTitle("提示");
			bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strPhone);
			// A second setMessage replaces the first, so any nonzero city shows the strHSPhone
			// number.
			int city_id = PreferencesUtil.getInt(MainActivity.this, "city_id", 0);
			if( city_id != 0){
				bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strHSPhone);
			}

			bd.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String strPhone = BottomButton.getInstance().strPhone;

					// The city is read again at confirm time, so a change made while the dialog is
					// open decides the number dialed.
					int city_id = PreferencesUtil.getInt(MainActivity.this, "city_id", 0);
					if( city_id != 0 ){
						strPhone = BottomButton.getInstance().strHSPhone;
					}

					// ACTION_CALL places the call directly rather than opening the dialer, which
					// needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPhone));
					startActivity(intent);
				}
			});

			bd.setNegativeButton("取消", null);

			bd.show();
		}
	};

	/**
	 * Only reached through mHandler, after the poll has set strMsg.
	 */
	private void showDialog() {
		Log.i(TAG, "showDialog");
		AlertDialog.Builder bd = new MyDialog.Builder(this);
		bd.setMessage(strMsg);
		bd.setTitle("消息提示");
		bd.setPositiveButton("确定", null);
		bd.show();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
			
		// message
		strDefUrl += BottomButton.getInstance().g_strIP;
		
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);
		if( city_id != 0 ){
			strDefUrl = "http://" + BottomButton.getInstance().g_strXMIP;
		}
		
		strDefUrl += "/rmgs/controller/message.php?action=select&page=1&id=";

		// thread pool
		mExeSer = ((KwaeApplication)getApplication()).getExePoolInstance();
		
		//========自动更新======
		BDAutoUpdateSDK.uiUpdateAction(this, new MyUICheckUpdateCallback());
		
		//==================
		strID = PreferencesUtil.getString(MainActivity.this, "MSG_ID");
		
		// With no saved id the URL ends in id=0.
		strUrl = strDefUrl;
		if(StringUtil.isEmpty(strID)){
			strUrl += "0";
		}else{
			strUrl += strID;
		}
		
		// Submitted only after strUrl is complete, because the runnable reads strUrl when it runs.
		mExeSer.execute( mGetMsgList );
		
		// =======================================BAIDU================
		// 声明LocationClient类
		mLocationClient = new LocationClient(getApplicationContext());
		// 注册监听函数
		mMyLocationListener = new MyLocationListener();
		// The listener is registered and the options are set before start(), so the first fix
		// reaches MyLocationListener.
		mLocationClient.registerLocationListener( mMyLocationListener );
		
		// 底部布局
		mBottomMenu = new ButtomMenuLayout(this);
		
		// 设置定位参数
		InitLocation();
			
		// 启动定位
		mLocationClient.start();		

		DBManager mHelper = DBManager.getInstance(this);
        mHelper.open();

		MyGridView gridView = (MyGridView) findViewById(R.id.gridview);
		// One map per category pairs an icon from homeIcon with the label string at the same
		// index.
		for (int i = 0; i < BottomButton.getInstance().homeStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", homeIcon[i]);
			map.put("ItemText", getString(BottomButton.getInstance().homeStr[i]));
			menuList.add(map);
		}

		// 生成动态数组，加入数据
		SimpleAdapter saItem = new SimpleAdapter(this,
				                                 menuList,
				                                 R.layout.grid_view_item,
				                                 new String[] { "ItemImage","ItemText" },  
				                                 new int[] { R.id.gridview_item_image,R.id.gridview_item_textview }); 

		gridView.setAdapter(saItem);	
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				Log.i(TAG, "position="+position + ";id="+id);
				
				Intent intent = new Intent();
				
				Bundle bundle = new Bundle();
				// The position indexes homeStr and strStoreType, so the label and the type sent
				// come from the same category.
				bundle.putSerializable(JsonCommon.JSON_NAME, getString(BottomButton.getInstance().homeStr[position]));
				String strType = BottomButton.getInstance().strStoreType[position];
				bundle.putSerializable(JsonCommon.JSON_ID, strType);
				
				// Types 9, 14 and 15 open CommodityListActivity with shop id "0"; types 10 and 8
				// open CommodityPhoneListActivity with shop id "0"; all others open
				// ShopListActivity with no shop id. For example, type "8" goes to the phone list.
				if( strType.equals("9") || strType.equals("14") || strType.equals("15")){
					
					bundle.putSerializable(JsonCommon.JSON_SHOP_ID, "0");
					intent.putExtras(bundle);
					intent.setComponent(new ComponentName(MainActivity.this, CommodityListActivity.class));
					
				}else{
					
					if( strType.equals("10") || strType.equals("8")){
						
						bundle.putSerializable(JsonCommon.JSON_SHOP_ID, "0");
						intent.putExtras(bundle);
						intent.setComponent(new ComponentName(MainActivity.this, CommodityPhoneListActivity.class));
						
					}else{
						
						intent.putExtras(bundle);
					    intent.setComponent(new ComponentName(MainActivity.this, ShopListActivity.class));

					}
					
				}
				
				MainActivity.this.startActivity(intent);
			}
		});
		
		setupViews();
		
		ImageView phoneView = (ImageView) findViewById(R.id.top_phone);
		phoneView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				AlertDialog.Builder bd = new MyDialog.Builder(MainActivity.this);
				bd.setTitle("提示");		
				bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strPhone);
				int city_id = PreferencesUtil.getInt(MainActivity.this, "city_id", 0);
				if( city_id != 0){
					bd.setMessage("拨打客服电话:" + BottomButton.getInstance().strHSPhone);
				}
				
				bd.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						String strPhone = BottomButton.getInstance().strPhone;
						
						int city_id = PreferencesUtil.getInt(MainActivity.this, "city_id", 0);
						if( city_id != 0 ){
							strPhone = BottomButton.getInstance().strHSPhone;
						}
						
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strPhone));
					    startActivity(intent);
					}
				});
				
				bd.setNegativeButton("取消", null);
				
				bd.show();
			}			
		});
		
		
		// Opens SearchActivity with open_flag "0" and an empty store_type, so the search is not
		// bound to one category.
		ImageView SearchView = (ImageView) findViewById(R.id.top_search);
		SearchView.setOnClickListener( new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();

				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_NAME, "搜索");
	            bundle.putSerializable("open_flag", "0");
				String strType = "";
				bundle.putSerializable("store_type", strType);
				intent.putExtras(bundle);
				
				intent.setComponent(new ComponentName(MainActivity.this, SearchActivity.class));
				
				MainActivity.this.startActivity(intent);
			}	
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.i(TAG, "onResume");
	}
	
	/**
	 * Stops location updates and clears mNum slots of the view references held by the BottomButton
	 * singleton, so it no longer points at this screen's views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.i(TAG, "onDestroy");
		// 停止定位，并放开底部按钮表中本界面的控件
		mLocationClient.stop();
		for (int i = 0; i < BottomButton.getInstance().mNum; i++) {
			BottomButton.getInstance().mImages[i] = null;
			BottomButton.getInstance().mTexts[i] = null;
			BottomButton.getInstance().mLinears[i] = null;
		}
	}	
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Log.i(TAG, "onNewIntent");
		
		// The JSON_ID extra is parsed as a tab index for the bottom menu; a null or empty value
		// leaves the tab unchanged.
		String mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		Log.i(TAG, "mStrId = " + mStrId );
		
		if(!StringUtil.isEmpty(mStrId)){
		    mBottomMenu.switchViewTab(Integer.valueOf(mStrId));	
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Log.i(TAG, "onStart");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super is not called, so the default back handling does not run and exit()
        // decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exit();
        	return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
	}
	
	public void exit(){		
		// A first press, or one more than 2000 ms after the last, shows a toast and records the
		// time. For example, presses at 10000 and 11500 differ by 1500, so the second one finishes
		// and exits.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();			
		} else {
			finish();
			System.exit(0);
		}		
	}
	
	/**
	 * Fills the city drop-down with two fixed names, shows the first and wires selection to the
	 * city_id preference.
	 */
	private void setupViews() 
	{
		mTView = (TextView) findViewById(R.id.spinner_city);
		mBtnDropDown = (ImageButton) findViewById(R.id.dropdown);
		// This empty listener is replaced below by the one that opens the pop-up.
		mBtnDropDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// default SPINNER let 1st.
        String[] names = {"辽中", "黑山"};
		for (int i = 0; i < names.length; i++) {
			CustemObject objectName = new CustemObject();
			objectName.data = names[i];
			nameList.add(objectName);
		}
		
		mAdapter = new CustemSpinerAdapter(this);
		// Marks index 0 as selected, matching the text put into mTView just after.
		mAdapter.refreshData(nameList, 0);
		
		CustemObject cust_object = nameList.get(0);
		mTView.setText(cust_object.toString());
		
		// init PopuWindow
		mSpinerPopWindow = new SpinerPopWindow(this);
		mSpinerPopWindow.setAdapter(mAdapter);
		mSpinerPopWindow.setListHeight();
		// A name containing 黑山 stores city_id 1 and any other name stores 0. The phone dialogs use
		// the new value at once, while the message host is chosen only in onCreate.
		mSpinerPopWindow.setItemListener(new AbstractSpinerAdapter.IOnItemSelectListener() {
			public void onItemClick(int pos) {
					CustemObject cust_object = nameList.get(pos);
				
					// 辽中 = 0
					// 黑山 = 1
					if( cust_object.toString().indexOf("黑山") != -1){
						PreferencesUtil.putInt(MainActivity.this, "city_id", 1);
					}else{
						PreferencesUtil.putInt(MainActivity.this, "city_id", 0);
					}
					mTView.setText(cust_object.toString());
			}
		});
		
		mBtnDropDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSpinWindow();

			}
		});
	}
	
	/**
	 * Stretches the pop-up to full width and anchors it under the city text.
	 */
	private void showSpinWindow(){
		mSpinerPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mSpinerPopWindow.showAsDropDown(mTView);
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu ){
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// ------- BAIDU CODE ------
    /*****
	 * 
	 * 位置监听函数
	 *
	 */
    public class MyLocationListener implements BDLocationListener {

		/**
		 * An address is taken only from GPS or network fixes; any other result type leaves
		 * strLocation empty and changes nothing.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			String strLocation = "";
			//Receive Location 
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			sb.append("\nradius : ");
			sb.append(location.getRadius());

			if( location.getLocType() == BDLocation.TypeGpsLocation ){

				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\ndirection : ");
				sb.append("\naddr : ");
				strLocation = location.getAddrStr();
				sb.append(location.getAddrStr());
				sb.append(location.getDirection());
			}else if( location.getLocType() == BDLocation.TypeNetWorkLocation ){
				sb.append("\naddr : ");
				strLocation = location.getAddrStr();
				sb.append(location.getAddrStr());
				//运营商信息
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
			}
			Log.i("KwaeApplication", "addr :" + strLocation);
			// Each callback with an address puts one more entry at the head of nameList, shows it
			// and sets city_id by whether it contains 黑山.
			if( strLocation != null && !"".equals(strLocation)){
				CustemObject objectName = new CustemObject();
				objectName.data = strLocation;
				nameList.add(0, objectName);
				mAdapter.notifyDataSetChanged();
				mAdapter.refreshData(nameList, 0);
				CustemObject cust_object = nameList.get(0);
				// 辽中 = 0
				// 黑山 = 1
				if( strLocation.indexOf("黑山") != -1){
					PreferencesUtil.putInt(MainActivity.this, "city_id", 1);
				}else{
					PreferencesUtil.putInt(MainActivity.this, "city_id", 0);
				}
				mTView.setText(cust_object.toString());
			}
			
		}  	
    }
    
    /**
     * Asks for the battery-saving mode, bd09ll coordinates and address text; without the address
     * request getAddrStr would have nothing for the listener to use.
     */
    void InitLocation(){
        
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 低功耗定位模式

		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系

		option.setIsNeedAddress(true);// 需要地址信息

		mLocationClient.setLocOption(option);
    }
    
	
	/**
	 * Only logs; the btn_zhuce case adds one more log line.
	 */
	public void onClick( View v ){
		Log.i(TAG, "onClick");
		
		if(v.getId() == R.id.btn_zhuce ){
			Log.i(TAG, "btn_zhuce");
		}
	}

	/**
	 * Passed to the update SDK in onCreate; nothing runs when the check completes.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

		@Override
		public void onCheckComplete() {
		}
		
	}
}
