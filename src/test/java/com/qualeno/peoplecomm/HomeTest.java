/*
 * Robolectric tests of the main screen as it first opens: the tab labels and colours, the category
 * grid, the ad gallery with its row of dots, and the message check. Each test starts MainActivity
 * through startMain, then reads the views, the app database, the preferences and the requests
 * recorded by server. The message test runs two starts in a row, and the second depends on the
 * MSG_ID that the first one saved.
 */
package com.qualeno.peoplecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.AppTest;
import com.qualeno.util.PreferencesUtil;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HomeTest extends AppTest {

	@Test
	public void startsOnHomeWithCategoriesAndTabs() {
		MainActivity main = startMain();
		int[] texts = {R.id.home_text, R.id.indent_text, R.id.trolley_text, R.id.center_text};
		String[] names = {"首页", "订单", "购物车", "个人中心"};
		for (int i = 0; i < 4; i++) {
			TextView tab = (TextView) main.findViewById(texts[i]);
			assertEquals(names[i], tab.getText().toString());
			// Only the first tab is drawn in the selected red (#F04C37); the other three use the
			// plain grey.
			assertEquals(Color.parseColor(i == 0 ? "#F04C37" : "#484848"), tab.getCurrentTextColor());
		}
		assertEquals(R.drawable.menu_home_down,
				shadowOf(main.findViewById(R.id.home_image).getBackground()).getCreatedFromResId());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(14, grid.getAdapter().getCount());
		// Checking the first and last of the 14 labels fixes both ends of the grid's order.
		assertEquals("外卖", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("ItemText"));
		assertEquals("代驾", ((Map<?, ?>) grid.getAdapter().getItem(13)).get("ItemText"));
	}

	@Test
	public void adGalleryFillsWithOneDotPerAd() throws Exception {
		MainActivity main = startMain();
		final LinearLayout dots = (LinearLayout) main.findViewById(R.id.ll);
		// The ads arrive off the main thread, so the test polls until the dot row has 3 dots; only
		// dot 0 uses the current-point drawable.
		waitFor(() -> dots.getChildCount() == 3);
		MyGallery gallery = (MyGallery) main.findViewById(R.id.gy);
		assertEquals(3, gallery.getAdapter().getCount());
		assertEquals(R.drawable.feature_point_cur, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.feature_point, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
	}

	@Test
	public void newMessagesAreStoredAndTheLastOneShown() throws Exception {
		startMain();
		// The dialog only appears once the message reply has been handled, so the test waits for
		// it before it reads the database.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Cursor msgs = app().getDBInstance().findAll("msg", null, "uid");
		assertEquals(3, msgs.getCount());
		msgs.moveToLast();
		assertEquals(msgs.getString(msgs.getColumnIndex("content")), shadowOf(dialog).getMessage().toString());
		// After 3 messages, the newest id (3) is saved as MSG_ID, and the first request asked from
		// id 0.
		assertEquals("3", PreferencesUtil.getString(app(), "MSG_ID"));
		assertTrue(server.requests().toString().contains("message.php?action=select&page=1&id=0"));

		// A second start asks from the stored id and, with nothing newer, shows no dialog.
		ShadowDialog.reset();
		startMain();
		waitFor(() -> server.requests().toString().contains("message.php?action=select&page=1&id=3"));
		// The wait only proves that the request went out. The pause and the idle let the reply be
		// handled, so a missing dialog means there was nothing newer, not that it hasn't come yet.
		Thread.sleep(200);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(3, app().getDBInstance().findAll("msg", null, null).getCount());
	}
}
