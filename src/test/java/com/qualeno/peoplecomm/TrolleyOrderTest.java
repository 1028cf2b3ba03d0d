/*
 * Robolectric tests of the trolley, checkout and orders flow, run against the app database, the
 * recorded server requests and MainActivity's tabs. Each test builds MainActivity lazily through
 * main(), seeds goods rows with trolleyRow and addresses with address(), then moves through the
 * trolley tab, CheckIndentActivity and the orders tab. confirm() drives one order to completion
 * and hands the activity's return intent back through the same controller, so the orders tab is
 * shown in the very activity the test holds. The asserts fix how the indentid column of
 * trolleydata tracks each row: "1" while ticked, "0" while unticked, and the order number once it
 * has been ordered.
 */
package com.qualeno.peoplecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.AppTest;
import com.qualeno.category.CommodityListActivity;
import com.qualeno.util.DBManager;
import com.qualeno.util.PreferencesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrolleyOrderTest extends AppTest {

	/**
	 * There is one controller per test. confirm() and the intent hand-offs call newIntent on it,
	 * so every step works on the same activity instance.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void noNewMessages() {
		PreferencesUtil.putString(app(), "MSG_ID", "3"); // no message dialog in the way
	}

	private MainActivity main() {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup();
		}
		return main.get();
	}

	private static DBManager db() {
		return app().getDBInstance();
	}

	/**
	 * The row with def 1 in _defaut is the address that checkout fills in first.
	 */
	private static void address(String name, String phone, String addr, int def) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("phone", phone);
		v.put("addr", addr);
		v.put("_defaut", def);
		db().insert("addrdata", null, v);
	}

	/**
	 * Values are read in _id order, which is the order the rows were inserted, so list comparisons
	 * are stable.
	 */
	private static List<String> column(String table, String column) {
		List<String> out = new ArrayList<>();
		Cursor c = db().findAll(table, new String[] {column}, "_id");
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		return out;
	}

	private String text(int id) {
		return ((TextView) main().findViewById(id)).getText().toString();
	}

	private void tab(int layoutId) {
		click(main().findViewById(layoutId));
	}

	private ListView trolleyList() {
		return (ListView) main().findViewById(R.id.list_commodity);
	}

	/**
	 * Checkout always starts from the trolley tab, and the returned screen is the
	 * CheckIndentActivity that its account button opened.
	 */
	private CheckIndentActivity checkout() {
		tab(R.id.trolley_layout);
		click(main().findViewById(R.id.btn_account));
		return next(main(), CheckIndentActivity.class);
	}

	/** Confirms the order on the checkout screen and returns its number once MainActivity is asked for. */
	private String confirm(CheckIndentActivity check) throws Exception {
		check.findViewById(R.id.indent_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// The order is posted in the background, so the test waits until the checkout screen
		// finishes before it reads the intent it started.
		waitFor(() -> check.isFinishing());
		Intent intent = shadowOf(check).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// JSON_ID "1" asks MainActivity to open on the orders tab.
		assertEquals("1", intent.getSerializableExtra(JsonCommon.JSON_ID));
		main.newIntent(intent);
		idle();
		// The newest order is the last indent row in _id order.
		List<String> numbers = column("indent", "indent_no");
		return numbers.get(numbers.size() - 1);
	}

	@Test
	public void trolleyTabListsTicksCountsAndChecksOut() throws Exception {
		GridView grid = (GridView) main().findViewById(R.id.gridview);
		grid.performItemClick(null, 10, 10); // type 9, straight to the goods
		CommodityListActivity goods = next(main(), CommodityListActivity.class);
		ListView goodsList = (ListView) goods.findViewById(R.id.takeout_item_funtype_listview);
		waitFor(() -> goodsList.getAdapter().getCount() > 2);
		View r0 = row(goodsList, 0);
		// Row 0 is tapped twice and row 1 once, which leaves counts of 2 and 1 when the trolley
		// opens.
		click(r0.findViewById(R.id.cookbook_buy_up_img));
		click(r0.findViewById(R.id.cookbook_buy_up_img));
		click(row(goodsList, 1).findViewById(R.id.cookbook_buy_up_img));
		click(goods.findViewById(R.id.trolley_btn));
		main.newIntent(shadowOf(goods).getNextStartedActivity());
		idle();

		ListView list = trolleyList();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("商品总价： ￥7.00", text(R.id.tv_total_price)); // 豆浆 2.00 x 2 + 小米粥 3.00
		View first = row(list, 0);
		assertEquals("豆浆", ((TextView) first.findViewById(R.id.trolley_item_name_text)).getText().toString());
		ImageView tick = (ImageView) first.findViewById(R.id.trolley_listview_item_check_img);
		assertEquals(R.drawable.icon_checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
		click(tick);
		// Unticking the first row drops 2 × 2.00, leaving 3.00; ticking it again gives back 7.00.
		assertEquals("商品总价： ￥3.00", text(R.id.tv_total_price));
		click(tick);
		assertEquals("商品总价： ￥7.00", text(R.id.tv_total_price));
		View second = row(list, 1);
		click(second.findViewById(R.id.trolley_buy_up_img));
		assertEquals("2", ((TextView) second.findViewById(R.id.trolley_count_text)).getText().toString());
		// Row 1 goes up to 2, so the total is 2 × 2.00 + 2 × 3.00 = 10.00.
		assertEquals("商品总价： ￥10.00", text(R.id.tv_total_price));
		click(first.findViewById(R.id.trolley_buy_down_img));
		click(first.findViewById(R.id.trolley_buy_down_img));
		// Two taps take the first row from 2 to 0. The row leaves both the list and the table,
		// which leaves the total at 2 × 3.00 = 6.00.
		assertEquals(1, trolleyList().getAdapter().getCount());
		assertEquals("[2]", column("trolleydata", "count").toString());
		assertEquals("商品总价： ￥6.00", text(R.id.tv_total_price));

		click(main().findViewById(R.id.btn_account));
		CheckIndentActivity check = next(main(), CheckIndentActivity.class);
		assertEquals(1, ((ListView) check.findViewById(R.id.indent_commodity)).getAdapter().getCount());
	}

	@Test
	public void lastRowDownToZeroEmptiesTrolleyAndGoShopReturnsHome() {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 1);
		tab(R.id.trolley_layout);
		click(row(trolleyList(), 0).findViewById(R.id.trolley_buy_down_img));
		// Going from 1 to 0 on the last row deletes it, and the empty layout takes the list's
		// place.
		assertTrue(column("trolleydata", "_id").isEmpty());
		assertEquals(View.VISIBLE, main().findViewById(R.id.no_commodity_layout).getVisibility());
		Intent home = shadowOf(main()).getNextStartedActivity();
		// Emptying the trolley also starts MainActivity with JSON_ID "0", the home tab.
		assertEquals("0", home.getSerializableExtra(JsonCommon.JSON_ID));

		click(main().findViewById(R.id.go_shop));
		Intent intent = shadowOf(main()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("0", intent.getSerializableExtra(JsonCommon.JSON_ID));
		main.newIntent(intent);
		idle();
		// Handing the go_shop intent back shows the home grid with the home tab red (0xFFF04C37).
		assertEquals(View.VISIBLE, main().findViewById(R.id.gridview).getVisibility());
		assertEquals(0xFFF04C37, ((TextView) main().findViewById(R.id.home_text)).getCurrentTextColor());
	}

	@Test
	public void checkoutWithPickedAddressPostsOrderAndOpensOrdersTab() throws Exception {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 2);
		trolleyRow("1", 1102, "鱼香肉丝饭", "13.50", 1);
		address("李四", "5550001", "一号路1号", 1);
		address("王五", "5550002", "二号路2号", 0);
		CheckIndentActivity check = checkout();
		assertEquals(2, ((ListView) check.findViewById(R.id.indent_commodity)).getAdapter().getCount());
		// The total is 2 × 15.00 + 13.50 = 43.50, and the default address (李四) is filled in.
		assertEquals("￥ 43.50", ((TextView) check.findViewById(R.id.comm_price)).getText().toString());
		assertEquals("收货人:李四    5550001", ((TextView) check.findViewById(R.id.name_phone_text)).getText().toString());

		click(check.findViewById(R.id.layout_addr));
		Intent pick = shadowOf(check).peekNextStartedActivityForResult().intent;
		UserAddrActivity picker = next(check, UserAddrActivity.class);
		// The picker is opened for a result with visibility true. The test replays the picker's
		// result code and intent into checkout by hand.
		assertTrue(pick.getBooleanExtra("visibility", false));
		ListView addrs = (ListView) picker.findViewById(R.id.list_addr);
		click(row(addrs, 1).findViewById(R.id.listview_item_linear));
		assertTrue(picker.isFinishing());
		shadowOf(check).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("收货地址:二号路2号", ((TextView) check.findViewById(R.id.addr_text)).getText().toString());

		((EditText) check.findViewById(R.id.edt_beizu)).setText("不要辣");
		String number = confirm(check);
		Field posted = CheckIndentActivity.class.getDeclaredField("mPostData");
		posted.setAccessible(true);
		// mPostData is the JSON body that was sent. Reading it shows the remark and the picked
		// address went out, not the default.
		JSONObject data = new JSONObject((String) posted.get(check));
		assertEquals("不要辣", data.getString("remark"));
		assertEquals("二号路2号", data.getString("addr"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("action=order_app_add")));
		// An order number is 12 digits, and the stored order keeps the picked consignee, the 43.50
		// total and a yyyy-MM-dd HH:mm:ss time.
		assertTrue(number, number.matches("\\d{12}"));
		Cursor c = db().find("indent", new String[] {"indent_no"}, new String[] {number}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("王五", c.getString(c.getColumnIndex("consignee_name")));
		assertEquals("43.50", c.getString(c.getColumnIndex("comm_total")));
		assertTrue(c.getString(c.getColumnIndex("date_time")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Both ordered rows now carry the order number in indentid, and the orders tab is the one
		// selected.
		assertEquals("[" + number + ", " + number + "]", column("trolleydata", "indentid").toString());
		assertEquals(0xFFF04C37, ((TextView) main().findViewById(R.id.indent_text)).getCurrentTextColor());
	}

	@Test
	public void checkoutWithoutAddressToastsAndSendsNothing() {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 1);
		CheckIndentActivity check = checkout();
		// With no address rows there is nothing to pick. Backing out of the picker leaves checkout
		// without an address.
		click(check.findViewById(R.id.layout_choose_addr));
		Intent pick = shadowOf(check).peekNextStartedActivityForResult().intent;
		UserAddrActivity picker = next(check, UserAddrActivity.class);
		click(picker.findViewById(R.id.top_back)); // back without choosing
		shadowOf(check).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		click(check.findViewById(R.id.indent_btn));
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());
		// The toast stops the order before the confirm dialog, so no request is sent and no indent
		// row is written.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("order.php")));
		assertTrue(column("indent", "_id").isEmpty());
	}

	@Test
	public void orderButtonWorksAgainAfterACancelOrWithoutNetwork() throws Exception {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 1);
		address("李四", "5550001", "一号路1号", 1);
		CheckIndentActivity check = checkout();
		check.findViewById(R.id.indent_btn).performClick();
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.cancel(); // back key
		idle();
		ConnectivityManager cm = check.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the order fails before any request, so the button must work again
		// once the network is restored.
		shadowOf(cm).setActiveNetworkInfo(null);
		check.findViewById(R.id.indent_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancelling with back must not leave the button spent: a second tap has to build a new
		// dialog.
		assertNotSame(cancelled, dialog);
		click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> "订单提交失败,请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.requests().stream().anyMatch(r -> r.contains("order.php")));
		shadowOf(cm).setActiveNetworkInfo(network);
		confirm(check); // posted and stored once the network is back
	}

	/** An order with no goods rows keeps groups and goods paired; a recycled group row shows its own step. */
	@Test
	public void ordersWithoutGoodsAndRecycledStatusRows() {
		// Order ...0001 has status 3 and ...0002 has status 1, and only ...0001 gets a goods row.
		for (String[] order : new String[][] {{"202612170001", "3"}, {"202612170002", "1"}}) {
			ContentValues v = new ContentValues();
			v.put("indent_no", order[0]);
			v.put("tatus", order[1]);
			v.put("fee", "0");
			v.put("comm_total", "15.00");
			db().insert("indent", null, v);
		}
		trolleyRow("202612170001", 1101, "X", "15.00", 1);
		tab(R.id.indent_layout);
		ExpandableListView list = (ExpandableListView) main().findViewById(R.id.list_expand);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// The groups come out in reverse insertion order. Group 0 is ...0002 with no goods and
		// group 1 is ...0001 with one, so each group stays with its own goods even when one has
		// none.
		assertEquals(0, adapter.getChildrenCount(0));
		assertEquals(1, adapter.getChildrenCount(1));
		// Group 0 is drawn into group 1's view. Status 1 must colour step 1 red and reset step 2
		// to grey, even though the view last showed status 3.
		View row = adapter.getGroupView(0, false, adapter.getGroupView(1, false, null, list), list);
		assertEquals(0xFFE44D44, ((TextView) row.findViewById(R.id.group_status1)).getCurrentTextColor());
		assertEquals(0xFFAAAAAA, ((TextView) row.findViewById(R.id.group_status2)).getCurrentTextColor());
	}

	@Test
	public void ordersTabRefreshesStatusCourierAndMovesFinishedOrders() throws Exception {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 1);
		trolleyRow("1", 1102, "鱼香肉丝饭", "13.50", 2);
		address("李四", "5550001", "一号路1号", 1);
		String number = confirm(checkout());
		ExpandableListView list = (ExpandableListView) main().findViewById(R.id.list_expand);
		// Opening the orders tab asks the server for this order's state. The first reply has
		// order_flag "1", which turns step 1 red.
		waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("app_order_sel&orderid=" + number)));
		waitFor(() -> groupColor(list, R.id.group_status1) == 0xFFE44D44); // order_flag "1" from the server
		// The goods price is 15.00 + 2 × 13.50 = 42.00.
		assertEquals("商品价格:￥42.00", groupText(list, R.id.group_comm_price));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		server.setOrder(number, "王师傅", "5550199", "3");
		tab(R.id.home_layout);
		// Switching away and back is what refreshes the orders, and the new status 3 brings the
		// courier, the total and a stored tatus of 3.
		tab(R.id.indent_layout);
		waitFor(() -> groupText(list, R.id.group_courier_name).equals("快递员:王师傅"));
		assertEquals("联系电话:5550199", groupText(list, R.id.group_courier_phone));
		assertEquals("总价格:￥42.00", groupText(list, R.id.group_total_price));
		assertEquals("[3]", column("indent", "tatus").toString());
		assertEquals(0xFFE44D44, groupColor(list, R.id.group_status2));

		server.setOrder(number, "王师傅", "5550199", "5");
		tab(R.id.home_layout);
		tab(R.id.indent_layout);
		// Status 5 takes the order off the current list. It shows up, goods and all, under the
		// finished orders toggle.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 0);
		click(main().findViewById(R.id.indent_complete_tv));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("订单号:" + number, groupText(list, R.id.group_list_item_text));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
	}

	private static TextView groupView(ExpandableListView list, int id) {
		// A null convertView builds a fresh view for group 0, so the values read are exactly what
		// the adapter binds.
		return (TextView) list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(id);
	}

	private static String groupText(ExpandableListView list, int id) {
		return groupView(list, id).getText().toString();
	}

	private static int groupColor(ExpandableListView list, int id) {
		return groupView(list, id).getCurrentTextColor();
	}

	@Test
	public void decimalTotalsOnTrolleyAndCheckout() {
		trolleyRow("1", 1101, "a", "2.50", 3);
		trolleyRow("1", 1102, "b", "0.10", 1);
		tab(R.id.trolley_layout);
		// The total is 3 × 2.50 + 0.10 = 7.60. Adding one more of b gives 7.70, with no float
		// error in the text.
		assertEquals("商品总价： ￥7.60", text(R.id.tv_total_price));
		click(row(trolleyList(), 1).findViewById(R.id.trolley_buy_up_img));
		assertEquals("商品总价： ￥7.70", text(R.id.tv_total_price));
		click(main().findViewById(R.id.btn_account));
		CheckIndentActivity check = next(main(), CheckIndentActivity.class);
		assertEquals("￥ 7.70", ((TextView) check.findViewById(R.id.comm_price)).getText().toString());
		// Checkout shows the same 7.70 both as the goods price and as the total.
		assertEquals("￥ 7.70", ((TextView) check.findViewById(R.id.total_tv)).getText().toString());
	}

	@Test
	public void untickedRowsStayOutOfTheOrderAndComeBackTicked() throws Exception {
		trolleyRow("1", 1101, "红烧肉饭", "15.00", 1);
		trolleyRow("1", 1102, "鱼香肉丝饭", "13.50", 1);
		address("李四", "5550001", "一号路1号", 1);
		tab(R.id.trolley_layout);
		click(row(trolleyList(), 0).findViewById(R.id.trolley_listview_item_check_img));
		assertEquals("商品总价： ￥13.50", text(R.id.tv_total_price));
		// unticking every row greys out checkout
		click(row(trolleyList(), 1).findViewById(R.id.trolley_listview_item_check_img));
		// With nothing ticked the total reads ￥0 and the account button loses its listener.
		assertEquals("商品总价： ￥0", text(R.id.tv_total_price));
		assertFalse(main().findViewById(R.id.btn_account).hasOnClickListeners());
		click(row(trolleyList(), 1).findViewById(R.id.trolley_listview_item_check_img));
		click(main().findViewById(R.id.btn_account));
		CheckIndentActivity check = next(main(), CheckIndentActivity.class);
		assertEquals(1, ((ListView) check.findViewById(R.id.indent_commodity)).getAdapter().getCount());
		String number = confirm(check);
		// Only the ticked Y row is ordered: X keeps indentid 0 and Y holds the order number.
		assertEquals("[0, " + number + "]", column("trolleydata", "indentid").toString());

		tab(R.id.trolley_layout); // shown again: the left row is listed, ticked
		assertEquals(1, trolleyList().getAdapter().getCount());
		assertEquals("商品总价： ￥15.00", text(R.id.tv_total_price));
		// Showing the trolley again lists the left-over X row ticked again: its indentid goes from
		// 0 to 1 and the total becomes 15.00.
		assertEquals("[1, " + number + "]", column("trolleydata", "indentid").toString());
	}

	private static void layout(ListView list) {
		// A fixed 480 × 300 size makes the list build child views; without a layout pass
		// getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 300);
	}

	/** Rows scrolled out and back are drawn again from the list's data: tick and count must hold. */
	@Test
	public void tickAndCountHoldWhenRowsScrollBackIntoView() {
		for (int i = 0; i < 8; i++) {
			trolleyRow("1", 1101 + i, "g" + i, "1.00", 1);
		}
		tab(R.id.trolley_layout);
		ListView list = trolleyList();
		layout(list);
		click(list.getChildAt(0).findViewById(R.id.trolley_listview_item_check_img));
		click(list.getChildAt(1).findViewById(R.id.trolley_buy_up_img));
		// All 8 rows cost 1.00 each. Unticking row 0 and adding one to row 1 gives 7 + 1 = 8.00.
		assertEquals("商品总价： ￥8.00", text(R.id.tv_total_price));
		list.setSelection(7);
		layout(list);
		// Scrolling to the last row and back makes the list rebuild the first rows from its data.
		list.setSelection(0);
		layout(list);
		ImageView check = (ImageView) list.getChildAt(0).findViewById(R.id.trolley_listview_item_check_img);
		assertEquals(R.drawable.icon_uncheck, shadowOf(check.getDrawable()).getCreatedFromResId());
		TextView count = (TextView) list.getChildAt(1).findViewById(R.id.trolley_count_text);
		assertEquals("2", count.getText().toString());
		click(check);
		click(list.getChildAt(1).findViewById(R.id.trolley_buy_up_img));
		// Re-ticking row 0 adds 1.00 and row 1 going to 3 adds another, so the total is 10.00. The
		// table shows count 3 for row 1 and every row ticked.
		assertEquals("商品总价： ￥10.00", text(R.id.tv_total_price));
		assertEquals("[1, 3, 1, 1, 1, 1, 1, 1]", column("trolleydata", "count").toString());
		assertEquals("[1, 1, 1, 1, 1, 1, 1, 1]", column("trolleydata", "indentid").toString());
	}

	/** An order of the first and third rows, then one of the second: each order lists its own goods. */
	@Test
	public void ordersGroupTheirOwnGoods() throws Exception {
		trolleyRow("1", 1101, "X", "15.00", 1);
		trolleyRow("1", 1102, "Y", "13.50", 1);
		trolleyRow("1", 1103, "Z", "14.00", 1);
		address("李四", "5550001", "一号路1号", 1);
		tab(R.id.trolley_layout);
		// Unticking Y means the first order takes X and Z. The second checkout then finds Y ticked
		// again and orders it alone.
		click(row(trolleyList(), 1).findViewById(R.id.trolley_listview_item_check_img));
		click(main().findViewById(R.id.btn_account));
		String first = confirm(next(main(), CheckIndentActivity.class));
		String second = confirm(checkout());
		ExpandableListView list = (ExpandableListView) main().findViewById(R.id.list_expand);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder seen = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, false, null, list);
			seen.append(((TextView) group.findViewById(R.id.group_list_item_text)).getText()).append(':');
			for (int i = 0; i < adapter.getChildrenCount(g); i++) {
				View child = adapter.getChildView(g, i, false, null, list);
				seen.append(((TextView) child.findViewById(R.id.indent_item_name_text)).getText()).append(' ');
			}
		}
		// The newest order is listed first, and the first order lists its goods as Z then X.
		assertEquals("订单号:" + second + ":Y 订单号:" + first + ":Z X ", seen.toString());
	}
}
