/*
 * Shows the user's orders, read from the local "indent" and "trolleydata" tables, as an expandable
 * list with one group per order and that order's goods as its children; two tabs split finished
 * orders (tatus "5") from the rest. Each time the view is shown, getIndentData(true) loads the
 * unfinished orders and joins their numbers with '*'. postData then queries the server for those
 * orders on the shared executor, writes courier, fees and status back into "indent", and posts
 * message 0 to mHandler, which reloads the list on the handler's thread. groupData and mListData
 * are parallel lists indexed by group position, and MyExpandAdapter reads both.
 */
package com.qualeno.peoplecomm;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.bottombtn.ButtomMenuLayout;
import com.qualeno.threadpool.AsyncImageLoader;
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

public class IndentView extends BaseView
{
	private View mView;
	private Activity mActivity;
	private String TAG = "IndentView";
	private ExecutorService mExeSer = null;
	private AsyncImageLoader mLoader = new AsyncImageLoader();
	private ExpandableListView mList;
    /**
     * One goods list per group: index i holds the goods of the order at index i of groupData, so
     * both lists must stay the same length.
     */
    private List<List<Map<String, String>>> mListData = new ArrayList<List<Map<String, String>>>();
    private MyExpandAdapter mMyAdapter;
    private String mTotalPrice = "0";
    /**
     * Order rows now shown, each a map of the columns read from "indent"; a group's position is
     * its index here.
     */
    private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private int nPos = 0;
	private ButtomMenuLayout mLayout;
	private RelativeLayout mNoIndentLayout;
	private RelativeLayout mIndentLayout;
	private RelativeLayout mHomeTopLayout;
	private RelativeLayout mOtherTopLayout;
	private TextView tv;
	private TextView tv1;
	private TextView tv2;
	/**
	 * Unfinished order numbers joined by '*', appended to by getIndentData(true) and reset only in
	 * OnViewShow; it forms the tail of the status query URL.
	 */
	private String mStrIndentCheck = "";
	/**
	 * Status query URL without order numbers; strUrl is this plus mStrIndentCheck, and it is what
	 * postData requests.
	 */
	private String strDefUrl = "";
	private String strUrl = "";
	
	public IndentView(Activity activity, int layoutId, 
    		ButtomMenuLayout layout)
    {
    	super(activity, layoutId, layout);
    	strDefUrl = "http://" + BottomButton.getInstance().g_strIP + 
    			"/rmgs/controller/order.php?action=app_order_sel&orderid=";
    	// The host depends on the stored city: city_id 0, which is also the default when nothing
    	// is stored, keeps g_strIP, and any other id switches to g_strXMIP.
    	int city_id = PreferencesUtil.getInt(activity, "city_id", 0);
		if (city_id != 0)
		{
			strDefUrl = "http://" + BottomButton.getInstance().g_strXMIP + 
	    			"/rmgs/controller/order.php?action=app_order_sel&orderid=";
		}
    	
    	mActivity = activity;
    	mView = mActivity.getLayoutInflater().inflate(layoutId, null);
    	mView.setTag(this);
    	mLayout = layout;

        // This shared pool runs postData and the image loads started in getChildView.
        mExeSer = ((KwaeApplication) mActivity.getApplication())
                .getExePoolInstance();
        // The home header is hidden and the generic one is titled for the order screen; OnViewShow
        // repeats this each time the view comes back.
        mHomeTopLayout = (RelativeLayout)activity.findViewById(R.id.home_top_view);
        mHomeTopLayout.setVisibility(View.INVISIBLE);
        
    	mOtherTopLayout = (RelativeLayout)activity.findViewById(R.id.other_top_view);
    	mOtherTopLayout.setVisibility(View.VISIBLE);
    	tv = (TextView)activity.findViewById(R.id.top_view_text);
    	tv.setText("我的订单");
    }
	
