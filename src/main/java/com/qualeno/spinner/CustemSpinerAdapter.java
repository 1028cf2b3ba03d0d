/*
 * Draws each drop-down row as a text view showing the item's toString, coloured #E44D44 at the
 * selected position and #222222 everywhere else.
 */
package com.qualeno.spinner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeno.peoplecomm.R;

public class CustemSpinerAdapter extends AbstractSpinerAdapter {

	public CustemSpinerAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a missing row is inflated, with no parent.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.spiner_item_layout, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.textView);
		textView.setText(mObjects.get(pos).toString());
		textView.setTextColor(Color.parseColor(pos == mSelectItem ? "#E44D44" : "#222222"));
		return convertView;
	}
}
