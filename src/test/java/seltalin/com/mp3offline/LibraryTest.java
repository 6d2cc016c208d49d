/*
 * Robolectric tests of the offline library pages in SeltaLinMp3OfflineActivity, the main menu
 * entries that open them, and playing an album from its page. rows, row and assertRows read a
 * page's library_list through its adapter, building each row view to take its text, and are public
 * so other test classes can use them. assertRows waits for the page to fill; when the wait fails
 * it compares expected names with what is shown, so the failure reports both lists.
 */
package seltalin.com.mp3offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;
import seltalin.com.main.MiniPlaybackActivity;
import seltalin.com.main.PlaybackMusicService;
import seltalin.com.menu.MainMenuFromClassActivity;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Host.reset();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The names a library page shows now. */
	public static List<String> rows(Activity page) {
		ListView list = (ListView) page.findViewById(R.id.library_list);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(text(adapter.getView(i, null, list), R.id.text));
		return names;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row of a library page named name. */
	public static View row(Activity page, String name) {
		ListView list = (ListView) page.findViewById(R.id.library_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.text).equals(name))
				return row;
		}
		// The message lists the rows shown, which tells a missing name from a page not yet loaded.
		throw new AssertionError("no row " + name + " in " + rows(page));
	}

	/** Waits for a library page to show exactly these names. */
	public static void assertRows(Activity page, String... names) {
		try {
			// Waits until the page shows these names in this order; the same names in another
			// order don't match.
			Host.idleUntil(() -> rows(page).equals(Arrays.asList(names)));
		} catch (AssertionError e) {
			// On timeout the equals check reports the difference; the original error is rethrown
			// only if the lists happen to match at that moment.
			assertEquals(Arrays.asList(names), rows(page));
			throw e;
		}
	}

	@Test
	public void mainMenuCountsAnEmptyLibraryAsZero() {
		// Without a MediaStore every offline count is 0.
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		Host.idleUntil(() -> !text(menu, R.id.playlist_online_music_num).equals("-"));
		assertEquals("0", text(menu, R.id.offline_music_num));
		assertEquals("0", text(menu, R.id.offline_music_artist_num));
	}

	@Test
	public void menuItemsOpenTheirLibraryPages() throws Exception {
		FakeMediaStore.install(tmp.getRoot());
		// A storage folder with one subfolder and one file becomes the external storage directory,
		// which the storage page lists as Music and song.mp3.
		File storage = tmp.newFolder("storage");
		new File(storage, "Music").mkdir();
		new File(storage, "song.mp3").createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();

		// Each pair is the menu entry to click and the names its page must show; the artist, album
		// and song pages list their names alphabetically.
		Object[][] pages = {
				{ R.id.music_artist_menuitem_layout, new String[] { "Anna Blue", "Ben Stone" } },
				{ R.id.music_album_menuitem_layout, new String[] { "Highway", "Sunrise" } },
				{ R.id.off_music_songs_menuitem_layout, new String[] { "Evening Rain", "Morning Light", "Night Drive" } },
				{ R.id.music_playlist_menuitem_layout, new String[] { "Road Trip" } },
				{ R.id.music_storage_menuitem_layout, new String[] { "Music", "song.mp3" } },
				// the offline feature opens the page last chosen
				{ R.id.offline_music_feauture_background, new String[] { "Music", "song.mp3" } } };
		for (Object[] page : pages) {
			menu.findViewById((Integer) page[0]).performClick();
			// Each click opens a new page activity, which Host.next returns.
			assertRows(Host.next(SeltaLinMp3OfflineActivity.class), (String[]) page[1]);
		}
	}

	@Test
	public void tappingAnAlbumPlaysItsSongs() {
		FakeMediaStore.install(tmp.getRoot());
		// library_page 1 makes the page open on albums, as the row names show.
		PlaybackMusicService.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("library_page", 1).commit();
		SeltaLinMp3OfflineActivity page = Robolectric.buildActivity(SeltaLinMp3OfflineActivity.class).setup().get();
		assertRows(page, "Highway", "Sunrise");
		((EditText) page.findViewById(R.id.library_filter)).setText("SUN");
		assertRows(page, "Sunrise");

		row(page, "Sunrise").findViewById(R.id.text).performClick();
		// The click starts the service, which plays only after Host delivers the start.
		Host.deliverServices();
		PlaybackMusicService service = Host.service(PlaybackMusicService.class);
		assertEquals("Morning Light", service.getSong(0).title);
		assertEquals("Evening Rain", service.getSong(1).title);
		// the queue wraps after the album's two songs
		assertEquals("Morning Light", service.getSong(2).title);
		// Playing from the library also opens the mini player.
		Host.next(MiniPlaybackActivity.class);
	}
}