	/**
	 * Built without a Looper argument, so messages run on the thread that created this view;
	 * message 0, posted by postData after each order update, rebuilds the unfinished-orders list,
	 * keeping the view work off the worker thread.
	 */
	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 0:
					groupData.clear();
					getIndentData(true);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Runs on mExeSer; it requests strUrl only when a network is open and handles the reply only
	 * when its code is "R000000", so any other code or no network leaves the database unchanged.
	 */
	Runnable postData = new Runnable()
	{
		public void run()
		{
			if(HttpRequestUtil.isOpenNetwork(mActivity))
			{
				String strReturn = HttpRequestUtil.getRequest(strUrl);
				Log.i(TAG, "strReturn=" + strReturn);
				String strCode = JsonUtil.getString(strReturn, JsonCommon.JSON_CODE, null);
				if(StringUtil.isEmpty(strCode) == false && strCode.equals("R000000"))
				{
					// A reply without a data array gets an empty one, and the loop does nothing.
					JSONArray array = JsonUtil.getJSONArray(strReturn, JsonCommon.JSON_DATA, new JSONArray());
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject object = null;
						try
						{
							object = array.getJSONObject(i);
						}
						catch (JSONException e1)
						{
							e1.printStackTrace();
						}
						Map<String,String> item = JsonUtil.parseKeyAndValueToMap(object);
						ContentValues values = new ContentValues();
						// Courier name and phone are written only as a pair, so an order without
						// both keeps whatever courier values its row already holds.
						if(!StringUtil.isEmpty(item.get("courier_name"))
								&& !StringUtil.isEmpty(item.get("courier_phone")))
						{
							values.put("courier", item.get("courier_name"));
							values.put("phone", item.get("courier_phone"));
						}
						values.put("fee", item.get("all_post_price"));
						values.put("comm_total", item.get("all_price"));
						Log.i(TAG, "fee：" + item.get("all_post_price"));
						// order_flag becomes the row's "tatus", which picks the tab the order
						// appears under and the status step it highlights.
						values.put("tatus", item.get("order_flag"));
						Log.i(TAG, "tatus：" + item.get("order_flag"));

						// The row is matched where indent_no equals the reply's order_num; each
						// update that does not throw posts its own message 0, so a reply with
						// three orders triggers three reloads.
						try
						{
							((KwaeApplication) mActivity.getApplication())
						 		.getDBInstance()
						 		.update("indent", new String[]{"indent_no"}, 
						 				new String[]{item.get("order_num")}, values);
							//更新状态后，先在拿出来一遍
							mHandler.sendEmptyMessage(0);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	};
    
	/**
	 * Rebuilds groupData and mListData from the database, newest row first (_id DESC): with bflag
	 * true it keeps orders whose tatus is not "5" and adds their numbers to mStrIndentCheck, with
	 * bflag false it keeps only orders with tatus "5". Goods rows are then attached to their order
	 * by indentid.
	 */
	public void getIndentData(boolean bflag)
    {
		try 
    	{
    		Cursor cursor = ((KwaeApplication) mActivity.getApplication())
    				.getDBInstance().findAll("indent", null, "_id DESC");
    		// With no orders at all the method returns at once, leaving the lists and the adapter
    		// as they were.
    		if(!cursor.moveToFirst())
    		{
    			cursor.close();
    			return;
    		}
    		mListData.clear();
    		groupData.clear();
	        cursor.moveToFirst();
	        while(!cursor.isAfterLast())
	        {
	        	Map<String,String> item = new HashMap<String,String>();
	        	// Each column is looked up by name; indent_no is kept aside for the status query
	        	// and for matching goods to their order.
	        	int nameColumn = cursor.getColumnIndex("indent_no");
		        String name = cursor.getString(nameColumn);
		        String indent_no = name;
		        item.put("indent_no", name);
		        
		        nameColumn = cursor.getColumnIndex("courier");
		        name = cursor.getString(nameColumn);
		        item.put("courier", name);
		        
		        nameColumn = cursor.getColumnIndex("phone");
		        name = cursor.getString(nameColumn);
		        item.put("phone", name);
		        
		        nameColumn = cursor.getColumnIndex("date_time");
		        name = cursor.getString(nameColumn);
		        item.put("time", name);
		        
		        nameColumn = cursor.getColumnIndex("tatus");
		        name = cursor.getString(nameColumn);
		        String tatus = name;
		        item.put("tatus", name);
		        
		        nameColumn = cursor.getColumnIndex("consignee_name");
		        name = cursor.getString(nameColumn);
		        item.put("consignee_name", name);
		        
		        nameColumn = cursor.getColumnIndex("consignee_phone");
		        name = cursor.getString(nameColumn);
		        item.put("consignee_phone", name);
		        
		        nameColumn = cursor.getColumnIndex("consignee_addr");
		        name = cursor.getString(nameColumn);
		        item.put("consignee_addr", name);
		        
		        nameColumn = cursor.getColumnIndex("comm_total");
		        name = cursor.getString(nameColumn);
		        item.put("comm_total", name);
		        
		        nameColumn = cursor.getColumnIndex("fee");
		        name = cursor.getString(nameColumn);
		        item.put("fee", name);
		        
	        	// Example: orders A (tatus "2"), B ("5") and C ("3") read in that order give
	        	// groups A and C with mStrIndentCheck "A*C" when bflag is true, and group B alone
	        	// when it is false.
	        	if(bflag && !tatus.equals("5"))
	        	{
	        		// unfinished order numbers are joined with '*' for the status query
	        		if(StringUtil.isEmpty(mStrIndentCheck))
	        		{
	        			mStrIndentCheck = indent_no;
	        		}
	        		else
	        		{
	        			mStrIndentCheck += "*";
	        			mStrIndentCheck += indent_no;
	        		}
	        		Log.i(TAG, "indent_no1 = " + indent_no);
		        	groupData.add(item);
	        	}
	        	if(!bflag && tatus.equals("5"))
	        	{
	        		Log.i(TAG, "indent_no2 = " + indent_no);
	        		groupData.add(item);
	        	}
		        cursor.moveToNext();
	        }
	        cursor.close();
	        // One goods list per order, in the order of groupData, so that group i always shows
	        // the goods of order i, even when an order has no goods rows.
	        for (int i = 0; i < groupData.size(); ++i)
	        {
	        	mListData.add(new ArrayList<Map<String, String>>());
	        }
	        cursor = ((KwaeApplication) mActivity.getApplication())
    				.getDBInstance().findAll("trolleydata", null, "_id DESC");
	        // With no goods rows the method also returns here, before the display step below.
	        if(!cursor.moveToFirst())
	        {
	        	cursor.close();
    			return;
	        }
	        cursor.moveToFirst();
	        while(!cursor.isAfterLast())
	        {
	        	int nameColumn = cursor.getColumnIndex("count");
	        	int price = cursor.getColumnIndex("price");
	        	String IndentId = cursor.getString(cursor.getColumnIndex("indentid"));
	        	Log.i(TAG, "IndentId = " + IndentId);
	        	// Goods rows with indentid "0" or "1" are skipped, as are goods whose order is not
	        	// among the current groups, such as goods of finished orders while the unfinished
	        	// tab is shown.
	        	if(IndentId.equals("0") || IndentId.equals("1"))
	        	{
	        		cursor.moveToNext();
	        		continue;
	        	}
	        	// Linear search for the group whose indent_no equals this row's indentid; the
	        	// first match wins.
	        	int group = -1;
	        	for ( int i = 0; i < groupData.size(); ++i)
	        	{
	            	if(IndentId.equals(groupData.get(i).get("indent_no")))
	            	{
	            		group = i;
	            		break;
	            	}            		
	            }
	        	if(group < 0)
	        	{
	        		cursor.moveToNext();
	        		continue;
	        	}
	        	Map<String,String> item = new HashMap<String,String>();
	        	Log.i(TAG, "nameColumn = " + nameColumn);
	        	// Every value is stored as a string; sid, cid and count are read as integers
	        	// first.
	        	item.put("sid", String.valueOf(cursor.getInt(cursor.getColumnIndex("sid"))));
		        String strName = cursor.getString(cursor.getColumnIndex("sname"));
		        item.put("sname", strName);
		        item.put("cid", String.valueOf(cursor.getInt(cursor.getColumnIndex("cid"))));		        
		        String strCName = cursor.getString(cursor.getColumnIndex("cname"));
		        item.put("cname", strCName);
		        String strUrl = cursor.getString(cursor.getColumnIndex("url"));
		        item.put("url", strUrl);
		        
		        String nPrice = cursor.getString(price);
		        item.put("price", nPrice);
		        int nCount = cursor.getInt(nameColumn);
		        item.put("count", String.valueOf(nCount));
		        
		        mTotalPrice += BottomButton.getInstance().mul(nPrice, nCount);       		
	            // The goods go into the list of their own order.
	            mListData.get(group).add(item);
	            cursor.moveToNext();
	        }
	        cursor.close();
    	}
    	catch(Exception e)
    	{
    		// Any exception while reading is only printed, and the method goes on to the display
    		// step with the lists as far as they were filled.
    		e.printStackTrace();
    	}
    	// The list and a new adapter are set up only once some orders were found; otherwise the "no
    	// order" layout keeps its current visibility.
    	if(mListData.size() > 0)
    	{
    		mNoIndentLayout = (RelativeLayout)mActivity.findViewById(R.id.no_indent);
    		mIndentLayout = (RelativeLayout)mActivity.findViewById(R.id.indent_view);
    		mNoIndentLayout.setVisibility(View.INVISIBLE);
    		mIndentLayout.setVisibility(View.VISIBLE);
    		mList = (ExpandableListView)mActivity.findViewById(R.id.list_expand);
    		mMyAdapter = new MyExpandAdapter(mActivity);
            mList.setAdapter(mMyAdapter);
    	}
    	// An existing adapter is refreshed even when no order matched, and since groupData is then
    	// empty the list shows no groups.
    	if(mMyAdapter != null)
    	{
    		mMyAdapter.notifyDataSetChanged();
    	}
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
        
        mHomeTopLayout.setVisibility(View.INVISIBLE);
        mOtherTopLayout.setVisibility(View.VISIBLE);
        tv.setText("我的订单");
        // Resetting first makes the query cover only this load's unfinished orders, and the
        // request starts only if there is at least one.
        mStrIndentCheck = "";
        getIndentData(true);
        if(!StringUtil.isEmpty(mStrIndentCheck))
        {
        	strUrl = strDefUrl + mStrIndentCheck;
        	Log.i(TAG, "strUrl=" + strUrl);
        	mExeSer.execute(postData);
        }
        tv1 = (TextView)mActivity.findViewById(R.id.indent_complete_tv);
        tv2 = (TextView)mActivity.findViewById(R.id.indent_uncomplete_tv);
        // The finished tab (indent_complete_tv) loads tatus "5" orders and the other tab loads the
        // rest; each click highlights its own tab and restores the other's plain colours. The
        // listeners are set again on every show.
        tv1.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
    		{
        		tv1.setBackgroundColor(Color.parseColor("#F7F8F9"));
        		tv1.setTextColor(Color.parseColor("#E44D44"));
        		tv2.setBackgroundColor(Color.parseColor("#FFFFFF"));
        		tv2.setTextColor(Color.parseColor("#222222"));
        		getIndentData(false);
    		}
        });
        tv2.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
    		{
        		tv2.setBackgroundColor(Color.parseColor("#F7F8F9"));
        		tv2.setTextColor(Color.parseColor("#E44D44"));
        		tv1.setBackgroundColor(Color.parseColor("#FFFFFF"));
        		tv1.setTextColor(Color.parseColor("#222222"));
        		getIndentData(true);
    		}
        });
    }
	/**
	 * Holds a child row's three views, kept in the row's tag so that a reused row needs no new
	 * lookups.
	 */
	public final class ViewHolder 
	{
		public TextView strName;
		public TextView strPrice;
		public ImageView imageview;
	};
	
