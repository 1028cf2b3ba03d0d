/*
 * Shows the user's message list: rows come from the local "msg" table, newest `_id` first. On
 * open, a pool thread asks the server for messages after the last stored ID, inserts each one into
 * that table, saves the new last ID under "MSG_ID" and posts message 0. The main-thread handler
 * then reloads every row from the database and refreshes the adapter. `getData` is also called
 * straight from `onCreate`, so stored messages show before the request returns. `mListData` is the
 * single list shared by the loader, the handler and the adapter.
 */
package com.qualeno.peoplecomm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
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

public class AppMsgActivity extends BaseActivity
{
	private String TAG = this.getClass().getSimpleName();
	private ListView mListview;
	private MyAdapter mMyAdapter;
	private ImageView mBackImage;
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();  //数据源
	/**
	 * Holds only the scheme here; `onCreate` appends the host and the query path, ending in "&id="
	 * so the message ID can be added last.
	 */
	private String strDefUrl = "http://"; //拼接完整的URL
	private String strUrl = "";    //要访问的URL
	private ExecutorService mExeSer = null;
	/**
	 * Starts as the ID saved in preferences. The download loop overwrites it with each row's "id",
	 * so afterwards it holds the ID of the last element in the server's array.
	 */
	private String strID = ""; //消息ID
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		
		//拼接URL地址
		strDefUrl += BottomButton.getInstance().g_strIP;
		int city_id = PreferencesUtil.getInt(AppMsgActivity.this, "city_id", 0);
        if (city_id != 0) {
            strDefUrl = "http://" + BottomButton.getInstance().g_strXMIP;
		}
		strDefUrl += "/rmgs/controller/message.php?action=select&page=1&id=";
		
		mExeSer = ((KwaeApplication)getApplication()).getExePoolInstance();
		
		mBackImage = (ImageView)this.findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					AppMsgActivity.this.finish();
			}
		});
		
		strID = PreferencesUtil.getString(AppMsgActivity.this, "MSG_ID");
		
		strUrl = strDefUrl;
		// With no saved ID the request asks for id=0; with MSG_ID "37" the URL ends in
		// "...&page=1&id=37".
		if(StringUtil.isEmpty(strID)){
			strUrl += "0";
		} else{
			strUrl += strID;
		}

        // The request starts before the list and adapter exist. The handler was created on the
        // main thread, which is still busy in `onCreate`, so message 0 cannot be handled before
        // `mMyAdapter` is set.
        mExeSer.execute(mGetMsgList);
        
        mListview = (ListView)this.findViewById(R.id.listview_msg);
   		mMyAdapter = new MyAdapter(AppMsgActivity.this.getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		
		getData();
	}
	
	//获取数据库中所有数据
	private void getData(){
		Cursor mCursor = null;
		try {
			// Sorting by `_id` descending puts the most recently inserted rows first.
			mCursor = ((KwaeApplication) getApplication()).getDBInstance()
					.findAll("msg", null, "_id DESC");  //查询所有数据
			// 如果数据库里存在表且存在数据，检出来并用ListView显示。
			if (mCursor.moveToFirst()) {
				mListData.clear();			// 先清空mListData
				mCursor.moveToFirst();
				while (!mCursor.isAfterLast()) {
					Map<String, String> mapMsg = new HashMap<String, String>();
					
					int uid = mCursor.getInt(mCursor
							.getColumnIndex("uid"));
					String strTime = mCursor.getString(mCursor
							.getColumnIndex("create_time"));
					String strtitle = mCursor.getString(mCursor
							.getColumnIndex("title"));
					String strContent = mCursor.getString(mCursor
							.getColumnIndex("content"));
					// The `_defaut` column is read as the read flag and stored under "isRead",
					// which `getView` uses to pick the text color.
					int nRead = mCursor.getInt(mCursor
							.getColumnIndex("_defaut"));
					
					mapMsg.put("uid", String.valueOf(uid));
					mapMsg.put("create_time", strTime);
					mapMsg.put("title", strtitle);
					mapMsg.put("content", strContent);
					mapMsg.put("isRead", String.valueOf(nRead));
					
					mListData.add(mapMsg);
					mCursor.moveToNext();
				}
			}
			mCursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches the row's content TextView in the row view's tag, so recycled rows skip
	 * `findViewById`.
	 */
	public final class ViewHolder
	{
		public TextView strName;
	}
	
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mListData.size();
		}
		
		@Override
		public Object getItem(int i) {
			// Returns the position itself, not the row map; callers must index `mListData`
			// themselves.
			return i;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}
		
		@Override
		public View getView(int ipostion, View convertview, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertview == null) {
				holder = new ViewHolder();
				convertview = mInflater.inflate(R.layout.msg_list_item, null);
				holder.strName = (TextView) convertview.findViewById(R.id.msg_content);
				
				convertview.setTag(holder);
			} else{
				holder = (ViewHolder)convertview.getTag();
			}
			
			holder.strName.setText(mListData.get(ipostion).get("content"));
			
			String strIsread = mListData.get(ipostion).get("isRead");
			// A flag of "0" gets the darker #666666; any other value gets the lighter #999999.
			if (strIsread.equals("0")) {
				holder.strName.setTextColor(Color.parseColor("#666666"));
			}else{
				holder.strName.setTextColor(Color.parseColor("#999999"));
			}
			
			return convertview;
		}
		
	}
	
	/**
	 * Handles only `what` 0: it reloads the whole table on the main thread and tells the list to
	 * redraw. Other codes are ignored.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                	getData();
                    mMyAdapter.notifyDataSetChanged();
                    break;
            }
        }
	};
	
	Runnable mGetMsgList = new Runnable()
	{
		@Override
		public void run()
        {
			// Without an open network nothing is requested, saved or posted, so the list shows
			// only stored rows.
			if (HttpRequestUtil.isOpenNetwork(AppMsgActivity.this))
			{
				// 发送请求
				Log.i(TAG, "strUrl=" + strUrl);
				String str = HttpRequestUtil.getRequest(strUrl);
				Log.i(TAG, "str=" + str);
				// 取出返回码
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,
						null);
				// Only the code "R000000" counts as success; a missing or different code leaves
				// the table and the saved ID untouched.
				if (strCode != null && strCode.equals("R000000"))
				{
					JSONArray jsonarray = JsonUtil.getJSONArray(str,
							JsonCommon.JSON_DATA, new JSONArray());
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject obj = null;
						try
						{
							obj = jsonarray.getJSONObject(i);
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
						
						Map<String, String> map = JsonUtil.parseKeyAndValueToMap(obj);
						
						strID = map.get("id");
						ContentValues values = new ContentValues();
						// Maps the server fields to table columns: id to uid (as an integer),
						// message_time to create_time, message_name to title and message_content
						// to content.
						values.put("uid", Integer.valueOf(map.get("id")));
						values.put("create_time", map.get("message_time"));
						values.put("title", map.get("message_name"));
						values.put("content", map.get("message_content"));
						
						try {
							long lDbid = ((KwaeApplication) getApplication())
									.getDBInstance().insert("msg",
											null, values); // 插入新的数据得到该行的ID号
							Log.i(TAG, "lDbid=" + lDbid);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Saved after the loop, so the next open resumes from the last array element's
					// ID. If the array is empty, the old ID is saved again and message 0 still
					// triggers a reload.
					PreferencesUtil.putString(AppMsgActivity.this, "MSG_ID", strID);
					mHandler.sendEmptyMessage(0);
				}
			}
        }
	};
	
}
