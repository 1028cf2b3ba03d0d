/*
 * Adapts a list of product maps to rows showing name, price, spec, a count and a picture loaded
 * off the UI thread. Each row's minus and plus buttons change the cart table "trolleydata" through
 * the application's database and then send message 1 to the given Handler. The count TextView
 * carries the cart row id as a tag, which lets the buttons skip a table scan, and isCountEdit
 * keeps the counts per product id so that recycled rows show the right number. Pictures load on
 * the supplied ExecutorService and are set only on the image view that still carries that
 * picture's path as its tag.
 */
package com.qualeno.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.KwaeApplication;
import com.qualeno.peoplecomm.R;
import com.qualeno.threadpool.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class CommodityListAdapter extends BaseAdapter {
	
	private List<Map<String, String>> mListData = new ArrayList<Map<String,String>>();
	private Handler mHandler;
	private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Maps a product id (JSON_ID) to the last count a button set. Only the buttons write to it, so
     * every row shows 0 until one of its buttons is pressed.
     */
    private Map<String,Integer> isCountEdit = new HashMap<String,Integer>();
    private AsyncImageLoader mLoader = new AsyncImageLoader();
    
    private ExecutorService mExeSer = null;
    private ListView mListview;
    
    public final class ViewHolder {  
    	public TextView strName;
        public TextView strPrice;       
        public TextView strSpec;
        public ImageView imageview;  
        public ImageView ImageDown;
        public TextView CountText;      
        public ImageView ImageUp;
    }     
    
	/**
	 * Keeps the passed list by reference, so later changes the caller makes to that list show up
	 * in getCount and getView.
	 */
	public CommodityListAdapter(Context context, ExecutorService exeSer, ListView listview, List<Map<String, String>> listData, Handler Handle) {
        this.mContext = context;  
        mInflater = LayoutInflater.from(context);
        mExeSer = exeSer;
        mListview = listview;
        mListData = listData;
        this.mHandler = Handle;   
    }
    
    public void setData(List<Map<String, String>> listData){
    	mListData = listData;
    }
    
	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
	    // Returns the position, not the product map.
	    return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    public View getView(int position, View convertView, ViewGroup parent) {  
        
        ViewHolder holder = null;  
        if (convertView == null) {  
            holder = new ViewHolder();    
            convertView = mInflater.inflate(R.layout.commodity_list_item, null);
            holder.strName = (TextView)convertView.findViewById(R.id.cookbook_item_name_text);//商品名
            holder.strPrice = (TextView)convertView.findViewById(R.id.cookbook_item_piece_text);//商品价格
            holder.imageview = (ImageView)convertView.findViewById(R.id.cookbook_listview_item_img);//图片           
            holder.ImageDown = (ImageView)convertView.findViewById(R.id.cookbook_buy_down_img);//箭头
            holder.ImageUp = (ImageView)convertView.findViewById(R.id.cookbook_buy_up_img);//箭头
            holder.CountText = (TextView)convertView.findViewById(R.id.cookbook_count_text);//数量显示
            holder.strSpec = (TextView)convertView.findViewById(R.id.cookbook_item_spec_text);//规格
            // The load callback below finds the image view by this picture-path tag using
            // findViewWithTag.
            holder.imageview.setTag(mListData.get(position).get(JsonCommon.JSON_PICTURE));
            convertView.setTag(holder);  
        }else {    
            holder = (ViewHolder)convertView.getTag();
        }
        
        holder.strName.setText(mListData.get(position).get(JsonCommon.JSON_NAME)); 
        // Puts the yuan sign in front of the raw price string.
        holder.strPrice.setText("￥" + mListData.get(position).get(JsonCommon.JSON_PRICE));  
        
        // Shows the stored count for this product id, or 0 with no stored count. The database id
        // tag is cleared on every bind, so a recycled row looks up its own product's entry.
        if(isCountEdit != null && isCountEdit.containsKey(mListData.get(position).get(JsonCommon.JSON_ID))){
        	holder.CountText.setText(String.valueOf(isCountEdit.get(mListData.get(position).get(JsonCommon.JSON_ID))));
        }else{
        	holder.CountText.setText("0");
        }
        holder.CountText.setTag(R.string.tag_db_id,null);//设置数据库ID
        
        // Reads the spec under the literal key "spec", not a JsonCommon constant.
        String bigSpec = (mListData.get(position).get("spec"));
        holder.strSpec.setText(bigSpec);
        
        // The click handlers read all their state from these tags. The untagged slot holds the
        // count TextView, and the keyed slots hold the product map and position.
        holder.ImageDown.setTag(holder.CountText);
        holder.ImageDown.setTag(R.string.tag_cinfo,mListData.get(position));
        holder.ImageDown.setTag(R.string.tag_position,position);
        holder.ImageUp.setTag(holder.CountText);
        holder.ImageUp.setTag(R.string.tag_cinfo,mListData.get(position));
        holder.ImageUp.setTag(R.string.tag_position,position);        
        
        holder.ImageDown.setOnClickListener(new View.OnClickListener() {
			@Override		    	
			public void onClick(View v) {
				// The count is read back from the shown text, so that text must stay a plain
				// integer or Integer.valueOf throws.
				String strCount = (String)((TextView)v.getTag()).getText();
				Map<String,String>listData = (Map<String,String>)v.getTag(R.string.tag_cinfo);
				int position = (Integer)v.getTag(R.string.tag_position);
				int nCount = Integer.valueOf(strCount);
				String nDbid = (String)((TextView)v.getTag()).getTag(R.string.tag_db_id);
				
				// At zero nothing is written to the table. Only the row id tag is cleared.
				if(nCount > 0){
					nCount = nCount - 1;
					
					ContentValues contentValues = new ContentValues();  			
					contentValues.put("indentid", "1");  
					String tid = listData.get("store_type");
					contentValues.put("tid", Integer.valueOf(tid));
					// Turns the store type into an index into homeStr. For example, type 15 gives
					// 12 and type 3 gives 2. Other types must lie between 1 and 14, or the array
					// lookup fails.
					int nIndex = Integer.valueOf(tid);
					if(nIndex == 15){
						nIndex = nIndex - 3;
					}
					else{
						nIndex = nIndex - 1;
					}				
					contentValues.put("tname", mContext.getString(BottomButton.getInstance().homeStr[nIndex]));
					String sid = listData.get("store_id");
					contentValues.put("sid", sid);
					String sName = listData.get("store_name");
					contentValues.put("sname", sName);
					contentValues.put("cid",listData.get(JsonCommon.JSON_ID));
					contentValues.put("cname",listData.get(JsonCommon.JSON_NAME));
					contentValues.put("url",listData.get(JsonCommon.JSON_PICTURE));
					// Stores the count after the decrement, such as 2 when the row showed 3.
					contentValues.put("count", nCount);
					contentValues.put("price",listData.get(JsonCommon.JSON_PRICE));
					
					// With no id on the row, the entry is looked up as the plus button does. The
					// table is only changed when an entry is found. Reaching 0 deletes that entry and
					// clears the id; otherwise the entry is updated.
					if(nDbid == null){
						// Scans every cart row. A row matches when its indentid is "0" or "1" and
						// its tid, sid and cid equal this product's values, and when several
						// match, the last one's _id is kept. sid and the product id must be
						// numeric strings.
						Cursor c = ((KwaeApplication)mContext).getDBInstance().findAll("trolleydata", null, null);
						for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
							String indentID = c.getString(c.getColumnIndex("indentid"));
							if((indentID.equals("0") || indentID.equals("1")) && Integer.valueOf(tid) == c.getInt(c.getColumnIndex("tid"))
								&& Integer.valueOf(sid) == c.getInt(c.getColumnIndex("sid"))
								&& Integer.valueOf(listData.get(JsonCommon.JSON_ID)) == c.getInt(c.getColumnIndex("cid")))
								nDbid = String.valueOf(c.getInt(c.getColumnIndex("_id")));
						}
						c.close();
					}
					if(nDbid != null){
						int lDbid = Integer.valueOf(nDbid);
						if(nCount == 0){
							try {
								((KwaeApplication)mContext).getDBInstance().delete("trolleydata", "_id", lDbid);
								((TextView)v.getTag()).setTag(R.string.tag_db_id,null);//设置数据库ID
							} catch (Exception e) {
								// On failure only the stack trace is printed. The shown count and
								// isCountEdit below are still updated.
								e.printStackTrace();
							}
						}
						else{
							try {
								((KwaeApplication)mContext).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{nDbid}, contentValues);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// The text and the stored count change whether or not a matching table row was
					// found.
					strCount = String.valueOf(nCount);
					((TextView)v.getTag()).setText(strCount);
					isCountEdit.put(listData.get(JsonCommon.JSON_ID), nCount);//存储数量

					// Sends what=1 to the handler after every change that actually changes the
					// count.
					mHandler.sendEmptyMessage(1);				
				}
				else{
					((TextView)v.getTag()).setTag(R.string.tag_db_id,null);//设置数据库ID
				}				
			}
		});
         
        holder.ImageUp.setOnClickListener(new View.OnClickListener() {
			@Override		    	
			public void onClick(View v) {
				((KwaeApplication)mContext).getDBInstance().open();
				String strCount = (String)((TextView)v.getTag()).getText();
				Map<String,String>listData = (Map<String,String>)v.getTag(R.string.tag_cinfo);
				int position = (Integer)v.getTag(R.string.tag_position);
				int nCount = Integer.valueOf(strCount);
				// Starts from the shown count plus one. For example, text "2" gives 3.
				nCount = nCount + 1;
				String nDbid = (String)((TextView)v.getTag()).getTag(R.string.tag_db_id);
				
				ContentValues contentValues = new ContentValues();  			
				contentValues.put("indentid", "1");  
				String tid = listData.get("store_type");
				contentValues.put("tid", Integer.valueOf(tid));
				int nIndex = Integer.valueOf(tid);
				if(nIndex == 15){
					nIndex = nIndex - 3;
				}
				else{
					nIndex = nIndex - 1;
				}				
				contentValues.put("tname", mContext.getString(BottomButton.getInstance().homeStr[nIndex]));
				String sid = listData.get("store_id");
				contentValues.put("sid", sid);
				String sName = listData.get("store_name");
				contentValues.put("sname", sName);
				contentValues.put("cid",listData.get(JsonCommon.JSON_ID));
				contentValues.put("cname",listData.get(JsonCommon.JSON_NAME));			
				contentValues.put("url",listData.get(JsonCommon.JSON_PICTURE));
				contentValues.put("count", nCount);
				contentValues.put("price",listData.get(JsonCommon.JSON_PRICE));
				// A value of -1 means no matching cart row has been found yet.
				long lDbid = -1;
				
				if(nDbid == null){
					try {
						Cursor c = ((KwaeApplication)mContext).getDBInstance().findAll("trolleydata", null, null);
						// Uses the same match rule as the minus button. A matching row's stored
						// count replaces the shown one: if the table holds 4 and the row shows 0,
						// the button writes and shows 5. If several rows match, the last one wins.
						c.moveToFirst();		
						while (c.isAfterLast() == false) {
							String indentID = c.getString(c.getColumnIndex("indentid"));		
							if((indentID.equals("0") || indentID.equals("1"))
								&& (Integer.valueOf(tid) == c.getInt(c.getColumnIndex("tid"))	
								&&  Integer.valueOf(sid) == c.getInt(c.getColumnIndex("sid"))	
								&& (Integer.valueOf(listData.get(JsonCommon.JSON_ID)) == c.getInt(c.getColumnIndex("cid"))))){
								lDbid = c.getInt(c.getColumnIndex("_id"));
								nCount = c.getInt(c.getColumnIndex("count"));	
								nCount = nCount + 1;
								contentValues.put("count", nCount);
							}										
							c.moveToNext();
						}		
						c.close();
						// Updates the matched row. With no match it inserts a new row holding the
						// count taken from the shown text.
						if(lDbid != -1){
							((KwaeApplication)mContext).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{String.valueOf(lDbid)}, contentValues);
						}
						else{
							// The new row id is cached on the count view below, so the next press
							// updates that row directly.
							lDbid = ((KwaeApplication)mContext).getDBInstance().insert("trolleydata", null, contentValues);
						}
						
						((TextView)v.getTag()).setTag(R.string.tag_db_id,String.valueOf(lDbid));//设置数据库ID
					} catch (Exception e) {
						// After an exception the id tag stays unset, so the next press scans the
						// table again.
						e.printStackTrace();
					}
				}
				else{
					// With a cached id the table is not read again. The count written is the shown
					// text plus one.
					lDbid = Integer.valueOf(nDbid);
					try {
						((KwaeApplication)mContext).getDBInstance().update("trolleydata", new String[]{"_id"}, new String[]{nDbid}, contentValues);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The shown text and isCountEdit follow nCount, which may have been replaced by
				// the stored count plus one.
				strCount = String.valueOf(nCount);
				((TextView)v.getTag()).setText(strCount);				
				isCountEdit.put(listData.get(JsonCommon.JSON_ID), nCount);//存储数量
				mHandler.sendEmptyMessage(1);	
			}
		});  
        
        //声明一个Drawable对象
        Drawable img = mLoader.loadDrawable(mExeSer,mListData.get(position).get(JsonCommon.JSON_PICTURE), holder.imageview,new AsyncImageLoader.ImageCallback(){
           @Override
           public void imageLoaded(ImageView imageView, String imagePath, Drawable imageDrawable) 
           {
        	   // Sets the picture only if a view with this path tag is still in the list and is
        	   // this same view, so a recycled row does not show another product's picture. The
        	   // tag is then cleared to "".
        	   ImageView image = (ImageView) mListview.findViewWithTag(imagePath);  //只有可见的imageview才会加载图片
               if (image != null && image == imageView)
        	   {
            	   imageView.setImageDrawable(imageDrawable);
                   imageView.setTag("");
        	   }
           }
        });
         
        // A drawable returned right away is shown at once. Otherwise the default picture shows
        // until the callback sets the loaded one.
        if(img != null){
        	holder.imageview.setImageDrawable(img);
        }
        else{
        	holder.imageview.setImageResource(R.drawable.list_default_pic);
        }
		return convertView;  
	}
}
