/*
 * Shows the shopping trolley kept in the trolleydata database table as a list, lets the user
 * change quantities and tick items, and keeps a price total and a checkout button in step.
 * OnViewShow resets the total and calls getData, which first sets indentid from "0" to "1", loads
 * rows into mListData, builds a fresh MyAdapter and binds the total label and checkout button.
 * Taps in a row write the change to the row map, the on-screen text and the database, then post to
 * mHandler. mHandler calls getTotalData to recompute the total from the database, or getData to
 * rebuild the list after a row is deleted. getTotalData uses mBtn and mTVaccount, which only
 * getData assigns, so it depends on getData having found at least one row first.
 */
package com.qualeno.peoplecomm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.bottombtn.ButtomMenuLayout;
import com.qualeno.threadpool.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class TrolleyView extends BaseView{

	private View mView;
	private Activity mActivity;
	private String TAG="TrolleyView";
	private TextView tv;
	private RelativeLayout mOtherTopLayout;
	private ButtomMenuLayout mLayout;
	private Button mBtn;
	/**
	 * Kept as a string because BottomButton's add and mul take and return strings here; "0" is
	 * also the value getTotalData tests to grey out the checkout button.
	 */
	private String mTotalPrice="0";
	private RelativeLayout mHomeTopLayout;
	/**
	 * Switches the shared top bar from the home variant to the titled one. Both top layouts are
	 * looked up in the activity, not in mView, so they must exist in the activity's current
	 * layout.
	 */
	public TrolleyView(Activity activity, int Layout,ButtomMenuLayout layout) {
		super(activity,Layout,layout);
		mActivity=activity;	
		mView= mActivity.getLayoutInflater().inflate(Layout, null);
		mView.setTag(this);
		mLayout=layout;
		mOtherTopLayout=(RelativeLayout) activity.findViewById(R.id.other_top_view);
		mOtherTopLayout.setVisibility(View.VISIBLE);	
	    tv=(TextView) activity.findViewById(R.id.top_view_text);
	    tv.setText("购物车");
	    // Field initializers, including mExeSer = null further down, run before this body, so the
	    // pool assigned here stays set for the image loader.
	    mExeSer=((KwaeApplication)mActivity.getApplication()).getExePoolInstance();
	    mHomeTopLayout=(RelativeLayout) activity.findViewById(R.id.home_top_view);
	    mHomeTopLayout.setVisibility(View.INVISIBLE);	   		
	}
	@Override
	public void OnViewHide()
	{
		super.OnViewHide();
	}
	
	@Override
	public void OnViewShow()
	{
		super.OnViewShow();
		Log.i(TAG,"OnViewShow");
		mHomeTopLayout.setVisibility(View.INVISIBLE);
		mOtherTopLayout.setVisibility(View.VISIBLE);
		 tv.setText("购物车");
		 // Needed because getData adds each row's price times count onto the current mTotalPrice
		 // instead of starting from zero.
		 mTotalPrice="0";
		 getData();
	}
	private ListView mListview;
	private TextView mTVaccount;
	private MyAdapter mMyAdapter;//自己的适配器
	private ExecutorService mExeSer=null;
	/**
	 * Row maps are shared by reference with the adapter and the click listeners, so an edit
	 * through a listener's map changes what the next getView shows without a reload.
	 */
	private List<Map<String,String>> mListData=new ArrayList<Map<String,String>>();
	private AsyncImageLoader mLoader=new AsyncImageLoader();
	public final class ViewHolder{
		public TextView strName;
		public TextView strPrice;
		public TextView EditCount;
		public ImageView imageview;
		public ImageView ImageUp;
		public ImageView ImageDown;
		public TextView  CountText;
		public ImageView imageCheck;
	}
    //自己的適配器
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
 
            // getItem and getItemId both return the position; code that needs the row reads
            // mListData directly.
            return position;
        }
 
        @Override
        public long getItemId(int position) {
 
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {                      
            ViewHolder holder = null;
            // A recycled row reuses the holder from its tag; everything after this block is set
            // again for the current position because a recycled row still carries the previous
            // row's values.
            if (convertView == null) {
                 
                holder=new ViewHolder();   
                convertView = mInflater.inflate(R.layout.trolley_list_item, null);                  
                holder.strName = (TextView)convertView.findViewById(R.id.trolley_item_name_text);
                holder.strPrice = (TextView)convertView.findViewById(R.id.trolley_item_piece_text);
                holder.imageview=(ImageView)convertView.findViewById(R.id.trolley_listview_item_img);  
            	holder.ImageDown=(ImageView)convertView.findViewById(R.id.trolley_buy_down_img);
            	holder.ImageUp=(ImageView)convertView.findViewById(R.id.trolley_buy_up_img);
            	holder.CountText=(TextView)convertView.findViewById(R.id.trolley_count_text);
                holder.imageCheck =(ImageView)convertView.findViewById(R.id.trolley_listview_item_check_img);
                // EditCount and CountText refer to the same trolley_count_text view.
                holder.EditCount =(TextView)convertView.findViewById(R.id.trolley_count_text);
                // Set only when the row view is first made, so a recycled row keeps the tag of the
                // item it was created for; the image callback finds views by this tag.
                holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));
                convertView.setTag(holder);    
            }else {                   
                holder = (ViewHolder)convertView.getTag();                    
            }
            holder.strName.setText(mListData.get(position).get("cname"));
            holder.strPrice.setText("￥"+mListData.get(position).get(JsonCommon.JSON_PRICE));
            holder.EditCount.setText(mListData.get(position).get("count"));
            // Tags tie the controls to the row: the count text carries the database _id under
            // tag_db_id, the minus and plus buttons carry that text as their plain tag and the row
            // map under tag_cinfo, and the check image carries the _id, the check state and the
            // map. The listeners read the row from these tags at tap time.
            holder.CountText.setTag(R.string.tag_db_id, mListData.get(position).get("_id"));
            holder.ImageDown.setTag(holder.CountText);
            holder.imageCheck.setTag(mListData.get(position).get("_id"));
            holder.imageCheck.setTag(R.string.indent_state, mListData.get(position).get("indentid"));
            holder.imageCheck.setTag(R.string.tag_cinfo, mListData.get(position));
            // Only "1" shows as checked; any other indentid, "0" included, shows the empty box.
            holder.imageCheck.setImageResource(mListData.get(position).get("indentid").equals("1") ? R.drawable.icon_checked : R.drawable.icon_uncheck);
            holder.ImageDown.setTag(R.string.tag_cinfo, mListData.get(position));
            holder.ImageUp.setTag(holder.CountText);
            holder.ImageUp.setTag(R.string.tag_cinfo, mListData.get(position));
            holder.ImageDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strCount=((TextView)v.getTag()).getText().toString();
					@SuppressWarnings("unchecked")
					Map<String,String> m=(Map<String,String>)v.getTag(R.string.tag_cinfo);
					// The count comes from the on-screen text, which getView and the listeners
					// keep equal to the row map's "count".
					int count=Integer.valueOf(strCount);
					String nDbid=(String) ((TextView)v.getTag()).getTag(R.string.tag_db_id);
	                // Never goes below zero: a count of 1 becomes 0, and 0 stays 0; both take the
	                // delete branch.
	                if(count > 0)
	                	count--;
					ContentValues values = new ContentValues();
					values.put("count",count);
	                   try{
	                	   // Without a database id nothing is written, but the text and the row
	                	   // map below still take the new count.
	                	   if(null!=nDbid)
	                	   {
	                		   int lid=Integer.valueOf(nDbid);
	       	                // Example: tapping minus on "1" gives 0, the row is deleted and
	       	                // message 2 queues a full reload; message 1 sent afterwards then
	       	                // recomputes the total after the reload, as both go through the same
	       	                // Handler in send order.
	       	                if(0 == count)
	       	                {
	       	                	//删除购物车
	       	                	((KwaeApplication)mActivity.getApplication()).getDBInstance().delete("trolleydata", "_id", lid);
	       	                   	mHandler.sendEmptyMessage(2);   
	       	                }
	       	                else
	       	                {
	       	                	//修改数量
	       	                   ((KwaeApplication)mActivity.getApplication()).getDBInstance().update("trolleydata",new String[]{"_id"},new String[]{nDbid},values);				
	       	                }                	   
	                	   }                   
	                   }
	                   catch(Exception e)
	                   {
	              			e.printStackTrace();
	                	   
	                   }
	                    // Done even after a delete, keeping this row's map and text in line until
	                    // the queued reload replaces the list.
	                    strCount = String.valueOf(count);
	                    m.put("count", strCount);
	    	            ((TextView) v.getTag()).setText(strCount);
	    	            mHandler.sendEmptyMessage(1);   
				}
			});
            holder.ImageUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strCount=((TextView)v.getTag()).getText().toString();
					@SuppressWarnings("unchecked")
					Map<String,String> m=(Map<String,String>) v.getTag(R.string.tag_cinfo);
					// Plus has no upper bound; the map and text change before the database write,
					// so the screen updates even if the write throws.
					int count=Integer.valueOf(strCount);
	                count++;
	                strCount = String.valueOf(count);
	                m.put("count", strCount);
	                ((TextView) v.getTag()).setText(strCount);
	                // Unlike the minus path, the update runs even when no _id tag is set; any
	                // exception is only printed.
	                String nDbid=(String) ((TextView)v.getTag()).getTag(R.string.tag_db_id);
	                Log.i(TAG,"nDbid="+nDbid);
	                ContentValues cv = new ContentValues();	            
	                cv.put("count",count);
	                   try{
	               		   ((KwaeApplication)mActivity.getApplication()).getDBInstance().update("trolleydata",new String[]{"_id"},new String[]{nDbid},cv);				
	                   }catch(Exception e)
	                   {
	              			e.printStackTrace();
	                	   
	                   } 
	                   mHandler.sendEmptyMessage(1);   
				}
			});        
            holder.imageCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tag layout: the plain tag holds the _id, indent_state the current check
					// state, tag_cinfo the row map.
					String status=(String) v.getTag(R.string.indent_state);
					ImageView view=(ImageView) v;
					String strid=(String) v.getTag();
					@SuppressWarnings("unchecked")
					Map<String,String> m=(Map<String,String>) v.getTag(R.string.tag_cinfo);
					ContentValues cv = new ContentValues();
					// Any state other than "1" counts as unchecked, so a tap flips between "1" and
					// "0". The new state is kept in the view tag, the row's data and the database so
					// the next tap, a redrawn row and getTotalData all see it.
					if(status.equals("1"))
					{
				       view.setImageResource(R.drawable.icon_uncheck);
				       cv.put("indentid", "0");
				       v.setTag(R.string.indent_state, "0");	       
					}
					else
					{
				       view.setImageResource(R.drawable.icon_checked);
				       cv.put("indentid", "1");
				       v.setTag(R.string.indent_state, "1");
					}
					m.put("indentid", (String) v.getTag(R.string.indent_state));
					 try{
		           		   ((KwaeApplication)mActivity.getApplication()).getDBInstance().update("trolleydata",new String[]{"_id"},new String[]{strid},cv);				
		               }catch(Exception e)
		               {
		          			e.printStackTrace();
		            	   
		               } 	
					 // Changing the check state changes which rows count toward the total, so the
					 // total is recomputed.
					 mHandler.sendEmptyMessage(1);        
				}
			});
            // The loader gets the executor and the row's "url"; a drawable returned straight away
            // is shown at once, otherwise the default picture stays until the callback runs.
            Drawable img=mLoader.loadDrawable(mExeSer,mListData.get(position).get("url"),holder.imageview,new AsyncImageLoader.ImageCallback() {
				
				@Override
				public void imageLoaded(ImageView imageView, String strUrl,
						Drawable imageDrawable) {
					 // The drawable is applied only when the list still holds a view tagged with
					 // the loaded url and that view is the one the request was made for; the tag
					 // is then cleared to "" so the same view is not matched again.
					 ImageView image=(ImageView) mListview.findViewWithTag(strUrl);
					 if(image!=null)
					 {
						 if(image==imageView)
						 {
                             imageView.setImageDrawable(imageDrawable);
						     imageView.setTag("");							 
						 }
					 }

				}
			});
            if(img!=null)
            {
                holder.imageview.setImageDrawable(img);            	
            }
            else
            {
            	holder.imageview.setImageResource(R.drawable.list_default_pic);
            }
            return convertView;
        }
}
    /**
     * Created as a field, so it is bound to the looper of the thread that constructs the view;
     * message 1 recomputes the total, message 2 reloads the whole list, and other codes are
     * ignored.
     */
    private Handler mHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message msg)
    	{
    		switch(msg.what)
    		{
    		    case 1:
    		    {
    		    	getTotalData();
    		    	
    		    	break;
    		    }	
    		    case 2:
    		    {
    		    	
    		    	getData();
    		    	break;
    		    }

    		}
    	}
    };
   /**
    * Recomputes the total from the database rather than from mListData, adding mul(price, count)
    * for each row whose indentid is "1"; for example a checked row with count 3 adds mul(price,
    * 3), while unchecked rows add nothing.
    */
   public void getTotalData()
   {
		try{  
			Cursor cursor=((KwaeApplication)mActivity.getApplication()).getDBInstance().findAll("trolleydata", new String[]{"indentid","count","price"},null);	       
	        int ncount = cursor.getColumnCount();  
	        int n = cursor.getCount();//获取记录总数
	        Log.i(TAG,"ncount = " + ncount);
	        Log.i(TAG,"n = " + n);
	        // An empty table means the last item is gone, so the user is sent to MainActivity with
	        // JSON_ID "0", the same intent the go_shop button sends.
	        if(cursor.moveToFirst())//定位到cursor第一条记录。 
	        {
	        	// Reset here so repeated calls do not add onto the previous total.
	        	mTotalPrice="0";
	        	cursor.moveToFirst(); 
		        while(!cursor.isAfterLast()){
		        	int nameColumn = cursor.getColumnIndex("count");  
		        	int nameColumnmax=cursor.getColumnIndex("price");
		        	String status=cursor.getString(cursor.getColumnIndex("indentid"));     
		        	// indentid is read as a string; a null value throws, and the outer catch
		        	// leaves the label and button as they were.
		        	if(status.equals("1")){
		        		
			        	int Column=cursor.getInt(nameColumn);
			        	Log.i(TAG,"Column = " + Column);
			        	String price=cursor.getString(nameColumnmax);
			        	Log.i(TAG,"price = " + price);
			        	mTotalPrice=BottomButton.getInstance().add(mTotalPrice,BottomButton.getInstance().mul(price, Column));
			        	// Rewritten for each checked row; the value left after the loop is the
			        	// full total.
			        	mTVaccount.setText("商品总价： ￥"+mTotalPrice);
		        	}
		        	cursor.moveToNext();
		        }
		        
		        // A total of exactly "0", as when no row is checked, disables checkout by removing
		        // the listener and greying the button; any other string enables it.
		        if(mTotalPrice.equals("0"))
		        {
		        	mTVaccount.setText("商品总价： ￥"+"0");
			        mBtn.setOnClickListener(null);
					mBtn.setBackgroundColor(Color.parseColor("#F7F8F9"));
					mBtn.setTextColor(Color.parseColor("#BBBBBB"));		        	
		        }
		        else
		        {
		           mBtn.setOnClickListener(onCheckIndent);
				   mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
				   mBtn.setTextColor(Color.parseColor("#ffffff"));	 
		        }
	        }		        
	        else 
	        {
	        	Intent intent = new Intent();
            	Bundle bundle = new Bundle();            	
            	bundle.putSerializable(JsonCommon.JSON_ID, "0");
            	intent.putExtras(bundle);
            	intent.setComponent(new ComponentName(mActivity, MainActivity.class)); 
            	mActivity.startActivity(intent); 
	        }
	        cursor.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}					 
   }
   /**
    * Rebuilds the list from the database and chooses between the list and the empty-trolley
    * layout. Rows whose indentid is neither "0" nor "1" are left out of both the list and the
    * total.
    */
   public void getData()
   {	   
		RelativeLayout commodityLayout=(RelativeLayout) mActivity.findViewById(R.id.commodity_layout);
		LinearLayout accountLayout=(LinearLayout) mActivity.findViewById(R.id.account_layout);
		RelativeLayout noCommodityLayout=(RelativeLayout) mActivity.findViewById(R.id.no_commodity_layout);
		try{  
			// Passes indentid with "0" as the match and "1" as the new value, the same call shape
			// used above to update one row by _id, so items start ticked on each load; a failure
			// is printed and loading continues.
			ContentValues cv = new ContentValues();
            cv.put("indentid", "1");
            try{              		   
            	((KwaeApplication)mActivity.getApplication()).getDBInstance().update("trolleydata",new String[]{"indentid"},new String[]{"0"},cv);				
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
			Cursor cursor=((KwaeApplication)mActivity.getApplication()).getDBInstance().findAll("trolleydata", null,null);	       
	        int ncount = cursor.getColumnCount();  
	        int n = cursor.getCount();//获取记录总数
	        Log.i(TAG,"ncount = " + ncount);
	        Log.i(TAG,"n = " + n);
	        if(cursor.moveToFirst())//定位到cursor第一条记录。 
	        {
	        	// Cleared only when the table has rows; the empty branch returns before this,
	        	// leaving the old list in mListData while the empty layout is shown.
	        	mListData.clear();
	        	cursor.moveToFirst(); 
		        while(!cursor.isAfterLast()){
		        	int nameColumn = cursor.getColumnIndex("count");  
		        	int nameColumnmax=cursor.getColumnIndex("price");
		        	String IndentId=cursor.getString(cursor.getColumnIndex("indentid"));
		        	Log.i(TAG,"IndentId = " + IndentId);
		        	if(IndentId.equals("0")||IndentId.equals("1"))
		        	{
			        	Map<String,String> item=new HashMap<String, String>();
			        	Log.i(TAG,"nameColumn = " + nameColumn);
			        	item.put("_id", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
			        	item.put("indentid", IndentId);
			        	int nId=cursor.getInt(cursor.getColumnIndex("sid"));
			        	item.put("sid",String.valueOf(nId));
			        	Log.i(TAG,"strName = " + String.valueOf(nId));
			        	String strName=cursor.getString(cursor.getColumnIndex("sname"));
			        	Log.i(TAG,"strName = " + strName);
			        	item.put("sname",strName);
			        	item.put("cid",String.valueOf(cursor.getInt(cursor.getColumnIndex("cid"))));
			        	String strCName=cursor.getString(cursor.getColumnIndex("cname"));
			        	Log.i(TAG,"strCName = " + strCName);
			        	item.put("cname",strCName);
			        	String strUrl=cursor.getString(cursor.getColumnIndex("url"));
			        	Log.i(TAG,"strUrl = " + strUrl);
			        	item.put("url", strUrl);
			        	String nPrice=cursor.getString(nameColumnmax);
			        	item.put("price",String.valueOf(nPrice));
			        	int nCount=cursor.getInt(nameColumn);
			        	item.put("count",String.valueOf(nCount));
			        	// Adds every loaded row, checked or not, onto mTotalPrice.
			        	mTotalPrice=BottomButton.getInstance().add(mTotalPrice,BottomButton.getInstance().mul(nPrice, nCount));
			        	Log.i(TAG,"mTotalPrice="+mTotalPrice);
				        mListData.add(item);
		        	}
		        	cursor.moveToNext();
		        }	        
		        cursor.close();
	        }
	        else
	        {
	        	// Empty table: show the empty layout, point go_shop at MainActivity and return
	        	// before the list, label or button are bound.
	        	cursor.close();
	   		    commodityLayout.setVisibility(View.INVISIBLE);
	   		    accountLayout.setVisibility(View.INVISIBLE);
	   		    noCommodityLayout.setVisibility(View.VISIBLE); 
	   		    mTotalPrice="0";
	   		    Button goShop= (Button)mActivity.findViewById(R.id.go_shop);	
	   		    goShop.setOnClickListener(onclick);	   		    	
		        return;
	        }		    
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Also reached after an exception during loading, with whatever mListData then holds.
		if(mListData.size()>0)
		{
			Log.i(TAG,"mListData > 0");
			commodityLayout.setVisibility(View.VISIBLE);
			accountLayout.setVisibility(View.VISIBLE);
			noCommodityLayout.setVisibility(View.INVISIBLE); 
		    mListview=(ListView)mActivity.findViewById(R.id.list_commodity);
		    // A new adapter is set on each load; mBtn and mTVaccount are assigned only here, which
		    // getTotalData relies on.
		    mMyAdapter = new MyAdapter (mActivity.getApplicationContext());
		    mListview.setAdapter(mMyAdapter);
		    mBtn=(Button)mActivity.findViewById(R.id.btn_account);
		    mTVaccount=(TextView)mActivity.findViewById(R.id.tv_total_price);
			mMyAdapter.notifyDataSetChanged();
			Log.i(TAG,"mTotalPrice1="+mTotalPrice);
	        mTVaccount.setText("商品总价： ￥"+mTotalPrice);
	        mBtn.setOnClickListener(onCheckIndent);
			mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
			mBtn.setTextColor(Color.parseColor("#ffffff"));								
		}		
		else
		{
			commodityLayout.setVisibility(View.INVISIBLE);
			accountLayout.setVisibility(View.INVISIBLE);
			noCommodityLayout.setVisibility(View.VISIBLE); 
			mTotalPrice="0";		
		    Button goShop= (Button)mActivity.findViewById(R.id.go_shop);	
		    goShop.setOnClickListener(onclick);	    
		}
   }
	/**
	 * Checkout button listener, attached by getData and by getTotalData when the total is not "0".
	 */
	View.OnClickListener onCheckIndent =new View.OnClickListener() 
	{
				
		@Override
		public void onClick(View v) {
			  Intent intent = new Intent();
              intent.setComponent(new ComponentName(mActivity, CheckIndentActivity.class));
              mActivity.startActivity(intent);		                 
		}
	};
		/**
		 * Listener for the go_shop button in the empty layout; sends the same MainActivity intent
		 * as getTotalData's empty-table branch.
		 */
		View.OnClickListener onclick = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
    	        Bundle bundle = new Bundle();            	
    	        bundle.putSerializable(JsonCommon.JSON_ID, "0");
    	        intent.putExtras(bundle);
    	        intent.setComponent(new ComponentName(mActivity, MainActivity.class));            	
    	        mActivity.startActivity(intent);
			}
		};
}
