/*
 * A popup holding one ListView. setAdapter must come before showAsDropDown, which refreshes the
 * adapter on every showing. Tapping a row first closes the popup and then passes the row position
 * to the item listener, if one is set.
 */
package com.qualeno.spinner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualeno.peoplecomm.R;

/**
 * 下拉弹出列表：点击一项后回调选择并关闭
 */
public class SpinerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {

	private static final int MAX_ITEMS = 4;	// 超过时列表限高滚动
	private ListView mListView;
	private AbstractSpinerAdapter mAdapter;
	private AbstractSpinerAdapter.IOnItemSelectListener mItemSelectListener;

	public SpinerPopWindow(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Height for MAX_ITEMS rows of 48 dp, converted to pixels; at density 2.0 that is 4 × 48 ×
		// 2 = 384 px, and longer lists scroll.
		setHeight((int) (MAX_ITEMS * 48 * context.getResources().getDisplayMetrics().density));
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mListView = (ListView) view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
	}

	public void setAdapter(AbstractSpinerAdapter adapter) {
		mAdapter = adapter;
		mListView.setAdapter(mAdapter);
	}

	public void setItemListener(AbstractSpinerAdapter.IOnItemSelectListener listener) {
		mItemSelectListener = listener;
	}

	// 项数少时高度随内容
	public void setListHeight() {
		// WRAP_CONTENT replaces the fixed four-row height set in the constructor.
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void showAsDropDown(View anchor) {
		// refreshData never notifies the list, so this call picks up any changes made to the list
		// since the last showing.
		mAdapter.notifyDataSetChanged();
		super.showAsDropDown(anchor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		dismiss();
		if (mItemSelectListener != null) {
			mItemSelectListener.onItemClick(pos);
		}
	}
}
