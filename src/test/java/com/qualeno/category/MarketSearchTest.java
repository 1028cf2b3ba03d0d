/*
 * Exercises supermarket and drugstore shopping against the ShopServer. Category grids open goods
 * pages with category_id, shop_id and id extras. Goods pages load a second page, filter by brand
 * and write to the trolley, and search finds shops, or goods inside the screen it was opened from.
 * The helpers at the end navigate: supermarket goes from home tile 9 through the shop list,
 * drugstore goes through a search for 药, and noodles opens category 100 and waits for its first
 * page of 4 rows. brands reopens the drop-down on every call, so polling it also refreshes its
 * list.
 */
package com.qualeno.category;

import static com.qualeno.category.ShoppingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualeno.AppTest;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;

import org.junit.Test;

/** Supermarket and drugstore categories and goods, and search. */
public class MarketSearchTest extends AppTest {

	@Test
	public void categoryGridsOpenGoodsWithTheirCategoryIds() throws Exception {
		MarketCategoryActivity market = supermarket(startMain());
		int[] grids = {R.id.super_gridview_yjll, R.id.super_gridview_lsjs, R.id.super_gridview_rhql, R.id.super_gridview_lyfs};
		// The category ids expected from the last tile of each grid, in the same order as the
		// grids.
		String[] last = {"105", "205", "303", "403"};
		for (int i = 0; i < grids.length; i++) {
			GridView grid = (GridView) market.findViewById(grids[i]);
			// Position grid.getCount() - 1 picks the last tile whatever the size of the grid.
			grid.performItemClick(null, grid.getCount() - 1, 0);
			Intent intent = next(market, MarketCommodityActivity.class).getIntent();
			assertEquals(last[i], intent.getSerializableExtra("category_id"));
			// All four supermarket grids share shop 6 and id 2; the drugstore below carries shop
			// 10 and id 5.
			assertEquals("6", intent.getSerializableExtra("shop_id"));
			assertEquals("2", intent.getSerializableExtra("id"));
		}
		DrugstoreCategoryActivity drugstore = drugstore(startMain());
		assertEquals("仁心大药房", text(drugstore, R.id.top_Text));
		((GridView) drugstore.findViewById(R.id.drug_gridview)).performItemClick(null, 12, 12);
		MarketCommodityActivity goods = next(drugstore, MarketCommodityActivity.class);
		// Tile 0 is category 500, as the drugstore next-page request shows, and tile 12 here is
		// category 512.
		assertEquals("512", goods.getIntent().getSerializableExtra("category_id"));
		assertEquals("10", goods.getIntent().getSerializableExtra("shop_id"));
		assertEquals("5", goods.getIntent().getSerializableExtra("id"));
	}

	@Test
	public void marketGoodsPageFillBrandsAndGoIntoTheTrolley() throws Exception {
		MarketCommodityActivity goods = noodles(supermarket(startMain()));
		ListView list = marketList(goods);
		assertEquals("全部", text(goods, R.id.super_spinner_brand));
		// The brand list comes from a separate get_brand request, so the test waits for that
		// request before opening the drop-down.
		waitFor(() -> requested(server, "action=get_brand"));
		ListView brands = brands(goods);
		// Three entries: 全部 at position 0, then the two brands, with 统一 last.
		assertEquals(3, brands.getCount());
		assertEquals("统一", brands.getAdapter().getItem(2).toString());
		scrollToFooter(list);
		// Scrolling to the footer loads page 2, taking the list from 4 rows to 6.
		waitFor(() -> rows(list) == 6);
		assertLastPage(list);
		View first = row(list, 0);
		plus(first);
		plus(first);
		plus(row(list, 5));
		// Two of the first goods and one of the sixth make 3份 ￥15.50. The minus below leaves 2份
		// ￥11.00, so the first goods costs 4.50 and the sixth costs 15.50 − 2 × 4.50 = 6.50.
		assertEquals("3份 ￥15.50", text(goods, R.id.trolley_Text));
		minus(first);
		assertEquals("2份 ￥11.00", text(goods, R.id.trolley_Text));
		Cursor rows = trolley();
		// There is one row per goods, each holding its own count, rather than one row per piece.
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		// The row read first holds cid 2001 in shop 6 with count 1; both goods have count 1 at
		// this point.
		assertEquals(2001, rows.getInt(rows.getColumnIndex("cid")));
		assertEquals(6, rows.getInt(rows.getColumnIndex("sid")));
		assertEquals(1, rows.getInt(rows.getColumnIndex("count")));
		rows.close();
	}

