/*
 * Runs the login screen: it enables the login button only while both the name and password fields
 * are filled in, then sends both to a login.php URL on a background executor. The reply code is
 * passed to a main-thread Handler, which either records the user in the application and opens
 * MainActivity or shows an error toast. onCreate must run first, because it builds the URL prefix
 * that every request reuses.
 */
package com.qualeno.peoplecomm;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.util.Base64;
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.util.concurrent.ExecutorService;

public class LogoinActivity extends BaseActivity {

	private ImageView mBackImage;
	private EditText mEdtName,mEdtPwd;
	private Button mBtnLogin;
	
	private String mStrUrl = "";
	/**
	 * Built once in onCreate, so every login attempt from this screen reuses the same uuid and
	 * timestamp.
	 */
	private String strDef = "";
	private String TAG = getClass().getSimpleName();
	private ExecutorService mExeSer = null;
	/**
	 * Written by the worker thread just before it sends message 0, and read by the handler when it
	 * handles that message.
	 */
	private String strUseID = "";
	
	/**
	 * Created during field initialisation, so it is bound to the thread that constructs the
	 * activity, the main thread; codes 0, 1 and 2 mean success, wrong credentials and any other
	 * failure.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				((KwaeApplication)LogoinActivity.this.getApplication()).setLoginName(mEdtName.getText().toString());
				((KwaeApplication)LogoinActivity.this.getApplication()).setLoginNameID(strUseID);
				// finish() only schedules the close, so the intent below still starts, and the
				// login screen leaves the back stack.
				finish();
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable(JsonCommon.JSON_ID, "0");
				intent.putExtras(bundle);
				intent.setComponent(new ComponentName(LogoinActivity.this, MainActivity.class));
				startActivity(intent);
				break;
			case 1:
				Toast.makeText(LogoinActivity.this, "用户名或密码错误,请重新输入!", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(LogoinActivity.this, "登录失败,请重新登录!", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Does the blocking GET on the application's executor and hands only a message code back to
	 * the main thread.
	 */
	Runnable mGetList = new Runnable() {
		
		@Override
		public void run() {
			String str = HttpRequestUtil.getRequest(mStrUrl);
			Log.i(TAG, "str="+str);
			
			String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE, null);
			// A missing code falls back to the null default and ends in the generic failure
			// message 2.
			if(strCode!=null&&strCode.equals("R000000")){
				strUseID= JsonUtil.getString(str, "uuid", null);
				mHandler.sendEmptyMessage(0);
			}else if(strCode!=null&&strCode.equals("R000001")){
				mHandler.sendEmptyMessage(1);
			}else{
				mHandler.sendEmptyMessage(2);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// uuid 格式：机器号_1_登录ID_时间戳
		strDef = "http://" + BottomButton.getInstance().g_strIP + "/login.php?uuid=";
		int city_id = PreferencesUtil.getInt(this, "city_id",0);
		// A city_id of 0 is also the default when nothing is stored, so only a nonzero saved value
		// switches the host to g_strXMIP.
		if (city_id!=0) {
			strDef = "http://" + BottomButton.getInstance().g_strXMIP + "/login.php?uuid=";
		}
		strDef += ((KwaeApplication) this.getApplication()).getMac();
		strDef += "_";
		strDef += "1";
		strDef += "_";
		String strID = ((KwaeApplication) this.getApplication()).getLoginNameID();
		if (StringUtil.isEmpty(strID))
			strID = "T00";
		strDef += strID;
		strDef += "_";
		long time = System.currentTimeMillis();
		strDef += time;
		strDef += "&";
		
		mBackImage = (ImageView) findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mEdtName = (EditText) findViewById(R.id.login_name);
		mEdtPwd = (EditText) findViewById(R.id.login_pwd);
		
		mEdtName.addTextChangedListener(mEditText);
		mEdtPwd.addTextChangedListener(mEditpwd);
		
		mBtnLogin = (Button) findViewById(R.id.login_btn);
		
		// The button starts with no click handler, so it stays inactive until the watchers see
		// both fields filled in.
		mBtnLogin.setOnClickListener(null);
		
	}
	
	TextWatcher mEditText = new TextWatcher() {
		
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			strName = s.toString();
			Log.i(TAG, "mStrName=" + strName);
			// Both watchers run the same check, so the field edited last decides whether the
			// button is red and active or grey and inactive.
			if (!StringUtil.isEmpty(strName)&&!StringUtil.isEmpty(strPwd)) {
				mBtnLogin.setBackgroundColor(Color.parseColor("#E44D44"));
				mBtnLogin.setOnClickListener(onclick);
			} else {
				mBtnLogin.setBackgroundColor(Color.parseColor("#D0D0D0"));
				mBtnLogin.setOnClickListener(null);
			}
		}
	};
	
	String strName;
	String strPwd;
	
	TextWatcher mEditpwd = new TextWatcher() {
		
		private CharSequence temp;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			strPwd = s.toString();
			Log.i(TAG, "mStrName=" + strName);
			if (!StringUtil.isEmpty(strName)&&!StringUtil.isEmpty(strPwd)) {
				mBtnLogin.setBackgroundColor(Color.parseColor("#E44D44"));
				mBtnLogin.setOnClickListener(onclick);
			} else {
				mBtnLogin.setBackgroundColor(Color.parseColor("#D0D0D0"));
				mBtnLogin.setOnClickListener(null);
			}
		}
	};
	
	OnClickListener onclick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			strName = mEdtName.getText().toString();
			strPwd = mEdtPwd.getText().toString();
			// The fields are read again here, so the request uses their current contents rather
			// than the copies the watchers saved.
			if(!StringUtil.isEmpty(strName)&&!StringUtil.isEmpty(strPwd)){
				mStrUrl = strDef;
				mStrUrl += "u=";
				String newName = new String(Base64.encode(strName.getBytes()));
				// Uri.encode escapes any characters in the encoded text that are reserved in a
				// query string.
				mStrUrl +=Uri.encode(newName);
				// 不把密码写入日志
				Log.i(TAG, "mStrUrl=" + mStrUrl);
				mStrUrl += "&p=";
				String newPwd = new String(Base64.encode(strPwd.getBytes()));
				mStrUrl +=Uri.encode(newPwd);
				mExeSer = ((KwaeApplication) getApplication()).getExePoolInstance();
				// Each click that passes the check submits another request task.
				mExeSer.execute(mGetList);
			}
		}
	};
}
