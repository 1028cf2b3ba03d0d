/*
 * Runs the change-password form. `onCreate` builds a fixed request prefix ending in "&old_pass=":
 * host, uuid made of MAC, "_1_", login ID and creation time. Three text watchers copy their fields
 * and enable the button, by color and listener, only while all three are non-empty. A click
 * re-reads the fields, requires both new passwords to match, appends the encoded passwords and the
 * id, and runs the request on the shared pool. The runnable posts 0 or 1 to the main-thread
 * handler, which either opens the login screen or shows an error toast.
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
import com.qualeno.util.HttpRequestUtil;
import com.qualeno.util.JsonUtil;
import com.qualeno.util.PreferencesUtil;
import com.qualeno.util.StringUtil;

import java.util.concurrent.ExecutorService;

public class ChangePwdActivity extends BaseActivity
{
	private EditText oldPwd;
	private EditText newPwd1;
	private EditText newPwd2;
	private String strOldpwd = "";
	private String strpwd = "";
	private String strPwdAgain = "";
	private Button btnChange;
	private ImageView mBackImage;
	/**
	 * First accumulates the prefix during `onCreate`, then is rebuilt as the full request URL on
	 * each valid click.
	 */
	private String strUrl = "http://"; // 拼接完整的URL
	/**
	 * Snapshot of the prefix, so each click starts again from it instead of appending onto the
	 * previous request's parameters.
	 */
	private String strDefUrl = ""; // 不含密码参数的基础URL
	private String TAG = getClass().getSimpleName();
	private ExecutorService mExeSer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);

		// 拼接URL地址
		strUrl += BottomButton.getInstance().g_strIP;
		int city_id = PreferencesUtil.getInt(ChangePwdActivity.this, "city_id", 0);
        // A nonzero city_id swaps in the other host and discards the `g_strIP` just appended; with
        // 0 the default host stays.
        if (city_id != 0) {
            strUrl = "http://" + BottomButton.getInstance().g_strXMIP;
		}
		strUrl += "/register.php?action=modify_pass&uuid=";
		strUrl += ((KwaeApplication) getApplication()).getMac();
		strUrl += "_1_";
		String strID = ((KwaeApplication) getApplication()).getLoginNameID();// ID
		// A missing login ID becomes "T00" in the uuid only. With ID 42 the uuid reads
		// "<mac>_1_42_<millis>".
		if (StringUtil.isEmpty(strID)) {
			strID = "T00";
		}
		strUrl += strID;
		
		// Taken once at creation, so every click in this screen sends the same timestamp.
		long time = System.currentTimeMillis();
		strUrl += "_";
		strUrl += time;
		strUrl += "&old_pass=";
		strDefUrl = strUrl;

		oldPwd = (EditText) this.findViewById(R.id.old_pwd);
		newPwd1 = (EditText) this.findViewById(R.id.new_pwd);
		newPwd2 = (EditText) this.findViewById(R.id.new_pwd1);

		oldPwd.addTextChangedListener(mEditText);
		newPwd1.addTextChangedListener(mEditpwd);
		newPwd2.addTextChangedListener(mEditagainPwd);

		btnChange = (Button) this.findViewById(R.id.change_btn);

		mExeSer = ((KwaeApplication) getApplication()).getExePoolInstance();

		// The button starts with no listener; the watchers attach `onclick` once all three fields
		// have text.
		btnChange.setOnClickListener(null);

		mBackImage = (ImageView) this.findViewById(R.id.top_back);
		mBackImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				ChangePwdActivity.this.finish();
			}
		});
	}

	TextWatcher mEditText = new TextWatcher()
	{
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			strOldpwd = s.toString();

			// The same three-field check appears in every watcher, so the button state stays
			// correct no matter which field changed last.
			if (!StringUtil.isEmpty(strOldpwd) && !StringUtil.isEmpty(strpwd)
					&& !StringUtil.isEmpty(strPwdAgain)) {
				btnChange.setBackgroundColor(Color.parseColor("#E44D44"));
				btnChange.setOnClickListener(onclick);

			} else {
				// Gray color plus a null listener makes the button inert while any field is empty.
				btnChange.setBackgroundColor(Color.parseColor("#D0D0D0"));
				btnChange.setOnClickListener(null);

			}
		}
	};

	TextWatcher mEditpwd = new TextWatcher()
	{
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Updates only the first new-password copy, then re-checks all three fields the same
			// way.
			strpwd = s.toString();

			if (!StringUtil.isEmpty(strOldpwd) && !StringUtil.isEmpty(strpwd)
					&& !StringUtil.isEmpty(strPwdAgain)) {
				btnChange.setBackgroundColor(Color.parseColor("#E44D44"));
				btnChange.setOnClickListener(onclick);

			} else {
				btnChange.setBackgroundColor(Color.parseColor("#D0D0D0"));
				btnChange.setOnClickListener(null);
			}
		}
	};

	TextWatcher mEditagainPwd = new TextWatcher()
	{
		private CharSequence temp;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Updates only the confirmation copy, then re-checks all three fields the same way.
			strPwdAgain = s.toString();

			if (!StringUtil.isEmpty(strOldpwd) && !StringUtil.isEmpty(strpwd)
					&& !StringUtil.isEmpty(strPwdAgain)) {
				btnChange.setBackgroundColor(Color.parseColor("#E44D44"));
				btnChange.setOnClickListener(onclick);

			} else {
				btnChange.setBackgroundColor(Color.parseColor("#D0D0D0"));
				btnChange.setOnClickListener(null);
			}
		}
	};

	View.OnClickListener onclick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Re-reads all three fields at click time rather than relying on the watchers' cached
			// copies.
			strOldpwd = oldPwd.getText().toString();
			strpwd = newPwd1.getText().toString();
			strPwdAgain = newPwd2.getText().toString();

			if (!StringUtil.isEmpty(strOldpwd)
					&& !StringUtil.isEmpty(strpwd)
					&& !StringUtil.isEmpty(strPwdAgain)) {
				// If the two new passwords differ, only a toast is shown and no request is sent.
				if (strpwd.equals(strPwdAgain)) {
					strUrl = strDefUrl;
					// `Uri.encode` percent-escapes reserved characters, so a password such as
					// "a&b" is sent as "a%26b" and cannot split the query into extra parameters.
					strUrl += Uri.encode(strOldpwd);
					strUrl += "&new_pass=";
					strUrl += Uri.encode(strpwd);
					// Appends the login ID exactly as returned, without the "T00" fallback used in
					// the uuid.
					strUrl += "&id=";
					strUrl += ((KwaeApplication) getApplication())
							.getLoginNameID();
					mExeSer.execute(mChangePwd);
				} else {
					Toast.makeText(ChangePwdActivity.this, "两次输入的密码不一致!",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	Runnable mChangePwd = new Runnable()
	{
			@Override
			public void run()
			{
				// Runs on a pool thread; the result reaches the UI only through `mHandler`.
				String str = HttpRequestUtil.getRequest(strUrl);
				Log.i(TAG, "str=" + str);
				// 取出返回码
				String strCode = JsonUtil.getString(str, JsonCommon.JSON_CODE,
						null);
				Log.i(TAG, "strCode=" + strCode);
				// Only the code "R000000" is success; any other or missing code posts 1 and leaves
				// the form open for another try.
				if (strCode != null && strCode.equals("R000000")) {
					mHandler.sendEmptyMessage(0);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
	};

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0:
					Toast.makeText(ChangePwdActivity.this, "修改成功,请重新登录",
							Toast.LENGTH_SHORT).show();
					// On success this screen closes and the login screen is started, so the user
					// must sign in with the new password.
					ChangePwdActivity.this.finish();

					Intent intent = new Intent();
					intent.setComponent(new ComponentName(ChangePwdActivity.this,
							LogoinActivity.class));
					startActivity(intent);
					break;
				case 1:
					Toast.makeText(ChangePwdActivity.this, "修改失败,请重新修改!",
							Toast.LENGTH_SHORT).show();
					break;
			}
		};
	};

}