	/**
	 * Group rows are drawn from groupData and goods rows from mListData; getGroupCount counts one
	 * list and getChildrenCount indexes the other, so they must match.
	 */
	class MyExpandAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater;
		
		public MyExpandAdapter(Context context) 
		{
	    		mInflater = LayoutInflater.from(context);    
		}
		//组数目
	     public int getGroupCount() 
	     {
	        	return groupData.size();
	     }

	     //子项目录数目
	     public int getChildrenCount(int groupPosition)
	     {
    			return mListData.get(groupPosition).size();

	     }

	     //组数据
	     public Object getGroup(int groupPosition) 
	     {
    			// Returns the group's goods list from mListData, not the order map from groupData.
    			return mListData.get(groupPosition);
	     }

	     //子项数据
	     public Object getChild(int groupPosition, int childPosition) 
	     {
    			return mListData.get(groupPosition).get(childPosition);
	     }

	     public long getGroupId(int groupPosition) 
	     {
	    		 return groupPosition;
	     }

	     public long getChildId(int groupPosition, int childPosition)
	     {
    			return childPosition;
	     }

	     /**
	      * Ids are plain positions, and the adapter reports them as stable.
	      */
	     public boolean hasStableIds()
	     {
    			return true;
	     }
	     
	     @Override
	     public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) 
	     {
	    	 	 // Group rows are reused as they come, so every field below is set again on each
	    	 	 // call.
	    	 	 if(convertView == null) 
	    	 	 {
						convertView = mInflater.inflate(R.layout.trolley_group_list_item, null);
	    	 	 }
	    	 	 TextView title = (TextView)convertView.findViewById(R.id.group_list_item_text);   
	    	 	 title.setText("订单号:" + groupData.get(groupPosition).get("indent_no"));
	    	 	 Log.i(TAG, "tatus= " + groupData.get(groupPosition).get("tatus"));
		    	 TextView status = (TextView)convertView.findViewById(R.id.group_status_text);
		    	 status.setText(groupData.get(groupPosition).get("time"));
		    	 TextView status1 = (TextView)convertView.findViewById(R.id.group_status1);
		    	 TextView status2 = (TextView)convertView.findViewById(R.id.group_status2);
		    	 TextView status3 = (TextView)convertView.findViewById(R.id.group_status3);
		    	 TextView status4 = (TextView)convertView.findViewById(R.id.group_status4);
		    	 // Status steps: "1" or "2" highlights step 1, "3" step 2, "4" step 3, "5" step 4.
		    	 // Steps already passed turn grey. A recycled row first gets the plain colour back.
		    	 status1.setTextColor(Color.parseColor("#AAAAAA"));
		    	 status2.setTextColor(Color.parseColor("#AAAAAA"));
		    	 status3.setTextColor(Color.parseColor("#AAAAAA"));
		    	 status4.setTextColor(Color.parseColor("#AAAAAA"));
		    	 if(groupData.get(groupPosition).get("tatus").equals("1")
		    			 || groupData.get(groupPosition).get("tatus").equals("2"))
		    	 {
		    		status1.setTextColor(Color.parseColor("#E44D44"));
		    	 }
		    	 else if(groupData.get(groupPosition).get("tatus").equals("3"))
		    	 {
		    		 status1.setTextColor(Color.parseColor("#666666"));
		    		 status2.setTextColor(Color.parseColor("#E44D44"));
		    	 }
		    	 else if(groupData.get(groupPosition).get("tatus").equals("4"))
		    	 {
		    		 status1.setTextColor(Color.parseColor("#666666"));
		    		 status2.setTextColor(Color.parseColor("#666666"));
		    		 status3.setTextColor(Color.parseColor("#E44D44"));
		    	 }
		    	 else if(groupData.get(groupPosition).get("tatus").equals("5"))
		    	 {
		    		 status1.setTextColor(Color.parseColor("#666666"));
		    		 status2.setTextColor(Color.parseColor("#666666"));
		    		 status3.setTextColor(Color.parseColor("#666666"));
		    		 status4.setTextColor(Color.parseColor("#E44D44"));
		    	 }
		    	 TextView name = (TextView)convertView.findViewById(R.id.group_courier_name);
		    	 name.setText("快递员:" + groupData.get(groupPosition).get("courier"));		    	 
		    	 TextView phone = (TextView)convertView.findViewById(R.id.group_courier_phone);
		    	 phone.setText("联系电话:" + groupData.get(groupPosition).get("phone"));
		    	 TextView consignee_name = (TextView)convertView.findViewById(R.id.group_consignee_name);
		    	 consignee_name.setText("收件人:" + groupData.get(groupPosition).get("consignee_name"));		    	 
		    	 TextView consignee_phone = (TextView)convertView.findViewById(R.id.group_consignee_phone);
		    	 consignee_phone.setText("联系电话:" + groupData.get(groupPosition).get("consignee_phone"));	
		    	 TextView consignee_addr = (TextView)convertView.findViewById(R.id.group_consignee_addr);
		    	 consignee_addr.setText("收件地址:" + groupData.get(groupPosition).get("consignee_addr"));
		    	 
		    	 TextView comm_price = (TextView)convertView.findViewById(R.id.group_comm_price);
		    	 comm_price.setText("商品价格:￥" + groupData.get(groupPosition).get("comm_total"));		    	 
		    	 TextView fee_price = (TextView)convertView.findViewById(R.id.group_fee_price);
		    	 fee_price.setText("快递费:￥" + groupData.get(groupPosition).get("fee"));
		    	 TextView total_price = (TextView)convertView.findViewById(R.id.group_total_price);
		    	 // The total shown is fee plus comm_total, summed by BottomButton's add helper on
		    	 // their string values.
		    	 String nTotal = BottomButton.getInstance()
		    			 .add(groupData.get(groupPosition).get("fee"), groupData.get(groupPosition).get("comm_total"));
		    	 total_price.setText("总价格:￥" + nTotal);
		    	 return convertView;
	     }

	     @Override
	     public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent)
	     {
	    		// A new row gets its holder stored as the tag; a reused row takes the holder back
	    		// from its tag.
	    		ViewHolder holder;
	    		if(convertView == null)
	    		{
						convertView = mInflater.inflate(R.layout.check_indent_item, null);
						holder = new ViewHolder(); 
						holder.strName = (TextView)convertView.findViewById(R.id.indent_item_name_text);
						holder.strPrice = (TextView)convertView.findViewById(R.id.indent_item_price_text);
						holder.imageview = (ImageView)convertView.findViewById(R.id.indent_listview_item_img);
						convertView.setTag(holder);
	    		}
	    		else
	    		{
	    			holder = (ViewHolder)convertView.getTag();
	    		}
				
	    		Log.i(TAG, "name = " + mListData.get(groupPosition).get(childPosition).get("cname"));
	    		Log.i(TAG,"groupPosition:" + groupPosition);
	    		holder.strName.setText(mListData.get(groupPosition).get(childPosition).get("cname"));
	    		// JSON_PRICE is "price", the same key the goods map is filled under in
	    		// getIndentData.
	    		holder.strPrice.setText("￥" + mListData.get(groupPosition).get(childPosition).get(JsonCommon.JSON_PRICE) 
	    				+ "   x " + mListData.get(groupPosition).get(childPosition).get("count") + "份"); 
				// A non-null result is shown at once; on null the default picture is shown, and
				// the callback may set the image later.
				Drawable img = mLoader.loadDrawable(mExeSer,
						mListData.get(groupPosition).get(childPosition).get("url"),
						holder.imageview,new AsyncImageLoader.ImageCallback()
				 {
		        	@Override
		        	public void imageLoaded(ImageView imageView, String strUrl, Drawable imageDrawable) 
		        	{
						// The drawable is applied only if the list still holds an ImageView tagged
						// with this URL and it is the same view, so a row reused for other goods
						// keeps its own picture; the tag is then cleared.
						ImageView image = (ImageView)mList.findViewWithTag(strUrl);
						if(image != null && image == imageView)
						{
							imageView.setImageDrawable(imageDrawable);
							imageView.setTag("");
						}
					}
				});
				if (img != null)
				{
					holder.imageview.setImageDrawable(img);
				}
				else
				{	
					holder.imageview.setImageResource(R.drawable.list_default_pic);
				}
	    		return convertView;
	     }
	     
	     /**
	      * Goods rows can be selected.
	      */
	     @Override
		     public boolean isChildSelectable(int groupPosition, int childPosition)
		     {
			return true;
		}
	}
}
