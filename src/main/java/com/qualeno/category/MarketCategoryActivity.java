/*
 * Shows a supermarket's goods in four fixed groups, each a grid of category names built from one
 * string array, and opens MarketCommodityActivity for the tapped cell. onCreate first copies the
 * shop name, id and shop id from the launching intent into fields, because every later click
 * forwards them through openActivity. Each grid's click listener turns the cell position into a
 * category id by adding a per-group base of 100, 200, 300 or 400. No array has more than six
 * entries, so the four groups yield separate id ranges. The title bar shows the shop name, with
 * its phone and search icons removed.
 */
package com.qualeno.category;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.qualeno.peoplecomm.BaseActivity;
import com.qualeno.peoplecomm.JsonCommon;
import com.qualeno.peoplecomm.MyGridView;
import com.qualeno.peoplecomm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketCategoryActivity extends BaseActivity {
	private ImageView mBackImage;
	private String TAG = getClass().getSimpleName();
	
	/**
	 * Labels for the four grids, in display order. A label's index is the offset added to its
	 * group's base id, so reordering or inserting an entry changes the ids sent for every entry
	 * after it.
	 */
	private String[] mStrYJYL = {"香烟", "啤酒", "饮用水", "饮料", "红酒白酒", "奶饮品"};
	private String[] mStrLSJS = {"膨化食品", "方便食品", "火腿肠", "饼干面包", "果冻糖果", "罐头咸菜"};
	private String[] mStrRHQL = {"女性护理", "洗护用品", "衣服清洁", "厨房清洁"};
	private String[] mStrLYFS = {"食用油", "杂粮", "调味品", "干货"};
	
	/**
	 * Start as empty strings and are overwritten in onCreate from the intent extras. A missing
	 * extra makes them null, and openActivity forwards whatever they hold.
	 */
	private String mStrId = "";
	private String mStrShopId = "";
	private String mStrShopName = "";
	
	  /**
     * 用于跳转页面的方法
     */
    private void openActivity(String title, String id){
    	// Builds an explicit intent for MarketCommodityActivity whose extras carry the tapped
    	// category's label and computed id plus the three shop fields. All five values are stored
    	// as serializable strings under the keys used here.
    	Intent intent = new Intent();  
    	Bundle bundle = new Bundle();
 		bundle.putSerializable("category_name", title);
 		bundle.putSerializable("category_id", id);
 		bundle.putSerializable(JsonCommon.JSON_NAME, mStrShopName);
 		bundle.putSerializable(JsonCommon.JSON_ID, mStrId);
 		bundle.putSerializable(JsonCommon.JSON_SHOP_ID, mStrShopId);
 		intent.putExtras(bundle);
 		intent.setComponent(new ComponentName(this, MarketCommodityActivity.class));
 		startActivity(intent);	//启动新Activity
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supermarket_activity);
		Intent intent = getIntent();
		String strName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		Log.i(TAG, "strName=" + strName);
		String strId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		TextView textName=(TextView) findViewById(R.id.top_Text);
		textName.setText(strName);
		
		// Stored in fields because the grid click listeners run after onCreate returns and still
		// need the shop context to pass on.
		mStrShopName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		mStrShopId = (String) intent.getSerializableExtra(JsonCommon.JSON_SHOP_ID);
		mBackImage = (ImageView)findViewById(R.id.top_back);
		// The back arrow only finishes this activity, returning to whatever screen launched it.
		mBackImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
     	});
		 MyGridView gridView = (MyGridView) findViewById(R.id.super_gridview_yjll);
		    //声明一个集合，用来存储每个item的内容。
		    ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		    // Each cell is a one-key map. SimpleAdapter copies the value under "ItemText" into
		    // supermarket_item_text, so grid position i shows mStrYJYL[i] and a click at position
		    // i can index the same array.
		    for (int i = 0; i < mStrYJYL.length; i++) { //这个循环是设置gridview当中每个item的值、
		      //这个相当于每个item的内容是一个HashMap,HashMap的键就好像一个固定的标示一样,值则是内容。
		      HashMap<String, Object> map = new HashMap<String, Object>();
		      map.put("ItemText", mStrYJYL[i]); //项目名称
		      //并且每个hashmap存入List时，也会有一个位置position作为标示。
		      menuList.add(map); //这里是将item存到List中去
		    }
		 
		    //创建一个SimpleAdapter，
		    SimpleAdapter saItem = new SimpleAdapter(this, menuList, //数据源
		        R.layout.supermarket_gridview_item, //item的UI布局
		        new String[] { "ItemText" }, //对应HashMap的键
		        new int[] { R.id.supermarket_item_text, }); //对应上面的键，用来显示该键内容的控件

		    //为gridview添加适配器，以完成gridview的数据显示,也就是说完成事先的设置工作。
		    gridView.setAdapter(saItem);

		    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		      public void onItemClick(AdapterView<?> parent, View view, //parent代表触发的AdapterView, view代表AdapterView当中突出显示的Item，position代表处于第几个item, id代表当前的行。
		          int position, long id) {
		    	  // Base 100: tapping the third cell (position 2) sends mStrYJYL[2] with id "102",
		    	  // and the six entries cover "100" to "105".
		    	  openActivity(mStrYJYL[position], String.valueOf(100 + position));
		      } 
		    }); 
		    
		    MyGridView gridView1 = (MyGridView) findViewById(R.id.super_gridview_lsjs);
		    //声明一个集合，用来存储每个item的内容。
		    ArrayList<HashMap<String, Object>> menuList1 = new ArrayList<HashMap<String, Object>>();
		    for (int i = 0; i < mStrLSJS.length; i++) { //这个循环是设置gridview当中每个item的值、
		      //这个相当于每个item的内容是一个HashMap,HashMap的键就好像一个固定的标示一样,值则是内容。
		      HashMap<String, Object> map = new HashMap<String, Object>();
		      map.put("ItemText", mStrLSJS[i]); //项目名称
		      //并且每个hashmap存入List时，也会有一个位置position作为标示。
		      menuList1.add(map); //这里是将item存到List中去
		    }
		 
		    //创建一个SimpleAdapter，
		    SimpleAdapter saItem1 = new SimpleAdapter(this, menuList1, //数据源
		        R.layout.supermarket_gridview_item, //item的UI布局
		        new String[] { "ItemText" }, //对应HashMap的键
		        new int[] { R.id.supermarket_item_text, }); //对应上面的键，用来显示该键内容的控件

		    //为gridview添加适配器，以完成gridview的数据显示,也就是说完成事先的设置工作。
		    gridView1.setAdapter(saItem1);

		    gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		      public void onItemClick(AdapterView<?> parent, View view, //parent代表触发的AdapterView, view代表AdapterView当中突出显示的Item，position代表处于第几个item, id代表当前的行。
		          int position, long id) {
		    	  // Base 200: position 0 gives "200" and the last of the six entries gives "205".
		    	  openActivity(mStrLSJS[position], String.valueOf(200 + position));
		      } 
		    }); 
		    
		    // This third grid is filled from mStrLYFS with base 400, while the fourth grid uses
		    // mStrRHQL with base 300. The bases follow the arrays, not the order of the grids on
		    // screen.
		    MyGridView gridView2 = (MyGridView) findViewById(R.id.super_gridview_lyfs);
		    //声明一个集合，用来存储每个item的内容。
		    ArrayList<HashMap<String, Object>> menuList2 = new ArrayList<HashMap<String, Object>>();
		    for (int i = 0; i < mStrLYFS.length; i++) { //这个循环是设置gridview当中每个item的值、
		      //这个相当于每个item的内容是一个HashMap,HashMap的键就好像一个固定的标示一样,值则是内容。
		      HashMap<String, Object> map = new HashMap<String, Object>();
		      map.put("ItemText", mStrLYFS[i]); //项目名称
		      //并且每个hashmap存入List时，也会有一个位置position作为标示。
		      menuList2.add(map); //这里是将item存到List中去
		    }
		 
		    //创建一个SimpleAdapter，
		    SimpleAdapter saItem2 = new SimpleAdapter(this, menuList2, //数据源
		        R.layout.supermarket_gridview_item, //item的UI布局
		        new String[] { "ItemText" }, //对应HashMap的键
		        new int[] { R.id.supermarket_item_text, }); //对应上面的键，用来显示该键内容的控件

		    //为gridview添加适配器，以完成gridview的数据显示,也就是说完成事先的设置工作。
		    gridView2.setAdapter(saItem2);

		    gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		      public void onItemClick(AdapterView<?> parent, View view, //parent代表触发的AdapterView, view代表AdapterView当中突出显示的Item，position代表处于第几个item, id代表当前的行。
		          int position, long id) {
		    	  // Base 400: position 3, the last of four entries, sends id "403".
		    	  openActivity(mStrLYFS[position], String.valueOf(400 + position));
		      } 
		    }); 
		    
		    MyGridView gridView3 = (MyGridView) findViewById(R.id.super_gridview_rhql);
		    //声明一个集合，用来存储每个item的内容。
		    ArrayList<HashMap<String, Object>> menuList3 = new ArrayList<HashMap<String, Object>>();
		    for (int i = 0; i < mStrRHQL.length; i++) { //这个循环是设置gridview当中每个item的值、
		      //这个相当于每个item的内容是一个HashMap,HashMap的键就好像一个固定的标示一样,值则是内容。
		      HashMap<String, Object> map = new HashMap<String, Object>();
		      map.put("ItemText", mStrRHQL[i]); //项目名称
		      //并且每个hashmap存入List时，也会有一个位置position作为标示。
		      menuList3.add(map); //这里是将item存到List中去
		    }
		 
		    //创建一个SimpleAdapter，
		    SimpleAdapter saItem3 = new SimpleAdapter(this, menuList3, //数据源
		        R.layout.supermarket_gridview_item, //item的UI布局
		        new String[] { "ItemText" }, //对应HashMap的键
		        new int[] { R.id.supermarket_item_text, }); //对应上面的键，用来显示该键内容的控件

		    //为gridview添加适配器，以完成gridview的数据显示,也就是说完成事先的设置工作。
		    gridView3.setAdapter(saItem3);

		    gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		      public void onItemClick(AdapterView<?> parent, View view, //parent代表触发的AdapterView, view代表AdapterView当中突出显示的Item，position代表处于第几个item, id代表当前的行。
		          int position, long id) {
		    	  // Base 300: the four entries map to ids "300" through "303".
		    	  openActivity(mStrRHQL[position], String.valueOf(300 + position));
		      } 
		    }); 
		    
		    // GONE rather than INVISIBLE, so the hidden title-bar icons also give up their layout
		    // space.
		    ImageView phoneView=(ImageView)findViewById(R.id.top_phone);
		    phoneView.setVisibility(View.GONE);
		    ImageView SearchView=(ImageView)findViewById(R.id.top_search);
		    SearchView.setVisibility(View.GONE);
	}
	
	
}
