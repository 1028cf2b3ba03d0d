/*
 * Shows a fixed grid of drug category names and opens MarketCommodityActivity for the one tapped.
 * The shop name, id and shop id received in the intent are passed through unchanged, together with
 * the chosen category's name and an id derived from its grid position.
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

/**
 * 药店分类
 *
 */
public class DrugstoreCategoryActivity extends BaseActivity {
	
	private ImageView mBackImage;
	/**
	 * Array order sets the category ids: index 0 ("感冒咳嗽") becomes "500" and the last of the 13
	 * entries becomes "512".
	 */
	private String[] mStr = {"感冒咳嗽","儿童专场","风湿骨伤","清热解毒","家庭常备",
							 "退烧止痛","性福生活","心脑血管","胃肠不适","皮肤外用",
							 "妇科用药","五官用药","滋补养生"};
	private String mStrId = "";  // category id   
	private String mStrShopId = "";  // shop id
	private String mStrShopName = ""; //shop name
	private String TAG = this.getClass().getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drugstore_category);
		
		Intent intent = getIntent();
		
		String strName = (String)intent.getSerializableExtra(JsonCommon.JSON_NAME);
		Log.i(TAG, "strName="+strName);
		TextView textName = (TextView) findViewById(R.id.top_Text);
		textName.setText(strName);
		
		// Reads the same name extra as strName above, keeping it to pass on to the next screen.
		mStrShopName = (String) intent.getSerializableExtra(JsonCommon.JSON_NAME);
		mStrId = (String) intent.getSerializableExtra(JsonCommon.JSON_ID);
		mStrShopId = (String) intent.getSerializableExtra(JsonCommon.JSON_SHOP_ID);
		
		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				DrugstoreCategoryActivity.this.finish();
			}
			
		});
		
		MyGridView  gridView = (MyGridView)findViewById(R.id.drug_gridview);
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
	
		for ( int i = 0; i < mStr.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemText", mStr[i]);
			menuList.add(map);
		}
		
		// SimpleAdapter copies each map's "ItemText" value into the item layout's
		// supermarket_item_text view.
		SimpleAdapter saItem = new SimpleAdapter(this, menuList, R.layout.supermarket_gridview_item,
				new String[] { "ItemText" }, new int[] { R.id.supermarket_item_text } );
		
		gridView.setAdapter(saItem);

		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "onItemClick");
				// For example, tapping position 4 ("家庭常备") opens the list with category id "504".
				openActivity( mStr[position], String.valueOf( position + 500 ));
			}
		});
		
		ImageView phoneView = (ImageView) findViewById(R.id.top_phone);
		phoneView.setVisibility( View.GONE );
		
		ImageView SearchView = (ImageView) findViewById(R.id.top_search);
		SearchView.setVisibility( View.GONE );
		
		
	}
	
	/**
	 * Sends the chosen category as "category_name" and "category_id", plus this screen's own name,
	 * id and shop id under the usual keys.
	 */
	private void openActivity(String strName,String strId) {
		Intent intent=new Intent();
		Bundle bundle= new Bundle();
		bundle.putSerializable("category_name", strName);
		bundle.putSerializable("category_id", strId);
		bundle.putSerializable(JsonCommon.JSON_NAME, mStrShopName);
		bundle.putSerializable(JsonCommon.JSON_ID, mStrId);
		bundle.putSerializable(JsonCommon.JSON_SHOP_ID, mStrShopId);
		intent.putExtras(bundle);
		intent.setComponent(new ComponentName(this, MarketCommodityActivity.class));
		startActivity(intent);
	}

}
