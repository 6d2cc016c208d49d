/*
 * Robolectric tests of the online chart screens. A genre button opens the chart of that genre,
 * whose trackLoader task fills a list of Track rows. Tapping a row opens a popup whose entries
 * play the track, save it as a favourite, pass it to the playlist dialog or download it. Each test
 * starts from a fresh database and keeps the base address from Host.web(). Each test waits for
 * trackLoader to reach FINISHED before it reads the list. The choose helper runs the
 * row-then-popup sequence that every row action needs.
 */
package seltalin.com.mp3online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import seltalin.com.Host;
import seltalin.com.database.MusicDatabase;
import seltalin.com.main.ZingMusicUtils;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class OnlineMusicTest {
	/**
	 * The Robolectric application, whose shadow holds the started activities and popups these
	 * tests read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private String base;

	@Before
	public void setUp() {
		// The favourite count asserted later must start from an empty database.
		Host.freshDatabase();
		// base is the prefix expected in the play intent's uri, so the assertion holds whatever
		// address the host returns.
		base = Host.web();
	}

	@Test
	public void aGenreButtonListsTheStreamableTracksOfThatGenre() {
		// setup() runs the activity through create, start and resume, so its buttons are laid out
		// and clickable.
		OnlineTopMusicActivity genres = Robolectric.buildActivity(OnlineTopMusicActivity.class).setup().get();
		genres.findViewById(R.id.rock_btn).performClick();
		// The click starts the chart activity, which Host.next hands back. Its tracks arrive from
		// an AsyncTask, so nothing is read until that task is FINISHED.
		OnlineTopMusicOneGenerActivity chart = Host.next(OnlineTopMusicOneGenerActivity.class);
		Host.idleUntil(() -> chart.trackLoader.getStatus() == AsyncTask.Status.FINISHED);

		// The header shows the genre name, Rock, for the rock button.
		assertEquals("Rock", ((TextView) chart.findViewById(R.id.online_top_music_netstate)).getText().toString());
		ListView list = (ListView) chart.findViewById(R.id.listViewBluesound);
		// Titles are read from the adapter, not the row views, so every item counts. The expected
		// array also fixes their order.
		String[] titles = new String[list.getAdapter().getCount()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = ((Track) list.getAdapter().getItem(i)).getTitle();
		// "Rain on the Road" is not streamable
		assertArrayEquals(new String[] { "Another Love Song", "Midnight Love Song" }, titles);
	}

	@Test
	public void theRowActionsPlayAddToFavouritesAndPlaylistAndDownload() throws Exception {
		// Mounted external storage is set up front, as the download saves under
		// ZingMusicUtils.getMusicDirectory().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The chart is opened directly with the gene extra "jazz", skipping the genre menu. Row 1
		// of its list is the track checked below.
		Intent open = new Intent(app, OnlineTopMusicOneGenerActivity.class).putExtra("gene", "jazz");
		OnlineTopMusicOneGenerActivity chart = Robolectric.buildActivity(OnlineTopMusicOneGenerActivity.class, open).setup().get();
		ListView list = (ListView) chart.findViewById(R.id.listViewBluesound);
		Host.idleUntil(() -> chart.trackLoader.getStatus() == AsyncTask.Status.FINISHED);

		choose(list, 1, "Play");
		// Drains posted work from the tap before the started intent is read.
		shadowOf(getMainLooper()).idle();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(OnlinePlayerMusicFragmentAct.class.getName(), play.getComponent().getClassName());
		assertEquals("Love Song Reprise", play.getStringExtra("title"));
		assertEquals(base + "/audio/8.mp3", play.getStringExtra("uri"));
		// The index travels as a string extra holding the tapped row, 1.
		assertEquals("1", play.getStringExtra("index"));
		// Choosing an entry also closes the popup.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

		// Saving the same track twice gives the saved toast, then the already-exists toast, and
		// leaves one favourite in the database.
		choose(list, 1, "Add Favor");
		assertEquals(app.getString(R.string.saved_to_favorite), ShadowToast.getTextOfLatestToast());
		choose(list, 1, "Add Favor");
		assertEquals(app.getString(R.string.exised_in_favor), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MusicDatabase.getInstance(app).getFavorCount());

		choose(list, 1, "Add Playlist");
		// Add Playlist sends the whole Track as a parcelable extra to ListPlaylistDialog.
		Intent playlist = shadowOf(app).getNextStartedActivity();
		assertEquals(ListPlaylistDialog.class.getName(), playlist.getComponent().getClassName());
		assertEquals("Love Song Reprise", ((Track) playlist.getParcelableExtra("track")).getTitle());

		choose(list, 1, "Download");
		// The download finishes off the main thread, so the test waits for its toast instead of
		// checking the file at once.
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Downloaded to "));
		File saved = new File(ZingMusicUtils.getMusicDirectory(), "Love Song Reprise.mp3");
		assertEquals("Downloaded to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// Comparing the first four bytes shows the body was written, not merely an empty file
		// created.
		assertEquals("RIFF", new String(Arrays.copyOf(Files.readAllBytes(saved.toPath()), 4), "US-ASCII"));
	}

	@Test
	public void aRowReusedForATrackWithoutArtworkDropsTheArtworkItShowed() {
		// Two tracks: the first has an artwork URL and the second an empty one.
		ArrayList<Track> tracks = new ArrayList<Track>();
		for (String artwork : new String[] { base + "/img/song-1.png", "" }) {
			Track track = new Track();
			track.setArtworkUrl(artwork);
			tracks.add(track);
		}
		TrackListAdapter adapter = new TrackListAdapter(tracks, app);
		ListView list = new ListView(app);
		View row = adapter.getView(0, null, list);
		// Measuring at 480 px wide and laying out gives the row and its image view real bounds.
		// The test then waits until a bitmap is actually shown.
		row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 480, row.getMeasuredHeight());
		ImageView artwork = (ImageView) row.findViewById(R.id.item_track_iView);
		Host.idleUntil(() -> artwork.getDrawable() != null && ((BitmapDrawable) artwork.getDrawable()).getBitmap() != null);

		// Passing the old row as convertView reuses it for position 1, whose artwork is empty. The
		// reused ImageView must then hold a drawable with no bitmap rather than keep track 0's
		// image.
		adapter.getView(1, row, list);
		assertNull(((BitmapDrawable) artwork.getDrawable()).getBitmap());
	}

	/** Taps the row, then the popup entry with that title. */
	private void choose(ListView list, int row, String action) {
		// The click goes through the list, so its item listener opens the popup for that row.
		// getChildAt(row) needs the row to be laid out on screen.
		list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// Every entry whose text equals action is clicked. If none matches, nothing is clicked.
		ViewGroup entries = (ViewGroup) popup.getContentView();
		for (int i = 0; i < entries.getChildCount(); i++)
			if (((TextView) entries.getChildAt(i)).getText().toString().equals(action))
				entries.getChildAt(i).performClick();
	}
}
