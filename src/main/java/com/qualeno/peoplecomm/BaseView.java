/*
 * Inflates one bottom-tab page layout, tags the root view with this object so it can be recovered
 * from the view, and keeps its tab; the show and hide hooks are empty, left for subclasses to
 * override.
 */
package com.qualeno.peoplecomm;

import android.app.Activity;
import android.view.View;

import com.qualeno.bottombtn.ButtomMenuLayout;

public class BaseView {

	private Activity mActivity;
	private View mView;
	private ButtomMenuLayout mLayout;

	public BaseView(Activity activity, int layout, ButtomMenuLayout tab) {
		mActivity = activity;
		mView = mActivity.getLayoutInflater().inflate(layout, null);
		mView.setTag(this);
		mLayout = tab;
	}

	public View getView() {
		return mView;
	}

	public void OnViewShow() {

	}

	public void OnViewHide() {

	}

	public ButtomMenuLayout getTab()
	{
		return mLayout;
	}

}
