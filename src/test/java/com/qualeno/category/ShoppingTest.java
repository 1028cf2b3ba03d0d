/*
 * Robolectric tests that drive the home screen's category grid against the stub shop server. They
 * check which screen each tile opens and that shop, goods and phone-goods lists load one more page
 * when a scroll stops at the footer. They also check that the plus and minus buttons keep the
 * trolleydata table and the trolley total in step, and that phone goods dial only after a
 * confirmation dialog. Most tests chain the same steps: click a tile, take the started activity
 * with next, then wait for the background load with waitFor or settle before reading rows.
 */
package com.qualeno.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.AppTest;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;
import com.qualeno.stub.ShopServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home category grid, shop lists, a shop's goods and phone-order goods. */
public class ShoppingTest extends AppTest {

	@Test
	public void categoryGridOpensShopListOrGoods() {
		MainActivity main = startMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// types and screen are parallel to the grid's positions; screen[i] indexes screens (0 shop
		// list, 1 goods, 2 phone goods), so position 4 must open CommodityListActivity with id
		// "15".
		String[] types = {"1", "6", "3", "4", "15", "14", "11", "12", "13", "2", "9", "7", "8", "10"};
		Class<?>[] screens = {ShopListActivity.class, CommodityListActivity.class, CommodityPhoneListActivity.class};
		int[] screen = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 2, 2};
		for (int i = 0; i < types.length; i++) {
			grid.performItemClick(null, i, i);
			// asSubclass is needed because screens is a Class<?> array while next takes an
			// Activity class.
			Intent intent = next(main, screens[screen[i]].asSubclass(Activity.class)).getIntent();
			assertEquals(types[i], intent.getSerializableExtra("id"));
			assertEquals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText"), intent.getSerializableExtra("name"));
			// Only tiles that open the shop list carry no shop_id; tiles that go straight to goods
			// or phone goods pass "0".
			assertEquals(screen[i] == 0 ? null : "0", intent.getSerializableExtra("shop_id"));
		}
	}

	@Test
	public void shopListPagesOnScrollAndOpensTheShop() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		ShopListActivity shops = next(main, ShopListActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.shop_listview);
		// The first page holds 4 shops; rows leaves out the footer.
		waitFor(() -> rows(list) == 4);
		scrollToFooter(list);
		// Page 2 adds one shop, making 5, and it is the last page.
		waitFor(() -> rows(list) == 5);
		assertEquals("黄焖鸡米饭", text(row(list, 4), R.id.shop_item_name_text));
		assertLastPage(list);
		// Row 0 opens that shop's goods, titled with its name and given shop_id "1".
		list.performItemClick(null, 0, 0);
		CommodityListActivity goods = next(shops, CommodityListActivity.class);
		assertEquals("老王快餐", text(goods, R.id.top_Text));
		assertEquals("1", goods.getIntent().getSerializableExtra("shop_id"));
	}

	@Test
	public void shopListAsksForTheNextPageOnce() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		ListView list = (ListView) next(main, ShopListActivity.class).findViewById(R.id.shop_listview);
		waitFor(() -> rows(list) == 4);
		// stopped at the footer twice before page 2 arrives
		scrollToFooter(list);
		// The second stop at the footer comes before page 2 arrives and must not send another
		// request, so exactly one page-2 request for type 1 is logged.
		scrollToFooter(list);
		waitFor(() -> rows(list) == 5);
		assertEquals(1, server.requests().stream().filter(r -> r.contains("&page=2&type=1")).count());
	}

	@Test
	public void goodsGoIntoTheTrolleyAndTheTrolleyButtonOpensTheTab() throws Exception {
		// The controller is kept so the trolley button's intent can later be handed to the same
		// MainActivity through newIntent.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		CommodityListActivity goods = shopGoods(main.get(), 0);
		ListView list = goodsList(goods);
		// Ordinary shop goods hide the kind tabs, unlike the tobacco goods below.
		assertEquals(View.GONE, goods.findViewById(R.id.btn_layout).getVisibility());
		assertEquals("0份 ￥0", text(goods, R.id.trolley_Text));
		View first = row(list, 0);
		plus(first);
		plus(first);
		plus(row(list, 1));
		assertEquals("2", shown(first));
		// Two of the first item and one of the second give 3份 ￥43.50; after both of the first are
		// removed, 1份 ￥13.50 is left, so the second costs 13.50 and the first (43.50 − 13.50) / 2
		// = 15.00.
		assertEquals("3份 ￥43.50", text(goods, R.id.trolley_Text));
		minus(first);
		minus(first);
		assertEquals("0", shown(first));
		assertEquals("1份 ￥13.50", text(goods, R.id.trolley_Text));
		// Counting down to 0 deletes the first item's trolley row, leaving one.
		assertEquals(1, count(trolley()));
		scrollToFooter(list);
		waitFor(() -> rows(list) == 6);
		assertLastPage(list);
		// The trolley button starts MainActivity with id "2" and finishes the goods screen;
		// delivering that intent turns the trolley tab's text to the highlight colour.
		click(goods.findViewById(R.id.trolley_btn));
		Intent intent = shadowOf(goods).getNextStartedActivity();
		assertEquals("2", intent.getSerializableExtra("id"));
		assertTrue(goods.isFinishing());
		main.newIntent(intent);
		assertEquals(Color.parseColor("#F04C37"), ((TextView) main.get().findViewById(R.id.trolley_text)).getCurrentTextColor());
	}

	@Test
	public void twoScrollsToTheFooterFetchTheNextPageOnce() throws Exception {
		// settle drains the pool and the looper instead of waiting for a row count, so a second
		// queued fetch would show up as more than 6 rows.
		ListView list = goodsList(shopGoods(startMain(), 0));
		scrollToFooter(list);
		scrollToFooter(list);
		settle();
		assertEquals(6, rows(list));
	}

	@Test
	public void tobaccoGoodsHaveTwoKindTabs() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 10, 10);
		CommodityListActivity goods = next(main, CommodityListActivity.class);
		ListView list = goodsList(goods);
		assertEquals(View.VISIBLE, goods.findViewById(R.id.btn_layout).getVisibility());
		assertEquals("名烟", text(goods, R.id.comm_tv));
		waitFor(() -> rows(list) == 4);
		// comm_tv1 reloads the list with comm_type 2; requested decodes the logged URLs before
		// matching.
		click(goods.findViewById(R.id.comm_tv1));
		waitFor(() -> rows(list) == 2);
		assertEquals("包子", name(row(list, 0)));
		assertTrue(requested(server, "&type=9&page=1&wmid=0&comm_type=2"));
		click(goods.findViewById(R.id.comm_tv));
		// The wait is on the first name because the second kind already left 2 rows, so a row
		// count could not show the reload.
		waitFor(() -> "豆浆".equals(name(row(list, 0))));
		assertEquals(2, rows(list));
	}

	@Test
	public void trolleyRowIsFoundAgainAndCountedOn() throws Exception {
		MainActivity main = startMain(); // tile 1 is 馋嘴小吃 (type 6), 好再来烧烤
		// Each shopGoods call opens a new goods screen, so this row reads the count of 1 back from
		// trolleydata.
		plus(row(goodsList(shopGoods(main, 1)), 0));
		View first = row(goodsList(shopGoods(main, 1)), 0);
		assertEquals("1", shown(first));
		minus(first);
		// Counting down to 0 deletes the row.
		assertEquals(0, count(trolley()));
		plus(first);
		// A third opening after plus must reuse the stored row and raise its count to 2 rather
		// than insert another; 2份 ￥4.00 makes this item 2.00.
		CommodityListActivity again = shopGoods(main, 1);
		first = row(goodsList(again), 0);
		assertEquals("1", shown(first));
		plus(first);
		assertEquals("2", shown(first));
		assertEquals("2份 ￥4.00", text(again, R.id.trolley_Text));
		Cursor rows = trolley();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(2, rows.getInt(rows.getColumnIndex("count")));
		rows.close();
	}

	@Test
	public void recycledGoodsRowCountsForItsOwnItem() throws Exception {
		ListView list = goodsList(shopGoods(startMain(), 0));
		View first = row(list, 0);
		plus(first);
		plus(row(list, 1));
		plus(list.getAdapter().getView(1, first, list)); // the first row's view now shows the second item
		// cid 1101 keeps 1 and cid 1102 reaches 2, so the plus on the reused view counted for the
		// second item.
		assertTrolley(1101, 1, 1102, 2);
	}

	@Test
	public void recycledSearchGoodsRowCountsForItsOwnItem() throws Exception {
		MainActivity main = startMain();
		click(main.findViewById(R.id.top_search));
		SearchActivity search = next(main, SearchActivity.class);
		ListView list = goodsList(search);
		click(search.findViewById(R.id.comm_tv1));
		MarketSearchTest.find(search, "蛋糕");
		waitFor(() -> rows(list) == 2);
		View first = row(list, 0);
		plus(first);
		plus(row(list, 1));
		plus(list.getAdapter().getView(1, first, list));
		minus(row(list, 0)); // a new view of the first item: it shows 1 but holds no trolley row id
		// The first item was added once and then counted down from its new view, which removes it;
		// the second item, 4032, was added twice.
		assertTrolley(4032, 2);
	}

	@Test
	public void totalsCountTheUnorderedRowsOfEveryShop() throws Exception {
		MainActivity main = startMain();
		trolleyRow("202612170001", 4033, "豆浆", "3.00", 5);
		trolleyRow("1", 2001, "方便面", "4.50", 2);
		CommodityListActivity goods = shopGoods(main, 0);
		// The total equals the second seeded row alone, 2 × 4.50 = 9.00, so the first seeded row
		// is not counted.
		assertEquals("2份 ￥9.00", text(goods, R.id.trolley_Text));
		plus(row(goodsList(goods), 1));
		// One more of row 1, priced 13.50 in the trolley test, gives 9.00 + 13.50 = 22.50 over 3
		// items.
		assertEquals("3份 ￥22.50", text(goods, R.id.trolley_Text));
	}

	@Test
	public void phoneGoodsCallTheServiceNumber() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 12, 12);
		CommodityPhoneListActivity phones = next(main, CommodityPhoneListActivity.class);
		ListView list = goodsList(phones);
		waitFor(() -> rows(list) == 4);
		View first = row(list, 0);
		assertEquals("￥30.00", text(first, R.id.cookbook_item_piece_text));
		// The phone button shows a confirmation dialog, which assertCall accepts.
		click(first.findViewById(R.id.phone_text));
		assertCall(phones, "tel:55501234");
	}

	@Test
	public void phoneGoodsPageOnceAndARecycledRowShowsItsOwnPrice() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 12, 12);
		ListView list = goodsList(next(main, CommodityPhoneListActivity.class));
		waitFor(() -> rows(list) == 4);
		scrollToFooter(list);
		scrollToFooter(list);
		settle();
		assertEquals(6, rows(list));
		View first = row(list, 0);
		// Passing row 0's view as the reused view checks that item 5, which has no price, blanks
		// the price that view showed.
		assertEquals("", text(list.getAdapter().getView(5, first, list), R.id.cookbook_item_piece_text)); // 搬家 has no price
	}

	@Test
	public void hotlineEntriesDialTheirOwnNumber() throws Exception {
		// no screen opens type 12 here; this is the intent MainActivity builds for a phone-order tile
		Intent intent = new Intent(app(), CommodityPhoneListActivity.class).putExtra("name", "便民热线")
				.putExtra("id", "12").putExtra("shop_id", "0");
		// The activity is built straight from the intent because no tile opens type 12.
		CommodityPhoneListActivity phones = Robolectric.buildActivity(CommodityPhoneListActivity.class, intent).setup().get();
		ListView list = goodsList(phones);
		waitFor(() -> rows(list) == 2);
		View first = row(list, 0);
		// Hotline rows hide the phone button and show the number in the price field, which dials
		// when clicked.
		assertEquals(View.GONE, first.findViewById(R.id.phone_text).getVisibility());
		assertEquals("电话:5550188", text(first, R.id.cookbook_item_piece_text));
		click(first.findViewById(R.id.cookbook_item_piece_text));
		assertCall(phones, "tel:5550188");
	}

	// ---- helpers ----

	/** The goods of the first shop under the home grid's tile at {@code position}, through the shop list. */
	static CommodityListActivity shopGoods(MainActivity main, int position) throws Exception {
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, position, position);
		ShopListActivity shops = next(main, ShopListActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.shop_listview);
		// Waits only until some shop has loaded before opening the first one.
		waitFor(() -> rows(list) > 0);
		list.performItemClick(null, 0, 0);
		CommodityListActivity goods = next(shops, CommodityListActivity.class);
		// Returns only after the goods list has rows, so callers can take row 0 at once.
		waitFor(() -> rows(goodsList(goods)) > 0);
		return goods;
	}

	/**
	 * The goods, phone-goods and search screens all use this list id.
	 */
	static ListView goodsList(Activity goods) { return (ListView) goods.findViewById(R.id.takeout_item_funtype_listview); }

	/**
	 * Accepts the latest alert dialog, idles the looper so the call is started, then checks for
	 * ACTION_CALL with the given tel: URI.
	 */
	static void assertCall(Activity from, String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(number, call.getDataString());
	}

	static Cursor trolley() {
		// Every trolleydata row ordered by cid; the caller must close the cursor.
		return app().getDBInstance().findAll("trolleydata", null, "cid");
	}

	/**
	 * Closes the cursor after reading its size.
	 */
	static int count(Cursor cursor) {
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	/** The trolley's rows as cid, count pairs in cid order. */
	static void assertTrolley(int... cidCount) {
		Cursor rows = trolley();
		// Each trolley row is one cid, count pair, so the row count is half the arguments.
		assertEquals(cidCount.length / 2, rows.getCount());
		// The cursor and the pair index advance together, which relies on trolley ordering rows by
		// cid.
		for (int i = 0; rows.moveToNext(); i += 2) {
			assertEquals(cidCount[i], rows.getInt(rows.getColumnIndex("cid")));
			assertEquals(cidCount[i + 1], rows.getInt(rows.getColumnIndex("count")));
		}
		rows.close();
	}

	static void plus(View row) { click(row.findViewById(R.id.cookbook_buy_up_img)); }

	static void minus(View row) { click(row.findViewById(R.id.cookbook_buy_down_img)); }

	static String name(View row) { return text(row, R.id.cookbook_item_name_text); }

	static String shown(View row) { return text(row, R.id.cookbook_count_text); }

	/**
	 * Leaves out the loading footer so only data rows are counted.
	 */
	static int rows(ListView list) { return list.getCount() - list.getFooterViewsCount(); }

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Calls the list's scroll listener as a scroll that stops with the footer in view would. */
	static void scrollToFooter(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// The visible window reported spans the whole list, so the last item counts as visible;
		// the idle state that follows is what makes the listener load the next page.
		listener.onScroll(list, 0, list.getCount(), list.getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Waits until the pool has run every task, then lets the main looper handle what they posted. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) app().getExePoolInstance();
		// getTaskCount includes queued tasks, so equality means every submitted task has finished.
		waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		idle();
	}

	/** At the last page a scroll to the footer shows no "loading" footer (shown with every page request). */
	static void assertLastPage(ListView list) {
		scrollToFooter(list);
		// Position rows(list) is the footer itself, which must be hidden once no further page is
		// requested.
		assertEquals(View.GONE, list.getAdapter().getView(rows(list), null, list).getVisibility());
	}

	static boolean requested(ShopServer server, String part) {
		for (String request : server.requests()) {
			// Logged requests are URL-encoded, so each is decoded before matching.
			if (URLDecoder.decode(request, StandardCharsets.UTF_8).contains(part)) {
				return true;
			}
		}
		return false;
	}
}
