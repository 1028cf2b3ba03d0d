/*
 * Shows one page at a time, chosen by index. A page is made by the IViewFactory the first time it
 * is asked for, then cached in a SparseArray and added as a child. Each page's tag must be a
 * BaseView, which is told when the page is shown or hidden. setViewFactory must run before any
 * index is flipped to for the first time.
 */
package com.qualeno.peoplecomm;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 主界面的视图容器：每个页面由工厂创建一次，切换时只显示当前页面
 */
public class ViewContainer extends FrameLayout {

	private IViewFactory mFactory;
	private SparseArray<View> mViews = new SparseArray<View>();

	public ViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewFactory(IViewFactory factory) {
		mFactory = factory;
	}

	public void flipToView(int index) {
		View view = mViews.get(index);
		if (view == null) {
			view = mFactory.createView(index);
			mViews.put(index, view);
			addView(view);
		}
		// Every other visible child is hidden and notified. Flipping to the current page again
		// hides nothing but still calls OnViewShow.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != view && child.getVisibility() == View.VISIBLE) {
				child.setVisibility(View.GONE);
				((BaseView) child.getTag()).OnViewHide();
			}
		}
		view.setVisibility(View.VISIBLE);
		((BaseView) view.getTag()).OnViewShow();
	}
}
