/*
 * Runs a registration screen: it collects a user name and a password typed twice, lights up the
 * register button only while all three fields hold text, and sends the credentials in a GET
 * request. Each text watcher stores its field's text and attaches or removes the button's click
 * listener. The click listener builds the full url and hands mGetList to the application's
 * executor, which runs the request off the UI thread. mGetList turns the server's JSON code into a
 * message number, and mHandler shows the matching toast on the thread that created the activity.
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

public class RegisterActivity extends BaseActivity {
	private ImageView mBackImage;
	private String mStrUrl = "";
	private String url = "";
	private EditText mEdtName;
	private EditText mEdtPwd;
	private EditText mEdtPwdAgain;
	private Button mBtnRegister;
	//服务器连接日志的TAG
	private String TAG = getClass().getSimpleName();
	
	//处理注册结果的handler
	private Handler mHandler = new Handler(){
		// Message 0 means success: it closes this screen and opens LogoinActivity. Message 1
		// (general failure) and message 2 (name already taken) only show a toast, so the user can
		// edit the fields and try again.
		public void handleMessage(Message msg){
			switch(msg.what)
    		{
	    		case 0:
	    			Toast.makeText(RegisterActivity.this, "注册成功,请登录", Toast.LENGTH_SHORT).show();
	    			RegisterActivity.this.finish();
	    			Intent goLogin_intent = new Intent();
					goLogin_intent.setComponent(new ComponentName(RegisterActivity.this, LogoinActivity.class));
					startActivity(goLogin_intent);
	    			break;
	    		case 1:
	    			Toast.makeText(RegisterActivity.this, "注册失败,请重新注册!", Toast.LENGTH_SHORT).show();
	    			break;
	    		case 2:
	    			Toast.makeText(RegisterActivity.this, "用户名已经存在,请重新输入!", Toast.LENGTH_SHORT).show();
	    			break;
    		}
		}
	};
	
	
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The server host is g_strIP by default and switches to g_strXMIP when the stored city_id
		// is non-zero; a missing key reads as 0 and keeps the default host.
		mStrUrl = "http://"+(BottomButton.getInstance().g_strIP)+"/register.php?uuid=";
		
		int city_id = PreferencesUtil.getInt(this, "city_id", 0);
		if (city_id != 0) {
			mStrUrl = "http://"+(BottomButton.getInstance().g_strXMIP)+"/register.php?uuid=";
		}
		
		// The uuid value is built as MAC_1_ID_TIME followed by "&"; the trailing "&" lets the
		// click handler append "u=" directly. For example, an empty login ID at time 1000 gives
		// uuid=<mac>_1_T00_1000&. The timestamp is fixed once here, so every tap on this screen
		// reuses it.
		mStrUrl += ((KwaeApplication)getApplication()).getMac();
		mStrUrl += "_";
		mStrUrl += 1;
		mStrUrl += "_";
		String strID = ((KwaeApplication)getApplication()).getLoginNameID();
		if(StringUtil.isEmpty(strID))
		{
			strID = "T00";
		}
		mStrUrl += strID;
		long time = System.currentTimeMillis();
		mStrUrl += "_";
		mStrUrl += time;
		mStrUrl += "&";
		
		mBackImage = (ImageView)findViewById(R.id.top_back);
        mBackImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
        
        mEdtName = (EditText)findViewById(R.id.register_name);
        mEdtPwd = (EditText)findViewById(R.id.register_pwd);
        mEdtPwdAgain = (EditText)findViewById(R.id.register_pwd_again);
        mEdtName.addTextChangedListener(mEditText);
        mEdtPwd.addTextChangedListener(mEditpwd);
        mEdtPwdAgain.addTextChangedListener(mEditagainPwd);
        
        mBtnRegister = (Button)findViewById(R.id.register_btn);
        // The button starts with no listener; only the watchers attach onclick, once all three
        // fields are non-empty.
        mBtnRegister.setOnClickListener(null);
	}
    
	/**
	 * Reads the url field that onclick writes just before submitting this runnable. Only "R000000"
	 * and "R000004" get their own messages; any other code, or a missing code, sends 1.
	 */
	Runnable mGetList = new Runnable(){

		@Override
		public void run() {
			//获取连接后返回的信息
			String str = HttpRequestUtil.getRequest(url);
			
			Log.i(TAG, "str="+str);
			
			//获取返回信息中的错误代码
			String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE, null);
			
			Log.i(TAG, "strCode="+strCode);
			
			if (strCode!=null && strCode.equals("R000000")) {
				//注册成功
				mHandler.sendEmptyMessage(0);
			}else if(strCode!=null && strCode.equals("R000004")){
				//用户名已经存在了
				mHandler.sendEmptyMessage(2);
			}else{
				//注册失败
				mHandler.sendEmptyMessage(1);
			}
		}
		
	};
    
	private ExecutorService mExeSer = null;
    
    /**
     * The three watchers differ only in which field they store. Each one re-checks all three
     * stored values, so clearing any single field turns the button grey again.
     */
    TextWatcher mEditText = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			
			strName = s.toString();
			
        	Log.i(TAG, "mStrName="+strName);
        	
        	// The button is switched by adding or removing its listener rather than by disabling
        	// it, so the background colour is the only visible cue.
        	if(!StringUtil.isEmpty(strName) && !StringUtil.isEmpty(strPwd) && !StringUtil.isEmpty(strAgainPwd))
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#E44D44"));
        		mBtnRegister.setOnClickListener(onclick);
        	}
        	else
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#D0D0D0"));
        		mBtnRegister.setOnClickListener(null);
        	}
		}
	};
	
	TextWatcher mEditpwd = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			
			strPwd = s.toString();
			
        	Log.i(TAG, "mStrName="+strName);
        	
        	if(!StringUtil.isEmpty(strName) && !StringUtil.isEmpty(strPwd) && !StringUtil.isEmpty(strAgainPwd))
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#E44D44"));
        		mBtnRegister.setOnClickListener(onclick);
        	}
        	else
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#D0D0D0"));
        		mBtnRegister.setOnClickListener(null);
        	}
		}
	};
	
	TextWatcher mEditagainPwd = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			temp = s;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			
			strAgainPwd = s.toString();
			
        	Log.i(TAG, "mStrName="+strName);
        	
        	if(!StringUtil.isEmpty(strName) && !StringUtil.isEmpty(strPwd) && !StringUtil.isEmpty(strAgainPwd))
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#E44D44"));
        		mBtnRegister.setOnClickListener(onclick);
        	}
        	else
        	{
        		mBtnRegister.setBackgroundColor(Color.parseColor("#D0D0D0"));
        		mBtnRegister.setOnClickListener(null);
        	}
		}
	};
	
	/**
	 * These fields are written by the watchers. onclick declares locals with the same names and
	 * reads the EditTexts again instead of using them.
	 */
	private String strName;
	private String strPwd;
	private String strAgainPwd;
	android.view.View.OnClickListener onclick = new android.view.View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strName = mEdtName.getText().toString();
			String strPwd = mEdtPwd.getText().toString();
			String strAgainPwd = mEdtPwdAgain.getText().toString();
			Log.i(TAG, "strName="+strName);
			// Emptiness is checked again, then the two passwords must match exactly; on a mismatch
			// only a toast is shown and no request is sent.
			if (!StringUtil.isEmpty(strName) && !StringUtil.isEmpty(strPwd) && !StringUtil.isEmpty(strAgainPwd)) {
				
				if (strPwd.equals(strAgainPwd)) {
					
					url = mStrUrl;
					url += "u=";
					// The name and password bytes use the platform default charset and are
					// Base64-encoded. Uri.encode then escapes characters such as "+", "/" and "="
					// so they survive as query values.
					String newName = new String(Base64.encode(strName.getBytes()));
					url += Uri.encode(newName);
					
					url += "&p=";
					String newPwd = new String(Base64.encode(strPwd.getBytes()));
					url += Uri.encode(newPwd);
					
					//不记录含密码的完整地址
					Log.i(TAG, "url="+mStrUrl);
					// Every tap submits another run, and nothing stops repeated requests while one
					// is still pending.
					mExeSer = ((KwaeApplication)getApplication()).getExePoolInstance();
					mExeSer.execute(mGetList);
					
				} else {
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
