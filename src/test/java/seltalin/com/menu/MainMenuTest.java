/*
 * Robolectric tests of MainMenuFromClassActivity: its count labels for the device library and for
 * stored online favourites and playlists, the popup menu's Settings entry, and the online-music
 * entry that depends on network state. Each test starts from Host.freshDatabase. Counts are read
 * only after waiting for the online playlist label to change from "-", so the background count has
 * filled the labels first; opened screens are checked through the next started activity.
 */
package seltalin.com.menu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;
import seltalin.com.database.MusicDatabase;
import seltalin.com.main.SettingsActivity;
import seltalin.com.mp3online.OnlineTopMusicActivity;
import seltalin.com.mp3online.PlaylistItem;
import seltalin.com.mp3online.Track;
import seltalin.com.view.NoNetWorkConnectionAlert;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshDatabase() {
		Host.freshDatabase();
	}

	@Test
	public void showsTheCountsOfTheDeviceLibraryAndOfStoredOnlineMusicEachTimeItShows() {
		// The fake library's three songs, two albums, two artists and one playlist give the
		// offline counts below.
		FakeMediaStore.install(new File("/sdcard/Music"));
		MusicDatabase db = MusicDatabase.getInstance(app);
		db.insertFavor(track("http://a/1.mp3"));
		db.insertFavor(track("http://a/2.mp3"));
		db.insertPlaylist(new PlaylistItem("Road"));

		ActivityController<MainMenuFromClassActivity> shown = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup();
		MainMenuFromClassActivity menu = shown.get();
		// The wait ends once the online playlist count replaces "-", after which the other labels
		// are read.
		Host.idleUntil(() -> !"-".equals(text(menu, R.id.playlist_online_music_num)));

		// The total counts the three device songs only, not the two stored favourites.
		assertEquals("3", text(menu, R.id.total_number_songs_tv));
		assertEquals("3", text(menu, R.id.offline_music_num));
		assertEquals("1", text(menu, R.id.offline_music_playlist_num));
		assertEquals("2", text(menu, R.id.offline_music_album_num));
		assertEquals("2", text(menu, R.id.offline_music_artist_num));
		assertEquals("2", text(menu, R.id.online_favorite_music_storage_num));
		assertEquals("1", text(menu, R.id.playlist_online_music_num));

		// back from a screen that added a favourite and a playlist
		db.insertFavor(track("http://a/3.mp3"));
		db.insertPlaylist(new PlaylistItem("Trip"));
		// Driving the controller through pause, stop, restart, start and resume shows the menu
		// again, so the counts must be reloaded on showing, not only on creation.
		shown.pause().stop().restart().start().resume();
		// Waits on the playlist label reaching 2, since it first still shows 1 from the earlier
		// load.
		Host.idleUntil(() -> "2".equals(text(menu, R.id.playlist_online_music_num)));
		assertEquals("3", text(menu, R.id.online_favorite_music_storage_num));
	}

	@Test
	public void menuActionOpensThePopupWhoseEntryOpensSettings() {
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		// Idles so work posted during setup has run before the click.
		shadowOf(getMainLooper()).idle();

		menu.findViewById(R.id.action_main_menu).performClick();
		shadowOf(getMainLooper()).idle();
		// The popup is the application's latest PopupWindow, and its content view is the entries
		// list.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView entries = (ListView) popup.getContentView();
		assertEquals("Settings", entries.getAdapter().getItem(0).toString());
		// A null view at position 0 is enough to run the item listener.
		entries.performItemClick(null, 0, 0);

		// Host.next is given the screen that must open next.
		Host.next(SettingsActivity.class);
	}

	@Test
	public void onlineMusicOpensTheGenresOrWithoutANetworkTheAlert() {
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();

		menu.findViewById(R.id.online_music_feauture_background).performClick();
		// With the default network up, the click opens the genres screen.
		assertEquals(OnlineTopMusicActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With no active network info the same click opens the alert instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu.findViewById(R.id.online_music_feauture_background).performClick();
		assertEquals(NoNetWorkConnectionAlert.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private static Track track(String uri) {
		// The title is the URI too, so each stored favourite has a distinct, non-empty title.
		Track track = new Track();
		track.setUri(uri);
		track.setTitle(uri);
		return track;
	}

	private static String text(MainMenuFromClassActivity menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}
}
