/*
 * Builds the personal-center tab page. Construction switches the host activity's top bar to the
 * secondary bar with its title. If a login name exists, it also hides the register panel and shows
 * the logged-in panel, both looked up in the activity's view tree rather than this page's view. It
 * inflates its own copy of the layout and wires each entry to start an activity or an update
 * check. `OnViewShow` reapplies the top bar and the login state every time the tab is shown, and
 * also fills in the user's name.
 */
package com.qualeno.peoplecomm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.autoupdatesdk.UICheckUpdateCallback;
import com.qualeno.bottombtn.ButtomMenuLayout;
import com.qualeno.util.StringUtil;

public class CenterView extends BaseView {
	/**
	 * Fixed string tag, unlike the activities, which use the class's simple name.
	 */
	private String TAG = "CenterView";
	private Activity mActivity;
	private View mView;
	private ButtomMenuLayout mLayout;
	private Button btn_register = null;
	private Button btn_logoin = null;
	private LinearLayout mMsg = null;
	private LinearLayout mAddr = null;
	private LinearLayout mPwd = null;
	private LinearLayout mCheck = null;
	private LinearLayout mAbout = null;
	private RelativeLayout mHomeTopLayout = null;
	private RelativeLayout mOtherTopLayout = null;
	private TextView tv = null;
	/**
	 * Holds the most recently created wait dialog, so the update callback dismisses the one from
	 * the latest click.
	 */
	private ProgressDialog dialog;

	public CenterView(Activity activity, int layout, ButtomMenuLayout tab) {
		super(activity, layout, tab);
		Log.i(TAG, "CenterView");
		String name = ((KwaeApplication)activity.getApplication()).getLoginName();
		// With an empty login name the panels keep whatever visibility the layout gives them.
		if(!StringUtil.isEmpty(name)){// 用户已经登录
			RelativeLayout registerLayout = (RelativeLayout)activity.findViewById(R.id.view_register); //注册界面
			registerLayout.setVisibility(View.INVISIBLE);
			RelativeLayout loginLayout = (RelativeLayout)activity.findViewById(R.id.view_login); //已登录界面
			loginLayout.setVisibility(View.VISIBLE);
		}
		//修改主页面顶部控件
		mHomeTopLayout = (RelativeLayout) activity.findViewById(R.id.home_top_view);
		mHomeTopLayout.setVisibility(View.INVISIBLE);
		mOtherTopLayout = (RelativeLayout) activity.findViewById(R.id.other_top_view);
		mOtherTopLayout.setVisibility(View.VISIBLE);
		
		tv = (TextView)activity.findViewById(R.id.top_view_text);//修改顶部文字
		tv.setText("个人中心");
		
		mActivity = activity;
		// Inflates the layout again into fields that shadow `BaseView`'s private ones. The
		// `getView` override returns this copy, so the click listeners wired below sit on the view
		// the tab actually displays.
		mView = mActivity.getLayoutInflater().inflate(layout, null);
		mView.setTag(this);
		mLayout = tab;
		//注册界面--注册按钮
		btn_register = (Button) mView.findViewById(R.id.btn_zhuce);
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.i(TAG, "onClick");
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						RegisterActivity.class));
				mActivity.startActivity(intent);
			}
		});
		//注册界面--登录按钮
		btn_logoin = (Button) mView.findViewById(R.id.btn_denglv);
		btn_logoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						LogoinActivity.class));
				mActivity.startActivity(intent);
			}
		});
		//已登录界面--消息列表按钮
		mMsg = (LinearLayout)mView.findViewById(R.id.layout_msg);
		mMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						AppMsgActivity.class));
				mActivity.startActivity(intent);
			}
		});
		//已登录界面--地址管理按钮
		mAddr = (LinearLayout)mView.findViewById(R.id.layout_addr);
		mAddr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						UserAddrActivity.class));
				mActivity.startActivity(intent);
			}
		});
		//已登录界面--修改密码按钮
		mPwd = (LinearLayout)mView.findViewById(R.id.layout_change_pwd);
		mPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						ChangePwdActivity.class));
				mActivity.startActivity(intent);
			}
		});
		//已登录界面--版本更新按钮
		mCheck = (LinearLayout)mView.findViewById(R.id.layout_new_version);
		mCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each click creates a new indeterminate dialog and replaces the field; it stays
				// up until the update check reports completion.
				dialog = new ProgressDialog(mActivity);
				dialog.setIndeterminate(true);
				dialog.show(); //显示等待框
				// 检查更新，检查结束后在回调中关闭等待框
				BDAutoUpdateSDK.uiUpdateAction(mActivity,
						new MyUICheckUpdateCallback());
			}
		});
		//已登录界面--关于按钮
		mAbout = (LinearLayout)mView.findViewById(R.id.layout_about);
		mAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(mActivity,
						AboutActivity.class));
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * Closes the wait dialog when the auto-update SDK finishes its check, whatever the result.
	 */
	private class MyUICheckUpdateCallback implements UICheckUpdateCallback {

	    @Override
	    public void onCheckComplete() {
	    	dialog.dismiss(); //关闭等待对话框
	    }
	}
	 
	@Override
	public View getView() {
		return mView;
	}

	@Override
	public void OnViewHide() {
		super.OnViewHide();
	}

	@Override
	public void OnViewShow() {
		super.OnViewShow();
		
		Log.i(TAG, "OnViewShow");
		//修改主页面顶部控件
		mHomeTopLayout.setVisibility(View.INVISIBLE);
		mOtherTopLayout.setVisibility(View.VISIBLE);
		this.tv.setText("个人中心");
		
		// The login name is read again on every show, so a login completed after construction is
		// reflected when the user returns to this tab.
		String name = ((KwaeApplication)mActivity.getApplication()).getLoginName();
		if(!StringUtil.isEmpty(name)){// 用户已经登录
			Log.i(TAG, "OnViewShow1");
			RelativeLayout registerLayout = (RelativeLayout)mActivity.findViewById(R.id.view_register); //注册界面
			registerLayout.setVisibility(View.INVISIBLE);
			RelativeLayout loginLayout = (RelativeLayout)mActivity.findViewById(R.id.view_login); //已登录界面
			loginLayout.setVisibility(View.VISIBLE);
			
			// This local TextView shadows the title field `tv`; it targets the name label, not the
			// top bar.
			TextView tv = (TextView)mActivity.findViewById(R.id.tv_name);
			tv.setText(name);
		}
	}

	@Override
	public ButtomMenuLayout getTab() {
		return super.getTab();
	}

}
