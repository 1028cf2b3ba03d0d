package com.qualeno.peoplecomm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import com.qualeno.AppTest;

import org.junit.Test;

public class HomeTest extends AppTest {

	@Test
	public void startsOnHomeWithCategoriesAndTabs() {
		MainActivity main = startMain();
		int[] texts = {R.id.home_text, R.id.indent_text, R.id.trolley_text, R.id.center_text};
		String[] names = {"首页", "订单", "购物车", "个人中心"};
		for (int i = 0; i < 4; i++) {
			TextView tab = (TextView) main.findViewById(texts[i]);
			assertEquals(names[i], tab.getText().toString());
			assertEquals(Color.parseColor(i == 0 ? "#F04C37" : "#484848"), tab.getCurrentTextColor());
		}
		assertEquals(R.drawable.menu_home_down,
				shadowOf(main.findViewById(R.id.home_image).getBackground()).getCreatedFromResId());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(14, grid.getAdapter().getCount());
		assertEquals("外卖", ((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("ItemText"));
		assertEquals("代驾", ((java.util.Map<?, ?>) grid.getAdapter().getItem(13)).get("ItemText"));
	}
}
