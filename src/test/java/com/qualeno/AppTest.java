/*
 * Base class for Robolectric app tests. Before each test it starts a ShopServer and points both
 * BottomButton addresses at it. After each test it stops the thread pool, then the server, then
 * clears the DBManager singleton. Subclasses drive screens with startMain, next and click, which
 * drain the main looper, and waitFor polls until the pool threads have answered.
 */
package com.qualeno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.KwaeApplication;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.stub.ShopServer;
import com.qualeno.util.DBManager;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in, points the app at it, and starts screens as Android does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		BottomButton.getInstance().g_strIP = server.host();
		BottomButton.getInstance().g_strXMIP = server.host();
	}

	@After
	public void stopAll() throws Exception {
		ExecutorService pool = app().getExePoolInstance();
		// The pool is interrupted and given up to 10 seconds to finish before the server stops, so
		// this test's request and image threads do not outlive it.
		pool.shutdownNow();
		pool.awaitTermination(10, TimeUnit.SECONDS);
		server.stop();
		Field instance = DBManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static instance makes the next test's getInstance build a new helper on
		// that test's application instead of reusing this one.
		instance.set(null, null);
	}

	protected static KwaeApplication app() {
		return (KwaeApplication) RuntimeEnvironment.getApplication();
	}

	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity that {@code from} asked for, with its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// The started intent must target exactly the class asked for; the assertion message names
		// the class that was actually started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(View view) {
		// performClick returns false when the view has no click listener, so clicking an inert
		// view fails the test; the looper then runs whatever the click posted.
		assertTrue(view.performClick());
		idle();
	}

	/** A trolley row as the goods screens write it. */
	protected static void trolleyRow(String indentid, int cid, String cname, String price, int count) {
		ContentValues v = new ContentValues();
		v.put("indentid", indentid);
		v.put("tid", 1);
		v.put("tname", "外卖");
		v.put("sid", 1);
		v.put("sname", "shop");
		v.put("cid", cid);
		v.put("cname", cname);
		v.put("url", "http://127.0.0.1:1/pic/x.png");
		v.put("count", count);
		v.put("price", price);
		app().getDBInstance().insert("trolleydata", null, v);
	}

	protected static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row view on each call instead of
		// reusing the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Lets the pool threads and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 500 rounds of 20 ms, about 10 seconds. Each round drains the main looper
		// before checking, so callbacks posted by pool threads count.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
