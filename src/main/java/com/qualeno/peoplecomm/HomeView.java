/*
 * Shows the home page's advertisement gallery with a row of position dots. The constructor
 * inflates the view and starts mGetADList on the shared pool. That task fetches the ad list,
 * appends each entry's "pic" URL to data and posts message 0 to mHomeHandler, which refreshes
 * imageAdapter and adds one dot per picture on the UI thread. OnViewShow creates the adapter over
 * data, finds the dot container and keeps the highlighted dot in step with the gallery selection
 * through current.
 */
package com.qualeno.peoplecomm;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.bottombtn.ButtomMenuLayout;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页视图（广告画廊）
 */
public class HomeView extends BaseView {

	private Activity mActivity; // activity
	private ButtomMenuLayout mLayout; // 底部菜单按钮
	private ExecutorService mExeSer = null; // 线程池
	private View mView; // 主视图
	private RelativeLayout mHomeTopLayout; // 首页的标题栏
	private RelativeLayout mOtherTopLayout; // 其他界面的标题栏
	/**
	 * Index of the highlighted dot; starts at 0 to match the first dot the handler marks as
	 * current.
	 */
	private int current = 0;
	private String strUrl = "";
	// 自定义handler
	private Handler mHomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Expects OnViewShow to have set imageAdapter and bottom before message 0 arrives.
			switch (msg.what) {
			case 0:
				imageAdapter.notifyDataSetChanged();
				// One dot per picture, and only index 0 gets the current style.
				for (int i = 0; i < data.size(); i++) {
					ImageView point = new ImageView(mActivity);
					if (i == 0) {
						point.setBackgroundResource(R.drawable.feature_point_cur);
					} else {
						point.setBackgroundResource(R.drawable.feature_point);
					}
					bottom.addView(point);
				}
				break;
			default:
				break;
			}
		}
	};

	Runnable mGetADList = new Runnable() {
		@Override
		public void run() {
			/** 检测网络 */
			if (HttpRequestUtil.isOpenNetwork(mActivity)) {
				Log.i("MainActivity", "strUrl=" + strUrl);
				String str = HttpRequestUtil.getRequest(strUrl);
				Log.i("MainActivity", "str=" + str);

				// 获取json
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,
						null);
				if (strCode != null && strCode.equals("R000000")) {
					JSONArray jsonarray = JsonUtil.getJSONArray(str,
							JsonCommon.JSON_DATA, new JSONArray());
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonObj = null;
						try {
							jsonObj = jsonarray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Map<String, String> mapList = JsonUtil
								.parseKeyAndValueToMap(jsonObj);
						// Only the "pic" value of each ad is kept; data is the list passed to
						// ImageAdapter in OnViewShow.
						data.add(mapList.get("pic"));
					}
					mHomeHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	public HomeView(Activity activity, int nView, ButtomMenuLayout layout) {
		super(activity, nView, layout);
		mActivity = activity;
		mView = mActivity.getLayoutInflater().inflate(nView, null);
		mView.setTag(this);

		mLayout = layout;

		/** 获取线程池 */
		mExeSer = ((KwaeApplication) mActivity.getApplication())
				.getExePoolInstance();
		// 获取广告列表接口
		strUrl = "http://"
				+ BottomButton.getInstance().g_strIP
				+ "/rmgs/controller/advertisement.php?action=select&page=1";
		// A saved nonzero city_id switches the ad request to the g_strXMIP host with the same
		// path.
		int city_id = PreferencesUtil.getInt(mActivity, "city_id", 0);
		if (city_id != 0) {
			strUrl = "http://"
					+ BottomButton.getInstance().g_strXMIP
					+ "/rmgs/controller/advertisement.php?action=select&page=1";
		}
		// The request starts at construction, possibly before OnViewShow has run.
		mExeSer.execute(mGetADList);
	}

	@Override
	public void OnViewHide() {
		super.OnViewHide();
	}

	@Override
	public void OnViewShow() {
		super.OnViewShow();

		mHomeTopLayout = (RelativeLayout) mActivity
				.findViewById(R.id.home_top_view);
		mOtherTopLayout = (RelativeLayout) mActivity
				.findViewById(R.id.other_top_view);

		// Home shows its own title bar and hides the one used by the other pages.
		mHomeTopLayout.setVisibility(View.VISIBLE);
		mOtherTopLayout.setVisibility(View.INVISIBLE);

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		gallery = (MyGallery) mActivity.findViewById(R.id.gy);
		imageAdapter = new ImageAdapter(mActivity, data, width, mExeSer);
		gallery.setAdapter(imageAdapter);

		bottom = (LinearLayout) mActivity.findViewById(R.id.ll);
		/** 实现滑动监听，切换数据 */
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Moves the highlight from the dot at current to the dot at position; if either is
				// missing, for example before the dots are added, nothing changes and current
				// keeps its old value.
				View newpoint = bottom.getChildAt(position);
				View oldpoint = bottom.getChildAt(current);
				if (oldpoint != null && newpoint != null) {
					ImageView imageview = (ImageView) newpoint;
					ImageView oldimageview = (ImageView) oldpoint;
					oldimageview.setBackgroundResource(R.drawable.feature_point);
					imageview.setBackgroundResource(R.drawable.feature_point_cur);
					current = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private MyGallery gallery;// 自定义画廊控件
	private LinearLayout bottom;// 底部圆点的容器

	private ArrayList<String> data = new ArrayList<String>();// 图片地址列表
	private ImageAdapter imageAdapter;// 画廊的适配器

}
