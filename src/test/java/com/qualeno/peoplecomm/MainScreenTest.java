/*
 * Robolectric tests of MainActivity's frame: tab switching, reopening on a tab through an id
 * extra, the city drop-down and its server switch, the location fix, the service-call dialog and
 * the double back press that exits. A Geocoder shadow returns whatever address list a test puts in
 * its static field, so the location test controls what the fix resolves to. Several tests first
 * store MSG_ID "3" so that no message dialog covers the dialogs they read. Process-wide state such
 * as BottomButton's server host and phone numbers is read or changed directly on its single
 * instance.
 */
package com.qualeno.peoplecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qualeno.AppTest;
import com.qualeno.bottombtn.BottomButton;
import com.qualeno.stub.ShopServer;
import com.qualeno.util.PreferencesUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = MainScreenTest.TownGeocoder.class)
public class MainScreenTest extends AppTest {

	/** The device's geocoder: answers the address a test sets. */
	@Implements(Geocoder.class)
	public static class TownGeocoder {
		/**
		 * This field is static and shared by every test run with this shadow. It starts empty, so
		 * by default a location fix resolves to no address.
		 */
		static List<Address> addresses = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return addresses;
		}
	}

	private static TextView text(MainActivity main, int id) {
		return (TextView) main.findViewById(id);
	}

	@Test
	public void tabsSwitchPagesAndReopenWithAnIdExtra() {
		// The controller is kept so that later intents and the teardown reach this same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main.findViewById(R.id.indent_layout));
		assertEquals("我的订单", text(main, R.id.top_view_text).getText().toString());
		// Leaving the home tab swaps the home header for the shared header whose title names the
		// page.
		assertEquals(View.VISIBLE, main.findViewById(R.id.other_top_view).getVisibility());
		assertEquals(Color.parseColor("#F04C37"), text(main, R.id.indent_text).getCurrentTextColor());
		assertEquals(Color.parseColor("#484848"), text(main, R.id.home_text).getCurrentTextColor());
		assertEquals(R.drawable.menu_indent_down,
				shadowOf(main.findViewById(R.id.indent_image).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.menu_home_up,
				shadowOf(main.findViewById(R.id.home_image).getBackground()).getCreatedFromResId());
		click(main.findViewById(R.id.trolley_layout));
		assertEquals("购物车", text(main, R.id.top_view_text).getText().toString());
		click(main.findViewById(R.id.center_layout));
		assertEquals("个人中心", text(main, R.id.top_view_text).getText().toString());
		// The centre tab shows its register button and hides the home grid; going back home
		// reverses both.
		assertTrue(main.findViewById(R.id.btn_zhuce).isShown());
		assertFalse(main.findViewById(R.id.gridview).isShown());
		click(main.findViewById(R.id.home_layout));
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_top_view).getVisibility());
		assertTrue(main.findViewById(R.id.gridview).isShown());
		assertFalse(main.findViewById(R.id.btn_zhuce).isShown());

		// The id extra is the tab index (0 home … 3 centre). The ids run in reverse so that each
		// one moves the selection away from the last.
		for (String id : new String[] {"3", "2", "1", "0"}) {
			Intent intent = new Intent(main, MainActivity.class);
			intent.putExtra(JsonCommon.JSON_ID, id);
			controller.newIntent(intent);
			idle();
			int[] texts = {R.id.home_text, R.id.indent_text, R.id.trolley_text, R.id.center_text};
			// For example, id "2" parses to 2 and indexes trolley_text, which must turn red.
			assertEquals(Color.parseColor("#F04C37"), text(main, texts[Integer.parseInt(id)]).getCurrentTextColor());
		}
		controller.pause().stop().destroy(); // the process-wide tab table lets go of the screen's views
		// mTexts holds the tab text views process-wide, so after destroy its first slot must be
		// null.
		assertNull(BottomButton.getInstance().mTexts[0]);
	}

	@Test
	public void tappingTheSelectedTabAgainDoesNothing() {
		MainActivity main = startMain();
		click(main.findViewById(R.id.center_layout));
		TextView title = text(main, R.id.top_view_text);
		// The title is blanked so that any redraw from a second tap would show up; the title
		// staying blank proves the tap did nothing.
		title.setText("");
		click(main.findViewById(R.id.center_layout));
		assertEquals("", title.getText().toString());
	}

	@Test
	public void cityDropDownPicksTheSecondServerAndNumber() throws Exception {
		ShopServer second = ShopServer.start();
		try {
			// BottomButton's host is process-wide, so every screen opened from here on talks to
			// the second server. The finally block stops that server.
			BottomButton.getInstance().g_strXMIP = second.host();
			PreferencesUtil.putString(app(), "MSG_ID", "3");	// no message dialog in between
			MainActivity main = startMain();
			click(main.findViewById(R.id.dropdown));
			PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
			ListView list = (ListView) popup.getContentView().findViewById(R.id.listview);
			// The drop-down lists two cities here, and the second one is 黑山.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("黑山", list.getAdapter().getItem(1).toString());
			list.performItemClick(null, 1, 1);
			idle();
			assertFalse(popup.isShowing());
			assertEquals("黑山", text(main, R.id.spinner_city).getText().toString());
			// Picking row 1 stores city_id 1. The default of 0 makes sure the 1 was really
			// written.
			assertEquals(1, PreferencesUtil.getInt(main, "city_id", 0));

			click(main.findViewById(R.id.top_phone));
			// With city 1 chosen, the service dialog offers strHSPhone instead of strPhone.
			assertEquals("拨打客服电话:" + BottomButton.getInstance().strHSPhone,
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// Screens opened from now on ask the second server, the message list too.
			startMain();
			// The message and advertisement requests now reach the second server, which shows the
			// host change holds for new screens.
			waitFor(() -> second.requests().toString().contains("/rmgs/controller/message.php?action=select&page=1&id="));
			assertTrue(second.requests().toString().contains("advertisement.php"));

			click(main.findViewById(R.id.dropdown));
			ListView again = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
			again.performItemClick(null, 0, 0);
			// The default of 1 makes sure the 0 read back was stored by picking row 0.
			assertEquals(0, PreferencesUtil.getInt(main, "city_id", 1));
		} finally {
			second.stop();
		}
	}

	@Test
	public void locationFixAddsTheAddressAndSetsTheCity() {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(41.69);
		fix.setLongitude(122.12);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The network provider reports this fix as its last known location; the Geocoder shadow
		// then turns it into the address set below.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setAddressLine(0, "辽宁省锦州市黑山县中心街1号");
		TownGeocoder.addresses = Collections.singletonList(address);

		MainActivity main = startMain();
		idle();
		// The full address line replaces the city label. It contains the second city's name, and
		// city_id becomes 1.
		assertEquals("辽宁省锦州市黑山县中心街1号", text(main, R.id.spinner_city).getText().toString());
		assertEquals(1, PreferencesUtil.getInt(main, "city_id", 0));
		click(main.findViewById(R.id.dropdown));
		ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		// The resolved address is added at row 0, ahead of the two cities, which makes 3 rows.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("辽宁省锦州市黑山县中心街1号", list.getAdapter().getItem(0).toString());
	}

	@Test
	public void serviceCallDialsTheCityNumberOnlyWhenConfirmed() {
		PreferencesUtil.putString(app(), "MSG_ID", "3");	// no message dialog in between
		MainActivity main = startMain();
		click(main.findViewById(R.id.top_phone));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打客服电话:" + BottomButton.getInstance().strPhone, shadowOf(dialog).getMessage().toString());
		// Cancelling must start nothing; only the positive button places the call.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main.findViewById(R.id.top_phone));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes straight to ACTION_CALL with a tel: URI of strPhone, the number shown in
		// the dialog.
		assertEquals("tel:" + BottomButton.getInstance().strPhone, call.getDataString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		MainActivity main = startMain();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press returns false, shows the press-again toast and does not finish.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The app ends the whole process after finishing: the test keeps its own process alive.
		SecurityManager previous = System.getSecurityManager();
		// The manager turns System.exit into a SecurityException carrying the status, so the
		// second press can be seen without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			// This line is reached only if the second press did not call System.exit.
			throw new AssertionError("the process did not exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		// Finishing comes before the exit call, so the activity is already finishing when the
		// exception escapes.
		assertTrue(main.isFinishing());
	}
}