	@Test
	public void drugstoreBrandsComeAlsoFromTheBrandQuery() throws Exception {
		DrugstoreCategoryActivity drugstore = drugstore(startMain());
		((GridView) drugstore.findViewById(R.id.drug_gridview)).performItemClick(null, 0, 0);
		MarketCommodityActivity goods = next(drugstore, MarketCommodityActivity.class);
		// 同仁堂 sells only on page 2, so the brand query names it
		waitFor(() -> rows(marketList(goods)) == 4 && brands(goods).getCount() == 5);
		// The wait above passes only once brands, reopened and so refreshed on every poll, reaches
		// 5 entries, that is 全部 plus four brands.
		assertTrue(requested(server, "flag=med_sel"));
		// Position 4 is the last of the 5 entries.
		assertEquals("同仁堂", brands(goods).getAdapter().getItem(4).toString());
	}

	@Test
	public void drugstoreNextPageComesFromTheDrugstoreQuery() throws Exception {
		DrugstoreCategoryActivity drugstore = drugstore(startMain());
		((GridView) drugstore.findViewById(R.id.drug_gridview)).performItemClick(null, 0, 0);
		ListView list = marketList(next(drugstore, MarketCommodityActivity.class));
		waitFor(() -> rows(list) == 4);
		scrollToFooter(list);
		// The drugstore's first page holds 4 goods, and page 2 adds 1 more.
		waitFor(() -> rows(list) == 5);
		// Page 2 is requested with flag=med_sel, type 5, csid 10 and lxid 500, which match the
		// drugstore's id, shop_id and tile-0 category.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("/rmgs/controller/product.php?flag=med_sel")
				&& r.contains("&type=5&platform=1&page=2&csid=10&lxid=500")));
	}

	@Test
	public void drugstoreGoodsShowTheirTrolleyCountAgain() throws Exception {
		DrugstoreCategoryActivity drugstore = drugstore(startMain());
		GridView grid = (GridView) drugstore.findViewById(R.id.drug_gridview);
		grid.performItemClick(null, 1, 1);
		ListView list = marketList(next(drugstore, MarketCommodityActivity.class));
		waitFor(() -> rows(list) == 1);
		plus(row(list, 0));
		// The same tile is opened again from the same category screen, and the new page must read
		// the count back from the trolley instead of starting at 0.
		grid.performItemClick(null, 1, 1);
		ListView again = marketList(next(drugstore, MarketCommodityActivity.class));
		waitFor(() -> rows(again) == 1);
		assertEquals("1", shown(row(again, 0)));
	}

	@Test
	public void brandFilterReloadsTheListAndAllShowsEverything() throws Exception {
		MarketCommodityActivity goods = noodles(supermarket(startMain()));
		ListView list = marketList(goods);
		waitFor(() -> brands(goods).getCount() == 3);
		// Position 2 is 统一; choosing it reloads the list with only that brand's 3 goods.
		brands(goods).performItemClick(null, 2, 2);
		waitFor(() -> rows(list) == 3);
		assertEquals("统一", text(goods, R.id.super_spinner_brand));
		assertEquals("老坛酸菜面", name(row(list, 0)));
		assertEquals("汤达人豚骨面", name(row(list, 2)));
		// The filtered request keeps shop 6 and category 100 and adds brand=统一.
		assertTrue(requested(server, "&csid=6&lxid=100&brand=统一"));
		// Position 0, 全部, drops the filter and reloads the unfiltered first page of 4 goods.
		brands(goods).performItemClick(null, 0, 0);
		waitFor(() -> rows(list) == 4);
		assertEquals("全部", text(goods, R.id.super_spinner_brand));
		assertEquals("红烧牛肉面", name(row(list, 0)));
	}

	@Test
	public void marketNextPageIsAskedOnceAndABrandStartsAtPageOne() throws Exception {
		MarketCommodityActivity goods = noodles(supermarket(startMain()));
		ListView list = marketList(goods);
		scrollToFooter(list);
		// A second scroll to the footer must not send a second page-2 request; exactly one request
		// may contain &page=2&.
		scrollToFooter(list);
		waitFor(() -> rows(list) == 6);
		assertEquals(1, server.requests().stream().filter(r -> r.contains("&page=2&")).count());
		brands(goods).performItemClick(null, 2, 2);
		// Choosing a brand after both pages have loaded starts again from page one, so the list
		// holds that brand's 3 goods instead of adding to the 6 rows.
		waitFor(() -> rows(list) == 3);
		assertEquals("老坛酸菜面", name(row(list, 0)));
	}

	@Test
	public void marketTrolleyRowIsFoundAgain() throws Exception {
		MarketCategoryActivity market = supermarket(startMain());
		// Adds one of the second goods, then opens the category anew from the same market screen.
		plus(row(marketList(noodles(market)), 1));
		MarketCommodityActivity again = noodles(market);
		View second = row(marketList(again), 1);
		// The new page finds that trolley row and shows its count of 1.
		assertEquals("1", shown(second));
		minus(second);
		assertEquals("0份 ￥0", text(again, R.id.trolley_Text));
		// Going down to 0 deletes the row instead of keeping it with count 0, and the label falls
		// to 0份 ￥0.
		assertEquals(0, count(trolley()));
	}

	@Test
	public void recycledMarketRowCountsItsOwnGoods() throws Exception {
		MarketCommodityActivity goods = noodles(supermarket(startMain()));
		ListView list = marketList(goods);
		// The third goods is added first, then the first, so the view reused below carries a goods
		// whose count is already 1.
		plus(row(list, 2));
		View first = row(list, 0);
		plus(first);
		// the first row's view now shows the third goods, already in the trolley
		list.getAdapter().getView(2, first, list);
		plus(first);
		// Three pieces in all, two of the third goods and one of the first, because the last plus
		// counted for the goods the reused view now shows.
		assertEquals("3份 ￥12.50", text(goods, R.id.trolley_Text));
	}

	@Test
	public void searchFindsShopsAndGoods() throws Exception {
		MainActivity main = startMain();
		// Search opened from the home screen lists shops at first.
		click(main.findViewById(R.id.top_search));
		SearchActivity search = next(main, SearchActivity.class);
		ListView list = goodsList(search);
		click(search.findViewById(R.id.btn_search_layout));
		find(search, "超市");
		waitFor(() -> rows(list) == 2);
		// the empty search before sent nothing
		assertEquals(1, server.requests().stream().filter(r -> r.contains("search_text")).count());
		// Shop searches send store=1; the searches made inside a shop further down send store=0.
		assertTrue(requested(server, "flag=search_text&store=1&content=超市"));
		list.performItemClick(null, 0, 0);
		MarketCategoryActivity market = next(search, MarketCategoryActivity.class);
		assertEquals("佳佳超市", text(market, R.id.top_Text));
		// comm_tv1 switches to goods results, and with it the trolley bar at the bottom appears.
		click(search.findViewById(R.id.comm_tv1));
		assertEquals(View.VISIBLE, search.findViewById(R.id.takeout_item_bottom_layout).getVisibility());
		find(search, "蛋糕");
		// Waits on the second row's name, not on a row count, because the list already held 2 rows
		// from the shop search.
		waitFor(() -> "水果蛋糕".equals(name(row(list, 1))));
		plus(row(list, 1));
		// One cake, priced 158.00.
		assertEquals("1份 ￥158.00", text(search, R.id.trolley_Text));
		Cursor rows = trolley();
		rows.moveToFirst();
		assertEquals(4032, rows.getInt(rows.getColumnIndex("cid")));
		// Goods added from search are stored with their own type and goods ids, here tid 7 and cid
		// 4032.
		assertEquals(7, rows.getInt(rows.getColumnIndex("tid")));
		rows.close();
	}

	@Test
	public void searchTabsSwitchBackToShops() throws Exception {
		MainActivity main = startMain();
		click(main.findViewById(R.id.top_search));
		SearchActivity search = next(main, SearchActivity.class);
		find(search, "超市");
		waitFor(() -> rows(goodsList(search)) == 2);
		click(search.findViewById(R.id.comm_tv1));
		click(search.findViewById(R.id.comm_tv));
		// Back on the shop tab the trolley bar is hidden, and the first row opens the shop again.
		assertEquals(View.GONE, search.findViewById(R.id.takeout_item_bottom_layout).getVisibility());
		goodsList(search).performItemClick(null, 0, 0);
		assertEquals("佳佳超市", text(next(search, MarketCategoryActivity.class), R.id.top_Text));
	}

	@Test
	public void searchKeepsTheOpeningScreensFilters() throws Exception {
		MainActivity main = startMain();
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		ShopListActivity shops = next(main, ShopListActivity.class);
		click(shops.findViewById(R.id.top_search));
		SearchActivity search = next(shops, SearchActivity.class);
		// When search is opened from a shop list, btn_layout is hidden.
		assertEquals(View.GONE, search.findViewById(R.id.btn_layout).getVisibility());
		find(search, "饭");
		waitFor(() -> rows(goodsList(search)) == 1);
		// The shop list reached from home tile 0 adds store_type=1 to the shop search.
		assertTrue(requested(server, "store=1&store_type=1&content=饭"));
		goodsList(search).performItemClick(null, 0, 0);
		CommodityListActivity goods = next(search, CommodityListActivity.class);
		assertEquals("黄焖鸡米饭", text(goods, R.id.top_Text));
		click(goods.findViewById(R.id.top_search));
		SearchActivity goodsSearch = next(goods, SearchActivity.class);
		assertEquals(View.VISIBLE, goodsSearch.findViewById(R.id.takeout_item_bottom_layout).getVisibility());
		find(goodsSearch, "饭");
		waitFor(() -> rows(goodsList(goodsSearch)) == 1);
		// Inside a shop the search sends store=0 with the same store_type and that shop's store_id
		// 5.
		assertTrue(requested(server, "store=0&store_type=1&store_id=5&content=饭"));
		MarketCommodityActivity noodles = noodles(supermarket(main));
		click(noodles.findViewById(R.id.top_search));
		find(next(noodles, SearchActivity.class), "面");
		// From the noodles page, the search carries the supermarket's store_type 2, shop 6 and
		// small_type 100, the category that is open.
		waitFor(() -> requested(server, "store=0&store_type=2&store_id=6&small_type=100&content=面"));
	}

	// ---- helpers ----

	/** 佳佳超市's categories, from the home grid's supermarket tile and the shop list. */
	static MarketCategoryActivity supermarket(MainActivity main) throws Exception {
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 9, 9);
		ShopListActivity shops = next(main, ShopListActivity.class);
		ListView list = (ListView) shops.findViewById(R.id.shop_listview);
		// Waits for the shop list's 2 rows to load before opening the first one.
		waitFor(() -> rows(list) == 2);
		list.performItemClick(null, 0, 0);
		return next(shops, MarketCategoryActivity.class);
	}

	/** 仁心大药房's categories: no home tile lists drugstores (type 5), the search finds them. */
	static DrugstoreCategoryActivity drugstore(MainActivity main) throws Exception {
		click(main.findViewById(R.id.top_search));
		SearchActivity search = next(main, SearchActivity.class);
		find(search, "药");
		// The search for 药 returns 2 shops, and the first opens the drugstore categories.
		waitFor(() -> rows(goodsList(search)) == 2);
		goodsList(search).performItemClick(null, 0, 0);
		return next(search, DrugstoreCategoryActivity.class);
	}

	/** The instant noodles (category 100: 6 goods in 2 pages, brands 康师傅 and 统一). */
	static MarketCommodityActivity noodles(MarketCategoryActivity market) throws Exception {
		((GridView) market.findViewById(R.id.super_gridview_yjll)).performItemClick(null, 0, 0);
		MarketCommodityActivity goods = next(market, MarketCommodityActivity.class);
		// Returns only after the first page of 4 rows is in, so callers can read those rows at
		// once.
		waitFor(() -> rows(marketList(goods)) == 4);
		return goods;
	}

	static ListView marketList(MarketCommodityActivity goods) { return (ListView) goods.findViewById(R.id.supermarket_item_listview); }

	/** Opens the brand drop-down and returns its list. */
	static ListView brands(MarketCommodityActivity goods) {
		click(goods.findViewById(R.id.super_dropdown));
		// Takes the popup shown most recently in the application, which is the drop-down the click
		// just opened.
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		return (ListView) popup.getContentView().findViewById(R.id.listview);
	}

	static void find(SearchActivity search, String words) {
		((EditText) search.findViewById(R.id.search_content)).setText(words);
		// The words are set first and the search button clicked afterwards; click then drains the
		// looper.
		click(search.findViewById(R.id.btn_search_layout));
	}
}
