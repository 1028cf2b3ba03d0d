/*
 * Shows the activity_about layout; tapping the top back image finishes the activity, returning to
 * the screen below it.
 */
package com.qualeno.peoplecomm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ImageView backImage = (ImageView) findViewById(R.id.top_back);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
