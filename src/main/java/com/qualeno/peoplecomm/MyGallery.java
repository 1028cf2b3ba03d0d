/*
 * A Gallery with only the attribute-set constructor, which is the one layout inflation calls.
 */
package com.qualeno.peoplecomm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 首页广告画廊
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
