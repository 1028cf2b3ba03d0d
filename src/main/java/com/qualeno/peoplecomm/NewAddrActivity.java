/*
 * Collects a name, phone number and address, and saves them as the default row of the "addrdata"
 * table. It either inserts a new row or updates the row named by an "_id" extra. Three text
 * watchers copy each field into a string field. After each change they turn the save button red
 * and clickable when all three strings are non-empty, and grey with no listener otherwise. A click
 * first resets the default flag on existing rows, then writes this row with the flag set to 1 and
 * closes the screen.
 */
package com.qualeno.peoplecomm;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualeno.util.ClearEditText;
import com.qualeno.util.StringUtil;

public class NewAddrActivity extends BaseActivity {
    
    /**
     * Tag for the log lines written by the text watchers, taken from the runtime class name.
     */
    private String TAG = this.getClass().getSimpleName();
    
    private ClearEditText mName;
    private ClearEditText mPhone;
    private ClearEditText mAddr;
    private Button mBtn;
    private ImageView mBackImage;
    private String mStrName = null;
    private String mStrPhone = null;
    private String mStrAddr = null;
    /**
     * Empty means a new address, so the click handler inserts; otherwise it holds the row id to
     * update.
     */
    private String mStrID = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_new_addr);
        
        Intent intent = getIntent();
        
        // With no "_id" extra the screen starts blank and the save button keeps no click listener
        // until all fields are filled.
        String strID = intent.getStringExtra("_id");
        
        mName = (ClearEditText) findViewById(R.id.text_Consignee);
        mPhone = (ClearEditText) findViewById(R.id.text_phone);
        // The phone and address watchers are attached before the fields are prefilled, so the
        // setText calls below also run their afterTextChanged checks.
        mPhone.addTextChangedListener(mPhoneTextChange);
        mAddr = (ClearEditText) findViewById(R.id.text_addr);
        mAddr.addTextChangedListener(mAddrTextChange);
        mBtn = (Button) findViewById(R.id.new_addr_btn);
        // The name, phone and address extras are read before any setText call. This way each
        // watcher fired by setText already sees all three values and can enable the button.
        if (!StringUtil.isEmpty(strID)) {
            mStrName = intent.getStringExtra("name");
            mStrPhone = intent.getStringExtra("phone");
            mStrAddr = intent.getStringExtra("addr");
            
            mName.setText(mStrName);
            mPhone.setText(mStrPhone);
            mAddr.setText(mStrAddr);
            mStrID = strID;
            mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
            mBtn.setTextColor(Color.parseColor("#ffffff"));
            mBtn.setOnClickListener(onClick);
        }
        
        // Attached after prefilling, so the name field's setText does not trigger this watcher;
        // mStrName comes straight from the extra.
        mName.addTextChangedListener(mEditText);
        mBackImage = (ImageView) findViewById(R.id.top_back);
        mBackImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Repeats the watchers' check, so a click saves only when all three strings are
            // non-empty.
            if(!(StringUtil.isEmpty(mStrName) || StringUtil.isEmpty(mStrPhone) || StringUtil.isEmpty(mStrAddr)))
            {
                ContentValues values = new ContentValues();
                // Passes "_defaut" and "1" as the match so existing default rows get the flag 0
                // before this row takes it.
                values.put("_defaut", 0);
                try {
                    ((KwaeApplication)getApplication()).getDBInstance().update("addrdata", new String[]{"_defaut"}, new String[]{"1"}, values);
                }
                catch (Exception e) {
                    // A failure here is only logged, and the save below still runs.
                    e.printStackTrace();
                }

                values = new ContentValues();
                values.put("name", mStrName);
                values.put("phone", mStrPhone);
                values.put("addr", mStrAddr);
                values.put("_defaut", 1);
                try {
                    // After an insert, the new row id is kept in mStrID, so a later save would
                    // update that row instead of inserting again.
                    if(StringUtil.isEmpty(mStrID))
                    {
                        long lDbid = ((KwaeApplication)getApplication()).getDBInstance().insert("addrdata", null, values);
                        mStrID = String.valueOf(lDbid);
                    }
                    else
                    {
                        ((KwaeApplication)getApplication()).getDBInstance().update("addrdata", new String[]{"_id"}, new String[]{mStrID}, values);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // The screen stays open on failure so the user can press save again; the
                    // message asks them to retry.
                    Toast.makeText(NewAddrActivity.this, "保存失败,请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Closes the screen once the address is saved.
                finish();
            }
        }
    };
    
    /**
     * Watches the name field; the phone and address watchers below follow the same pattern for
     * their own field.
     */
    TextWatcher mEditText = new TextWatcher(){       
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count){  
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // For example, with phone and address already filled, typing "A" here makes all three
            // non-empty and enables the red button. Deleting the last character makes the name
            // empty again and greys it out.
            mStrName = s.toString();
            Log.i(TAG, "mStrName="+mStrName);
            if(!(StringUtil.isEmpty(mStrName) || StringUtil.isEmpty(mStrPhone) || StringUtil.isEmpty(mStrAddr)))
            {
                mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                mBtn.setOnClickListener(onClick);
            }
            else
            {
                mBtn.setBackgroundColor(Color.parseColor("#D0D0D0"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                // Removing the listener rather than disabling the view means the grey button still
                // takes touches but does nothing.
                mBtn.setOnClickListener(null);
            }
        }
    };
    
    private CharSequence temp;
    
    TextWatcher mPhoneTextChange = new TextWatcher(){
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count){  
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Stores the phone text as typed, with no format check; only emptiness decides whether
            // saving is allowed.
            mStrPhone = s.toString();
            Log.i(TAG, "mStrPhone="+mStrPhone);
            if(!(StringUtil.isEmpty(mStrName) || StringUtil.isEmpty(mStrPhone) || StringUtil.isEmpty(mStrAddr)))
            {
                mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                mBtn.setOnClickListener(onClick);
            }
            else
            {
                mBtn.setBackgroundColor(Color.parseColor("#D0D0D0"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                mBtn.setOnClickListener(null);
            }
        }
    };
    
    TextWatcher mAddrTextChange = new TextWatcher(){
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count){  
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // Updates the address string, then re-evaluates the same three-field rule as the other
            // watchers.
            mStrAddr = s.toString();
            Log.i(TAG, "mStrAddr="+mStrAddr);
            if(!(StringUtil.isEmpty(mStrName) || StringUtil.isEmpty(mStrPhone) || StringUtil.isEmpty(mStrAddr)))
            {
                mBtn.setBackgroundColor(Color.parseColor("#E44D44"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                mBtn.setOnClickListener(onClick);
            }
            else
            {
                mBtn.setBackgroundColor(Color.parseColor("#D0D0D0"));
                mBtn.setTextColor(Color.parseColor("#ffffff"));
                mBtn.setOnClickListener(null);
            }
        }
    };

}
