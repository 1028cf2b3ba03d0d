/*
 * Shows the saved addresses from the "addrdata" table as a list, lets the user add, edit, delete
 * or mark a default address, and can return a picked address to the caller. readDBdata fills
 * mListData, which MyAdapter renders, and each change made through a row's icons triggers a reload
 * through mHandler. When the "visibility" extra is true, tapping a row ends the activity with
 * result code 1 and that row's name, phone and addr. The back arrow returns the same code with all
 * three set to null.
 */
package com.qualeno.peoplecomm;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAddrActivity extends BaseActivity {
		
	private ListView mListview;	
	private MyAdapter mMyAdapter;	
	/**
	 * One map per table row, with keys "name", "phone", "addr", "_id" and "_defaut", all as
	 * strings; readDBdata only appends, so callers clear it first.
	 */
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
	private String TAG = getClass().getSimpleName();
	private Button mBtn, mBtn1;
	private ImageView mBackImage;
	/**
	 * Set once from the "visibility" extra; when true the list works as an address picker.
	 */
	private Boolean mFlag = false;
		
	/**
	 * Message 0 rebuilds the list after a delete or a default change made from a row's icons.
	 */
	private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
    			// Cleared first because readDBdata appends to the list rather than replacing it.
    			mListData.clear();
    			readDBdata();
    			mMyAdapter.notifyDataSetChanged();
                break;
    		}
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useraddr);
		// Read before the adapter is set, since getView checks this value for every row.
		mFlag = getIntent().getBooleanExtra("visibility", false);
		mListview = (ListView) this.findViewById(R.id.list_addr);
		mMyAdapter = new MyAdapter(getApplicationContext());
		mListview.setAdapter(mMyAdapter);
		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three keys are sent as null so the caller can tell that no address was
				// picked.
				Bundle bundle = new Bundle();
			    bundle.putSerializable("name", null);
			    bundle.putSerializable("phone", null);
			    bundle.putSerializable("addr", null);
				Intent intent = new Intent();
				intent.putExtras(bundle); 
				setResult(1, intent);
				finish();
			}
		});
		
		mBtn1 = (Button) findViewById(R.id.btn_new_addr);
		mBtn = (Button) findViewById(R.id.new_addr_btn);
		// This button and mBtn both open NewAddrActivity with no extras, which means a new address
		// rather than an edit.
		mBtn1.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(UserAddrActivity.this, NewAddrActivity.class));
				startActivity(intent);
			}
			
		});
		
		mBtn.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(UserAddrActivity.this, NewAddrActivity.class));
				startActivity(intent);				
			}
			
		});
				
		// The list is not cleared here; onResume, which runs right after onCreate, clears it and
		// reads again.
		readDBdata();
	}
			
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView ImageCheck;
		public ImageView ImageEdit;
		public ImageView ImageDelete;
		public TextView strName;
		public TextView strAddr;
		public RelativeLayout relative;
	}
	
	public class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index, not the row map; getView reads mListData directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view to reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.addr_list_item, null);
				holder.ImageCheck = (ImageView) convertView.findViewById(R.id.addr_listview_item_img);
				holder.strName = (TextView) convertView.findViewById(R.id.addr_item_name_text);
				holder.strAddr = (TextView) convertView.findViewById(R.id.addr_item_addr_text);
				holder.ImageEdit = (ImageView) convertView.findViewById(R.id.addr_edit_img);
				holder.ImageDelete = (ImageView) convertView .findViewById(R.id.addr_delete_img);
				holder.relative = (RelativeLayout) convertView.findViewById(R.id.listview_item_linear);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// "_defaut" holds "1" for the default address and "0" otherwise, as converted from the
			// int column in readDBdata.
			if(mListData.get(position).get("_defaut").equals("1")) 				
			{				
				holder.ImageCheck.setBackgroundResource(R.drawable.icon_checked);
			}
			else
			{
				holder.ImageCheck.setBackgroundResource(R.drawable.icon_uncheck);
			}
			
			// Name and phone share one line, separated by four spaces.
			holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME) + "    " + mListData.get(position).get("phone"));
			holder.strAddr.setText(mListData.get(position).get("addr"));	
			// Row data travels to the click listeners as view tags keyed by resource ids, so the
			// listeners need no position.
			holder.relative.setTag(R.string.user_name, mListData.get(position).get(JsonCommon.JSON_NAME));
			holder.ImageEdit.setTag(R.string.user_name, mListData.get(position).get(JsonCommon.JSON_NAME));
			holder.relative.setTag(R.string.user_phone, mListData.get(position).get("phone"));
			holder.ImageCheck.setTag(R.string.tag_db_id, mListData.get(position).get("_id"));
			holder.ImageEdit.setTag(R.string.user_phone, mListData.get(position).get("phone"));
			holder.ImageEdit.setTag(R.string.tag_db_id, mListData.get(position).get("_id"));
			holder.ImageDelete.setTag(R.string.tag_db_id, mListData.get(position).get("_id"));
			holder.relative.setTag(R.string.user_addr, mListData.get(position).get("addr"));
			holder.ImageEdit.setTag(R.string.user_addr, mListData.get(position).get("addr"));
			
			// In picker mode the row's bottom bar is hidden and the whole row becomes the pick
			// target.
			if(mFlag)
			{
				LinearLayout Bottom_Linear = (LinearLayout) convertView.findViewById(R.id.listview_item_add_linear);
				Bottom_Linear.setVisibility(View.GONE);
				holder.relative.setOnClickListener(onclick);
			}
			
			holder.ImageDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The id tag is a string such as "7"; Integer.valueOf turns it back into 7 for
					// the delete, and a tag that is not a number is caught below.
					String strID = (String) v.getTag(R.string.tag_db_id);
					try {
						((KwaeApplication) getApplication()).getDBInstance().delete("addrdata", "_id", Integer.valueOf(strID));
						// The reload is sent only if the delete did not throw.
						mHandler.sendEmptyMessage(0);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
			});
			
			holder.ImageEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Edit passes all four values, including "_id", so NewAddrActivity receives
					// the row to change.
					String strID = (String) v.getTag(R.string.tag_db_id);
					String strName = (String) v.getTag(R.string.user_name);
					String strPhone = (String) v.getTag(R.string.user_phone);
					String strAddr = (String) v.getTag(R.string.user_addr);
					
					Bundle bundle = new Bundle();
				    bundle.putSerializable("name", strName);
				    bundle.putSerializable("phone", strPhone);
				    bundle.putSerializable("addr", strAddr);
				    bundle.putSerializable("_id", strID);
					Intent intent = new Intent();
					intent.putExtras(bundle);   
					intent.setComponent(new ComponentName(UserAddrActivity.this, NewAddrActivity.class));
					startActivity(intent);				
				}
			});
			
			holder.ImageCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContentValues clearDefault = new ContentValues();
					// Every row with "_defaut" = 1 is reset to 0 first, so at most one default
					// remains; for example, if A is default and B is clicked, A becomes 0 and then
					// B becomes 1.
					clearDefault.put("_defaut", 0);
					try {
						((KwaeApplication) getApplication()).getDBInstance().update("addrdata", new String[]{"_defaut"}, new String[]{"1"}, clearDefault);
					} catch (Exception e1) {
						e1.printStackTrace();
					} 
					
					// If the clear step above fails, this step still runs.
					String strID = (String) v.getTag(R.string.tag_db_id);
					ContentValues values = new ContentValues();
					values.put("_defaut", 1);
					try {
						((KwaeApplication) getApplication()).getDBInstance().update("addrdata", new String[]{"_id"}, new String[]{strID}, values);
						v.setBackgroundResource(R.drawable.icon_checked);
						// The icon is checked right away, then the reload redraws every row from
						// the table.
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Only attached in picker mode; sends back the tapped row's values with result code 1 and
	 * closes.
	 */
	View.OnClickListener onclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strName = (String) v.getTag(R.string.user_name);
			String strPhone = (String) v.getTag(R.string.user_phone);
			String strAddr = (String) v.getTag(R.string.user_addr);
			
			Bundle bundle = new Bundle();
		    bundle.putSerializable("name", strName);
		    bundle.putSerializable("phone", strPhone);
		    bundle.putSerializable("addr", strAddr);
			Intent intent = new Intent();
			intent.putExtras(bundle); 
			setResult(1, intent);
			finish();
		}
	};
			
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// Clearing here lets rows added or edited in NewAddrActivity show without duplicates when
		// the user returns.
		mListData.clear();
		readDBdata();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
	}
		
	/**
	 * Appends every table row to mListData and switches between the list layout and the empty
	 * layout; callers must clear the list first.
	 */
	public void readDBdata()
	{
		try {
			Cursor cursor = ((KwaeApplication) getApplication()).getDBInstance().findAll("addrdata",  
					null, null);
			int ncount = cursor.getColumnCount();
			int n = cursor.getCount();
			Log.i(TAG, "ncount = " + ncount);
			Log.i(TAG, "n = " + n);
			Map<String, String> ContactData;
			// An empty table shows the empty-state layout and returns here.
			if (!cursor.moveToFirst()){
				cursor.close();
				this.findViewById(R.id.addr_layout).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.no_addr_layout).setVisibility(View.VISIBLE);
				return;
			}
			
			// Repeats the move that already succeeded in the check above; the loop then walks each
			// row until after the last.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// This index is only logged and is not used for any field.
				int nameColumn = cursor.getColumnIndex("count");
				ContactData = new HashMap<String, String>();
				String strName, strPhone, strAddr;
				Log.i(TAG, "nameColumn = " + nameColumn);
				strName = cursor.getString(cursor.getColumnIndex("name"));
				ContactData.put("name", strName);
				Log.i(TAG, "strName = " + strName);
				strPhone = cursor.getString(cursor.getColumnIndex("phone"));
				Log.i(TAG, "strPhone = " + strPhone);
				ContactData.put("phone", strPhone);
				strAddr = cursor.getString(cursor.getColumnIndex("addr"));
				Log.i(TAG, "strAddr = " + strAddr);
				ContactData.put("addr", strAddr);
				// Both integer columns are stored as strings so every map value has the same type.
				ContactData.put("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				ContactData.put("_defaut", String.valueOf(cursor.getInt(cursor.getColumnIndex("_defaut"))));
				mListData.add(ContactData);
				cursor.moveToNext();
			}			
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		// The list layout shows and the adapter refreshes only when rows exist; an empty table was
		// already handled by the early return.
		if(mListData.size()>0)
		{
			RelativeLayout addr_Layout = (RelativeLayout) this.findViewById(R.id.addr_layout);
			addr_Layout.setVisibility(View.VISIBLE);
			RelativeLayout no_addr_Layout = (RelativeLayout) this.findViewById(R.id.no_addr_layout);
			no_addr_Layout.setVisibility(View.INVISIBLE);
			mMyAdapter.notifyDataSetChanged();
		}

		return;
	}
}
