/*
 * Robolectric tests for the screens reached from MainActivity's centre tab: register, log in,
 * change password, messages, address book, version check and about. Each screen is opened by
 * clicking the centre tab and then a button, and the started activity is taken with next. Checks
 * rest on toasts, the app's login state, rows in the msg and addrdata tables, and the requests the
 * stub server logged. Server work runs on the app's pool, so tests wait with waitFor when a screen
 * finishes and with settle when it does not, before reading the results.
 */
package com.qualeno.peoplecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeno.AppTest;
import com.qualeno.util.PreferencesUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal centre's screens, each run from the centre tab of MainActivity. */
public class CentreTest extends AppTest {

	@Test
	public void registerOpensLoginAndRefusesATakenName() throws Exception {
		MainActivity main = startMain();
		RegisterActivity reg = fromCentre(main, R.id.btn_zhuce, RegisterActivity.class);
		type(reg, R.id.register_name, "张三");
		type(reg, R.id.register_pwd, "123");
		// While the repeat field is empty, performClick returns false: no click listener runs yet.
		assertFalse(reg.findViewById(R.id.register_btn).performClick());
		type(reg, R.id.register_pwd_again, "123");
		click(reg.findViewById(R.id.register_btn));
		// Registration goes through the server on a background task, so the test waits for the
		// screen to finish.
		waitFor(reg::isFinishing);
		assertEquals("注册成功,请登录", ShadowToast.getTextOfLatestToast());
		next(reg, LogoinActivity.class);

		RegisterActivity again = fromCentre(main, R.id.btn_zhuce, RegisterActivity.class);
		type(again, R.id.register_name, "张三");
		type(again, R.id.register_pwd, "456");
		type(again, R.id.register_pwd_again, "456");
		click(again.findViewById(R.id.register_btn));
		// Registering the same name again is refused with a toast, and the screen stays open.
		waitFor(() -> "用户名已经存在,请重新输入!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// Both attempts reached the server.
		assertEquals(2, sent("/register.php").size());
	}

	@Test
	public void logInKeepsTheUserAndShowsTheNameInTheCentre() throws Exception {
		// The controller is kept so backToMain can deliver the login screen's intent to this
		// MainActivity.
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		LogoinActivity login = register(main, "李四", "abc");
		logIn(login, "李四", "abd");
		// A failed login finishes nothing, so settle waits for the pool to drain before the toast
		// is read.
		settle();
		assertFalse(login.isFinishing());
		assertEquals("用户名或密码错误,请重新输入!", ShadowToast.getTextOfLatestToast());
		// A failed login leaves the login name empty.
		assertEquals("", app().getLoginName());

		logIn(login, "李四", "abc");
		backToMain(ctl, login);
		assertEquals("李四", app().getLoginName());
		// 1001 is the user ID the stub server returns for this login.
		assertEquals("1001", app().getLoginNameID());
		// Coming back from login selects the home tab, whose text takes the highlight colour.
		assertEquals(Color.parseColor("#F04C37"), ((TextView) main.findViewById(R.id.home_text)).getCurrentTextColor());
		click(main.findViewById(R.id.center_layout));
		// Once logged in, the centre shows the logged-in view and hides the register view.
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_login).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.view_register).getVisibility());
		assertEquals("李四", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void changePasswordNeedsTheOldOneAndSwapsThem() throws Exception {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctl.get();
		LogoinActivity login = register(main, "王五", "old1");
		logIn(login, "王五", "old1");
		backToMain(ctl, login);

		ChangePwdActivity change = fromCentre(main, R.id.layout_change_pwd, ChangePwdActivity.class);
		type(change, R.id.old_pwd, "bad");
		// The new password holds '&' and a space, so it must be encoded to arrive intact.
		type(change, R.id.new_pwd, "n&w 1");
		type(change, R.id.new_pwd1, "n&w 1");
		click(change.findViewById(R.id.change_btn));
		// A wrong old password is refused and the screen stays open.
		waitFor(() -> "修改失败,请重新修改!".equals(ShadowToast.getTextOfLatestToast()));
		// Only the old password is retyped; the new fields keep their text.
		type(change, R.id.old_pwd, "old1");
		click(change.findViewById(R.id.change_btn));
		waitFor(change::isFinishing);
		assertEquals("修改成功,请重新登录", ShadowToast.getTextOfLatestToast());

		LogoinActivity again = next(change, LogoinActivity.class);
		// The old password no longer works after the change.
		logIn(again, "王五", "old1");
		settle();
		assertFalse(again.isFinishing());
		logIn(again, "王五", "n&w 1");
		// The new password, with its '&' and space, logs in.
		waitFor(again::isFinishing);
	}

	@Test
	public void base64NameAndPasswordReachTheServerAsTyped() throws Exception {
		// "测试" encodes to 5rWL6K+V and "a??" to YT8/: '+' and '/' must survive the URL's decoding.
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		LogoinActivity login = register(ctl.get(), "测试", "a??");
		logIn(login, "测试", "a??");
		backToMain(ctl, login);
		assertEquals("测试", app().getLoginName());
		List<String> logins = sent("/login.php");
		assertEquals(1, logins.size());
		// The raw u value is URL-decoded and then Base64-decoded, and must give back the typed
		// name.
		assertEquals("测试", decode(URLDecoder.decode(rawParam(logins.get(0), "u"), StandardCharsets.UTF_8)));
		assertEquals("a??", decode(URLDecoder.decode(rawParam(logins.get(0), "p"), StandardCharsets.UTF_8)));
	}

	@Test
	public void messagesFetchesNewerOnesAndListsAllNewestFirst() throws Exception {
		// With MSG_ID at 1 the fetch asks for id=1, and one older message is already stored.
		PreferencesUtil.putString(app(), "MSG_ID", "1");
		ContentValues old = new ContentValues();
		old.put("uid", 1);
		old.put("content", "旧消息");
		app().getDBInstance().insert("msg", null, old);
		MainActivity main = startMain();
		AppMsgActivity msg = fromCentre(main, R.id.layout_msg, AppMsgActivity.class);
		ListView list = (ListView) msg.findViewById(R.id.listview_msg);
		// 3 rows are the two fetched messages plus the stored one.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(sent("/rmgs/controller/message.php").contains(
				"/rmgs/controller/message.php?action=select&page=1&id=1"));
		// MSG_ID moves up to the newest fetched id.
		assertEquals("3", PreferencesUtil.getString(app(), "MSG_ID"));
		String[] expected = {"春节期间照常配送，配送费不变。", "佳佳超市本周满50减5。", "旧消息"};
		for (int i = 0; i < 3; i++) {
			// Newest first, with the older stored message last.
			assertEquals(expected[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
	}

	@Test
	public void addressBookAddsEditsAndDeletes() throws Exception {
		MainActivity main = startMain();
		ActivityController<UserAddrActivity> book = openBook(main);
		UserAddrActivity addr = book.get();
		// An empty book shows only the placeholder.
		assertEquals(View.VISIBLE, addr.findViewById(R.id.no_addr_layout).getVisibility());
		addAddress(book, R.id.new_addr_btn, "赵六", "13800000001", "幸福路1号");
		assertEquals(View.VISIBLE, addr.findViewById(R.id.addr_layout).getVisibility());
		assertEquals(View.INVISIBLE, addr.findViewById(R.id.no_addr_layout).getVisibility());
		addAddress(book, R.id.btn_new_addr, "孙七", "13800000002", "幸福路2号");
		// A row shows the name and phone joined by four spaces.
		assertEquals("赵六    13800000001", rowText(addr, 0, R.id.addr_item_name_text));

		click(row(addr, 0).findViewById(R.id.addr_edit_img));
		// The book is paused while the edit screen is open and resumed afterwards, so it can
		// reload its rows on resume.
		book.pause();
		NewAddrActivity edit = next(addr, NewAddrActivity.class);
		assertEquals("幸福路1号", ((EditText) edit.findViewById(R.id.text_addr)).getText().toString());
		type(edit, R.id.text_addr, "幸福路9号");
		click(edit.findViewById(R.id.new_addr_btn));
		assertTrue(edit.isFinishing());
		book.resume();
		assertEquals("幸福路9号", rowText(addr, 0, R.id.addr_item_addr_text));

		// Deletes the second address.
		click(row(addr, 1).findViewById(R.id.addr_delete_img));
		ListView list = (ListView) addr.findViewById(R.id.list_addr);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("赵六    13800000001", rowText(addr, 0, R.id.addr_item_name_text));
		// Exactly one default is left after the delete.
		assertEquals(1, defaults().size());
	}

	@Test
	public void onlyOneAddressIsEverTheDefault() throws Exception {
		MainActivity main = startMain();
		ActivityController<UserAddrActivity> book = openBook(main);
		UserAddrActivity addr = book.get();
		addAddress(book, R.id.new_addr_btn, "甲", "1", "一号");
		addAddress(book, R.id.btn_new_addr, "乙", "2", "二号");
		// The address added last becomes the only default.
		assertEquals(List.of("乙"), defaults());

		// Tapping row 0's mark moves the default to 甲 and clears it from 乙.
		click(row(addr, 0).findViewById(R.id.addr_listview_item_img));
		assertEquals(List.of("甲"), defaults());
		// The mark's drawable follows the stored default.
		assertEquals(R.drawable.icon_checked,
				shadowOf(row(addr, 0).findViewById(R.id.addr_listview_item_img).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.icon_uncheck,
				shadowOf(row(addr, 1).findViewById(R.id.addr_listview_item_img).getBackground()).getCreatedFromResId());

		click(row(addr, 1).findViewById(R.id.addr_listview_item_img));
		assertEquals(List.of("乙"), defaults());
	}

	@Test
	public void versionCheckClosesItsWaitDialog() {
		MainActivity main = startMain();
		click(main.findViewById(R.id.center_layout));
		click(main.findViewById(R.id.layout_new_version));
		// The version check shows a progress dialog that is closed again by the time the click
		// returns.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		assertTrue(ShadowDialog.getShownDialogs().contains(wait));
		assertFalse(wait.isShowing());
	}

	@Test
	public void aboutOpensAndItsBackButtonCloses() {
		MainActivity main = startMain();
		AboutActivity about = fromCentre(main, R.id.layout_about, AboutActivity.class);
		click(about.findViewById(R.id.top_back));
		assertTrue(about.isFinishing());
	}

	// ---- helpers ----

	private static <T extends Activity> T fromCentre(MainActivity main, int button, Class<T> type) {
		// Opens the centre tab first so the button is on screen.
		click(main.findViewById(R.id.center_layout));
		click(main.findViewById(button));
		return next(main, type);
	}

	private static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Registers through the centre tab; returns the login screen the register screen opens. */
	private static LogoinActivity register(MainActivity main, String name, String pwd) throws Exception {
		RegisterActivity reg = fromCentre(main, R.id.btn_zhuce, RegisterActivity.class);
		type(reg, R.id.register_name, name);
		type(reg, R.id.register_pwd, pwd);
		type(reg, R.id.register_pwd_again, pwd);
		click(reg.findViewById(R.id.register_btn));
		waitFor(reg::isFinishing);
		// Registration succeeds only after the server replies; the login screen it opens is
		// returned.
		return next(reg, LogoinActivity.class);
	}

	private static void logIn(LogoinActivity login, String name, String pwd) {
		type(login, R.id.login_name, name);
		type(login, R.id.login_pwd, pwd);
		click(login.findViewById(R.id.login_btn));
	}

	/** Waits for the login to finish and hands its intent to the running MainActivity. */
	private static void backToMain(ActivityController<MainActivity> ctl, LogoinActivity login) throws Exception {
		waitFor(login::isFinishing);
		// The login screen asks for MainActivity with JSON_ID "0".
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("0", intent.getSerializableExtra(JsonCommon.JSON_ID));
		// Delivers the intent to the running MainActivity, then idles so it is handled.
		ctl.newIntent(intent);
		idle();
	}

	/** Waits until the app's pool has run every task it was given, then handles what they posted. */
	private static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) app().getExePoolInstance();
		waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		idle();
	}

	private List<String> sent(String path) {
		List<String> out = new ArrayList<>();
		for (String request : server.requests()) {
			// Matching path plus "?" keeps only requests to that exact path that carry a query.
			if (request.startsWith(path + "?")) {
				out.add(request);
			}
		}
		return out;
	}

	private static String rawParam(String request, String key) {
		// Splits the query without decoding it, so '+', '/' and %-escapes stay as sent; returns
		// null if the key is absent.
		for (String part : request.substring(request.indexOf('?') + 1).split("&")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static String decode(String base64) {
		// Decodes standard Base64 to UTF-8 text.
		return new String(java.util.Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static ActivityController<UserAddrActivity> openBook(MainActivity main) {
		click(main.findViewById(R.id.center_layout));
		click(main.findViewById(R.id.layout_addr));
		// Checks the centre started UserAddrActivity, then builds it from that intent under a
		// controller the tests can pause and resume.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserAddrActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(UserAddrActivity.class, intent).setup();
	}

	/** Opens the new-address screen from the book, fills it in and saves, then resumes the book. */
	private static void addAddress(ActivityController<UserAddrActivity> book, int button, String name,
			String phone, String addr) {
		click(book.get().findViewById(button));
		book.pause();
		NewAddrActivity add = next(book.get(), NewAddrActivity.class);
		type(add, R.id.text_Consignee, name);
		type(add, R.id.text_phone, phone);
		// With the address still empty, the save button has no click listener to run.
		assertFalse(add.findViewById(R.id.new_addr_btn).performClick());
		type(add, R.id.text_addr, addr);
		click(add.findViewById(R.id.new_addr_btn));
		// Saving finishes the new-address screen before the book resumes.
		assertTrue(add.isFinishing());
		book.resume();
	}

	private static View row(UserAddrActivity addr, int position) {
		ListView list = (ListView) addr.findViewById(R.id.list_addr);
		// Builds a new row view with no view to reuse, so it shows the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	private static String rowText(UserAddrActivity addr, int position, int id) {
		return ((TextView) row(addr, position).findViewById(id)).getText().toString();
	}

	/** Names of the stored addresses marked as the default. */
	private static List<String> defaults() {
		List<String> names = new ArrayList<>();
		Cursor c = app().getDBInstance().findAll("addrdata", null, null);
		while (c.moveToNext()) {
			// A value of 1 in _defaut marks the default address.
			if (c.getInt(c.getColumnIndex("_defaut")) == 1) {
				names.add(c.getString(c.getColumnIndex("name")));
			}
		}
		c.close();
		return names;
	}
}
