/*
 * Robolectric test of the two home-screen widgets, FourWhiteWidget and OneCellWidget, placed
 * through a shadow AppWidgetManager. Playback commands go to PlaybackMusicService, and each placed
 * widget's views are read back to check title, artist, cover and button icons. Taps on widget
 * buttons send to the service and Host delivers them before the views are checked, so each
 * assertion sees the update that command caused.
 */
package seltalin.com.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HomeScreen.class)
public class WidgetsTest {
	/** The home screen's part: an update sent for a provider redraws each of its placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// getAppWidgetIds gives the ids createWidget made for this provider class, so
			// getViewFor returns the redrawn views for each.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set at the start of the test from the AppWidgetManager's shadow; every helper below reads
	 * it.
	 */
	private HomeScreen home;

	@After
	public void tearDown() {
		Host.reset();
	}

	private String text(int widget, int id) {
		return ((TextView) home.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private int image(int widget, int id) {
		// Returns the resource id the drawable was created from, so icons compare against
		// R.drawable constants.
		return shadowOf(((ImageView) home.getViewFor(widget).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** A tap on a widget's button, then the device delivering what it sends. */
	private void tap(int widget, int id) {
		home.getViewFor(widget).findViewById(id).performClick();
		Host.deliverServices();
	}

	@Test
	public void bothWidgetsFollowTheSongAndTheirButtonsDriveTheService() throws Exception {
		home = Shadow.extract(AppWidgetManager.getInstance(app));
		int four = home.createWidget(FourWhiteWidget.class, R.layout.four_white_widget);
		int one = home.createWidget(OneCellWidget.class, R.layout.one_cell_widget);
		// Before any song plays, the four-cell widget shows the app name in its artist field.
		assertEquals(app.getString(R.string.app_name), text(four, R.id.artist));

		FakeMediaStore.install(tmp.getRoot());
		// The cover is registered before playing so the first update can show it.
		PlaybackMusicServiceTest.albumArt(FakeMediaStore.ALBUM_SUNRISE);
		PlaybackMusicServiceTest.play(1, FakeMediaStore.ALBUM_SUNRISE);
		assertEquals("Morning Light", text(four, R.id.title));
		assertEquals("Anna Blue", text(four, R.id.artist));
		assertEquals(View.VISIBLE, home.getViewFor(four).findViewById(R.id.cover).getVisibility());
		// While playing, the four-cell widget shows widget_pause and the one-cell widget
		// hidden_pause.
		assertEquals(R.drawable.widget_pause, image(four, R.id.play_pause));
		assertEquals("Morning Light", text(one, R.id.title));
		assertEquals(R.drawable.hidden_pause, image(one, R.id.play_pause));

		tap(four, R.id.next);
		assertEquals("Evening Rain", text(four, R.id.title));
		assertEquals("Evening Rain", text(one, R.id.title));
		// A play_pause tap on the one-cell widget pauses, and both widgets switch to their play
		// icons.
		tap(one, R.id.play_pause);
		assertEquals(R.drawable.widget_play, image(four, R.id.play_pause));
		assertEquals(R.drawable.hidden_play, image(one, R.id.play_pause));

		// with "double_tap" (taken up at the next update) the one-cell widget's buttons act on a
		// second tap within 400 ms
		PlaybackMusicService.getSettings(app).edit().putBoolean("double_tap", true).commit();
		// Previous goes back to Morning Light, and the update it causes makes the widgets take up
		// double_tap.
		tap(four, R.id.previous);
		tap(one, R.id.next);
		// 500 ms exceeds the 400 ms window, so the next tap counts as a new first tap and Morning
		// Light stays.
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		tap(one, R.id.next);
		assertEquals("Morning Light", text(one, R.id.title));
		// No time passes before this tap, so it is the second within the window and moves to
		// Evening Rain.
		tap(one, R.id.next);
		assertEquals("Evening Rain", text(four, R.id.title));
	}
}
