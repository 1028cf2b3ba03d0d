/*
 * Holds one shared set of bottom-tab settings: parallel arrays indexed by tab position (click
 * layout, icon, label, pressed and unpressed drawables, page layout), the icon and label views
 * that ButtomMenuLayout fills in, category string ids with a store-type code table, and two
 * decimal helpers that round to two places.
 */
package com.qualeno.bottombtn;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.peoplecomm.R;

import java.math.BigDecimal;

public class BottomButton {
	/**
	 * Created by the first getInstance call and reused by every caller after that.
	 */
	public static BottomButton mInstance;
	
	/**
	 * The view arrays below are sized from this value when the object is built, so each id array
	 * must have at least this many entries.
	 */
	public int mNum = 4;		//底部按钮的数量 
	
	/**
	 * These stay empty until ButtomMenuLayout looks up each view by the id at the same index.
	 */
	public ImageView mImages[] = new ImageView[mNum];		//底部按钮的ImageView
	public TextView mTexts[] = new TextView[mNum];			//底部按钮的文字标示
	public LinearLayout mLinears[] = new LinearLayout[mNum];
	
	public int mImages_id[] = {R.id.home_image,R.id.indent_image,R.id.trolley_image,R.id.center_image};			//底部按钮的ImageView界面ID
	public int mTexts_id[] = {R.id.home_text,R.id.indent_text,R.id.trolley_text,R.id.center_text};				//底部按钮的文字标示ID
	public int mLayouts_id[] = {R.id.home_layout,R.id.indent_layout,R.id.trolley_layout,R.id.center_layout};	//底部按钮的布局
	public int mImages_down[] = {R.drawable.menu_home_down,R.drawable.menu_indent_down,R.drawable.menu_trolley_down,R.drawable.menu_center_down};
	public int mImages_up[] = {R.drawable.menu_home_up,R.drawable.menu_indent_up,R.drawable.menu_trolley_up,R.drawable.menu_center_up};
	
	public int mView[] = {R.layout.home_view,R.layout.indent_view,R.layout.trolley_view,R.layout.center_view};	
	
	/**
	 * CommodityListAdapter indexes this array by store type: type t gives index t-1, except type
	 * 15, which gives 12. For example, type 3 gives entry 2.
	 */
	public int homeStr[] = {
			R.string.home_icon_str_take_out,
			R.string.home_icon_str_chanzui_xiaochi,
			R.string.home_icon_str_snack,
			R.string.home_icon_str_barbecues,
			R.string.home_icon_str_bus,
			R.string.home_icon_str_file,
			R.string.home_icon_str_haolin,
			R.string.home_icon_str_zczaodian,
			R.string.home_icon_str_xianhua,
			R.string.home_icon_str_supermarket,
			R.string.home_icon_str_tobacco,
			R.string.home_icon_str_fruit_store,
			R.string.home_icon_str_housekeeping,
			R.string.home_icon_str_daijiao
	};
		
	/**
	 * Holds 14 codes, the same count as homeStr.
	 */
	public String strStoreType[] = {"1","6","3","4","15","14","11","12","13","2","9","7","8","10"};
	
	/**
	 * Host and port with no scheme.
	 */
	public String g_strIP = "203.0.113.10:8970";		// 正式服务器
	public String g_strXMIP = "203.0.113.11:8970";	// 内网

	public String strPhone = "55501234";		//电话
	public String strHSPhone = "5550123";		//商户电话
	
	/**
	 * Returns the same object on every call after the first.
	 */
	public 	static BottomButton getInstance(){
		if(mInstance == null){  
			mInstance = new BottomButton();
        }   
        return mInstance;		
	}
	
	 /* 
     * 提供精确的乘法运算 
     */  
    public String mul(String v1,int v2){  
        // v1 must be a decimal string, or the constructor throws. For example, "2.345" times 3 is
        // exactly 7.035, and half-up rounding to two places returns "7.04".
        BigDecimal b1 = new BigDecimal(v1);  
        BigDecimal b2 = new BigDecimal(Integer.toString(v2));  
        return b1.multiply(b2).setScale(2, BigDecimal.ROUND_HALF_UP).toString();  
    }
    
	 /* 
     * 提供精确的加法运算 
     */  
    public String add(String v1,String v2){  
        // Exact decimal addition, unlike double. For example, "0.1" plus "0.2" gives "0.30",
        // always with two places.
        BigDecimal b1 = new BigDecimal(v1);  
        BigDecimal b2 = new BigDecimal(v2);  
        return b1.add(b2).setScale(2, BigDecimal.ROUND_HALF_UP).toString();  
    }
	
}
