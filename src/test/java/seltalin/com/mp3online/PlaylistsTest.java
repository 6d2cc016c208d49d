/*
 * Robolectric tests of playlists and favourites. ListPlaylistDialog adds a given Track to a
 * playlist, either chosen from its list or first created through CreateNewPlaylistActivity.
 * OnlinePlayListActivity plays a chosen playlist, and the favourites screen plays a saved
 * favourite. Rows are stored through MusicDatabase and read back by the activities. The tracks
 * come from OnlinePlayerTest.tracks, so their media is registered and
 * OnlinePlayerTest.assertPlaying can check the service. Each test reuses OnlinePlayerTest's reset
 * of the static player and database, and ends with Host.reset().
 */
package seltalin.com.mp3online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import seltalin.com.Host;
import seltalin.com.database.MusicDatabase;
import seltalin.com.menu.MainMenuFromClassActivity;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		// A throwaway OnlinePlayerTest runs its @Before body, clearing the static player, state
		// and database here too.
		new OnlinePlayerTest().fresh();
	}

	@After
	public void forget() {
		Host.reset();
	}

	@Test
	public void addTwoTracksToANewPlaylistAndPlayItFromTheMenu() {
		ArrayList<Track> tracks = OnlinePlayerTest.tracks(2, 60000);
		ActivityController<ListPlaylistDialog> dialog = dialog(tracks.get(0));
		// With no playlists yet, the dialog shows its empty state.
		Host.idleUntil(() -> dialog.get().findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
		dialog.get().findViewById(R.id.create_new_online_playlist_btn).performClick();
		CreateNewPlaylistActivity create = Host.next(CreateNewPlaylistActivity.class);
		// Saving with an empty name keeps the create screen open. Once a name is typed, saving
		// finishes it.
		create.findViewById(R.id.save_new_playlist).performClick();
		assertFalse(create.isFinishing());
		((EditText) create.findViewById(R.id.edit_new_playlist_name)).setText("Road");
		create.findViewById(R.id.save_new_playlist).performClick();
		assertTrue(create.isFinishing());
		// The dialog is paused and resumed, as when the create screen closes over it. Its list
		// must then show the new playlist.
		dialog.pause().resume();
		Host.idleUntil(() -> dialog.get().findViewById(R.id.empty_state).getVisibility() == View.GONE);
		// Track 0 goes into row 0, the new playlist, and a second dialog adds track 1 to the same
		// row.
		tap(dialog.get(), 0);
		tap(dialog(tracks.get(1)).get(), 0);

		Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get()
				.findViewById(R.id.music_online_playlist_menuitem_layout).performClick();
		OnlinePlayListActivity playlists = Host.next(OnlinePlayListActivity.class);
		ListView rows = (ListView) playlists.findViewById(R.id.list_playlist_id);
		Host.idleUntil(() -> rows.getCount() == 1);
		// The only playlist opens the player on track 0, and next moves to track 1, the order they
		// were added.
		rows.performItemClick(null, 0, 0);
		Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		OnlinePlayerMusicFragmentAct player = Host.next(OnlinePlayerMusicFragmentAct.class);
		OnlinePlayerTest.assertPlaying("http://t/0");
		player.findViewById(R.id.next).performClick();
		OnlinePlayerTest.assertPlaying("http://t/1");
	}

	@Test
	public void aTrackGoesToTheTappedPlaylistAndAnEmptyPlaylistSaysSo() {
		MusicDatabase db = MusicDatabase.getInstance(app);
		// Two playlists. The tap on row 1 adds the track to Second only.
		db.insertPlaylist(new PlaylistItem("First"));
		db.insertPlaylist(new PlaylistItem("Second"));
		ArrayList<Track> tracks = OnlinePlayerTest.tracks(1, 60000);
		tap(dialog(tracks.get(0)).get(), 1);

		OnlinePlayListActivity playlists = Robolectric.buildActivity(OnlinePlayListActivity.class).setup().get();
		ListView rows = (ListView) playlists.findViewById(R.id.list_playlist_id);
		Host.idleUntil(() -> rows.getCount() == 2);
		// Row 1, Second, holds the track and plays it.
		rows.performItemClick(null, 1, 0);
		Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Host.next(OnlinePlayerMusicFragmentAct.class);
		OnlinePlayerTest.assertPlaying("http://t/0");

		// Row 0, First, got no track, so it shows a toast and starts nothing.
		rows.performItemClick(null, 0, 0);
		Host.idleUntil(() -> "Empty playlist".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theFavouriteItemListsTheFavouritesAndATapPlaysOne() {
		ArrayList<Track> tracks = OnlinePlayerTest.tracks(2, 60000);
		MusicDatabase.getInstance(app).insertFavor(tracks.get(0));
		tracks.get(1).setGenre(null); // a track with no genre is saved, and found saved again
		// insertFavor returns resultSaved for a new track and resultExists for a repeat.
		assertEquals(MusicDatabase.resultSaved, MusicDatabase.getInstance(app).insertFavor(tracks.get(1)));
		assertEquals(MusicDatabase.resultExists, MusicDatabase.getInstance(app).insertFavor(tracks.get(1)));

		Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get()
				.findViewById(R.id.music_online_favorite_menuitem_layout).performClick();
		OnlineFavoriteSongActivity favourites = Host.next(OnlineFavoriteSongActivity.class);
		ListView rows = (ListView) favourites.findViewById(R.id.online_favorite_songs_list);
		Host.idleUntil(() -> rows.getCount() == 2);
		// Row 1 is the second favourite saved, so rows follow insertion order.
		rows.performItemClick(null, 1, 0);
		Host.next(OnlinePlayerMusicFragmentAct.class);
		OnlinePlayerTest.assertPlaying("http://t/1");
	}

	private ActivityController<ListPlaylistDialog> dialog(Track track) {
		Intent intent = new Intent(app, ListPlaylistDialog.class).putExtra("track", track);
		// The track goes as a parcelable extra, as the row actions send it.
		return Robolectric.buildActivity(ListPlaylistDialog.class, intent).setup();
	}

	/** Waits for the dialog's playlists, then taps the row, which adds the track and closes it. */
	private void tap(ListPlaylistDialog dialog, int row) {
		// The dialog's list fills later, so the test waits until the row exists. isFinishing right
		// after the tap shows the dialog closed itself.
		Host.idleUntil(() -> dialog.getListView().getCount() > row);
		dialog.getListView().performItemClick(null, row, 0);
		assertTrue(dialog.isFinishing());
	}
}
