/*
 * Base adapter for the drop-down list. It holds the CustemObject items and the selected position,
 * and leaves getView to subclasses such as CustemSpinerAdapter, which highlights mSelectItem.
 */
package com.qualeno.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉列表适配器：列表数据和当前选中项
 */
public abstract class AbstractSpinerAdapter extends BaseAdapter {

	public static interface IOnItemSelectListener {
		public void onItemClick(int pos);
	}

	protected LayoutInflater mInflater;
	protected List<CustemObject> mObjects = new ArrayList<CustemObject>();
	protected int mSelectItem = 0;

	public AbstractSpinerAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	// 列表对象本身被保留，之后加入的项也会显示
	public void refreshData(List<CustemObject> objects, int selIndex) {
		mObjects = objects;
		// Nothing is notified here; SpinerPopWindow.showAsDropDown calls notifyDataSetChanged
		// before each showing.
		mSelectItem = selIndex;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int pos) {
		return mObjects.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
}
