/*
 * Runs the app's home screen under Robolectric against a local ShopServer and prints what the
 * screen shows; it asserts nothing. The server starts first, and its host goes into both
 * BottomButton address fields before MainActivity is built. The main looper is then drained in
 * short steps so that posted work can land. Finally the screen's views are read and printed, and
 * the server is stopped.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeno.bottombtn.BottomButton;
import com.qualeno.peoplecomm.MainActivity;
import com.qualeno.peoplecomm.R;
import com.qualeno.stub.ShopServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would (Robolectric plays Android's part): the server stand-in on
 * 127.0.0.1, then MainActivity, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start();
		// Both address fields are set before buildActivity, so they already hold the local host
		// when MainActivity's setup runs.
		BottomButton.getInstance().g_strIP = server.host();
		BottomButton.getInstance().g_strXMIP = server.host();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.ll);
		// Polls for at most 300 passes of 20 ms, about 6 seconds, and stops early only once some
		// dialog has appeared; if no dialog appears, the full time is spent.
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("City:     " + ((TextView) main.findViewById(R.id.spinner_city)).getText());
		System.out.println("Ads:      " + dots.getChildCount());
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid item is a map whose "ItemText" entry is its label; each label is followed
			// by one space.
			labels.append(((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText")).append(' ');
		}
		System.out.println("Grid:     " + labels);
		int[] tabs = {R.id.home_text, R.id.indent_text, R.id.trolley_text, R.id.center_text};
		for (int id : tabs) {
			TextView tab = (TextView) main.findViewById(id);
			// A tab is marked selected only when its current text colour equals exactly
			// 0xFFF04C37.
			System.out.println("Tab:      " + tab.getText() + (tab.getCurrentTextColor() == 0xFFF04C37 ? "  (selected)" : ""));
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("Message:  " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
		server.stop();
	}
}
