/*
 * Robolectric tests of online search on MainMenuFromClassActivity and of chart playback without a
 * network. openMenu resets the database, takes from Host.web the base URL that result artwork
 * links start with, opens the menu and keeps its result list. search finds the SearchView anywhere
 * in the window and submits the words; scroll replays a finger scroll through the list's scroll
 * listener and waits on the menu's loadMoreTask, while searchTracksTask finishing marks a search
 * as done.
 */
package seltalin.com.menu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import seltalin.com.Host;
import seltalin.com.mp3online.OnlineTopMusicOneGenerActivity;
import seltalin.com.mp3online.Track;
import seltalin.com.view.NoNetWorkConnectionAlert;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class MusicSearchTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private String base;
	private MainMenuFromClassActivity menu;
	private ListView list;

	@Before
	public void openMenu() {
		Host.freshDatabase();
		base = Host.web();
		menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		list = (ListView) menu.findViewById(R.id.result_search_music);
	}

	@Test
	public void searchShowsSevenMatchesThenPagesTheRestARepeatedSearchPagesAgainAndNoMatchSaysSo() {
		search("love song");
		// The first page shows seven of the nine matches for "love song".
		Host.idleUntil(() -> list.getAdapter().getCount() == 7);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Love Song for Summer", ((TextView) row.findViewById(R.id.item_track_name_track)).getText().toString());
		assertEquals("Anna Bell", ((TextView) row.findViewById(R.id.item_track_name_user)).getText().toString());
		// The artwork URL carries the base the test server was given.
		assertEquals(base + "/img/song-1.png", ((Track) list.getAdapter().getItem(0)).getArtworkUrl());

		// the last, partial page continues after the rows shown, and a further scroll finds no more
		scroll(2);
		// First row 2 with five visible reaches row 6 of 7, the last, so the next page loads and
		// adds the remaining two: nine distinct titles.
		assertEquals(9, titles().size());
		assertTrue(titles().contains("Love Song Lullaby"));
		// First row 4 with five visible again reaches the end of 9 rows, but nothing more comes
		// and the count stays 9.
		scroll(4);
		assertEquals(9, list.getAdapter().getCount());

		// the same words again: shown again, and paging starts over
		search("love song");
		// A repeated search resets paging, so the list starts again at seven and another end
		// scroll loads the same two.
		Host.idleUntil(() -> list.getAdapter().getCount() == 7);
		scroll(2);
		assertEquals(9, titles().size());

		search("nothing matches");
		// Where the result may have no rows, the wait is on the search task finishing rather than
		// on a row count.
		Host.idleUntil(() -> menu.searchTracksTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, list.getAdapter().getCount());
		// With no match the list is gone and the no-result text shows; the next search with
		// matches swaps them back.
		assertListShown(false);
		search("rain");
		Host.idleUntil(() -> menu.searchTracksTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(3, list.getAdapter().getCount());
		assertListShown(true);
	}

	/** The result list, or in its place the no-result text. */
	private void assertListShown(boolean shown) {
		assertEquals(shown ? View.VISIBLE : View.GONE, list.getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, menu.findViewById(R.id.no_result_tv).getVisibility());
	}

	@Test
	public void withoutNetworkSearchAndChartPlayOpenTheAlertThatItsButtonCloses() {
		Intent chart = new Intent(app, OnlineTopMusicOneGenerActivity.class).putExtra("gene", "pop");
		OnlineTopMusicOneGenerActivity genre = Robolectric.buildActivity(OnlineTopMusicOneGenerActivity.class, chart).setup().get();
		ListView rows = (ListView) genre.findViewById(R.id.listViewBluesound);
		// The pop chart loads four rows while the network is still up.
		Host.idleUntil(() -> rows.getAdapter().getCount() == 4);
		// The network is removed only after the chart has loaded, so just the play action meets
		// the missing network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Tapping a row opens a popup whose first child is the Play entry.
		TextView play = (TextView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertEquals("Play", play.getText().toString());
		play.performClick();
		shadowOf(getMainLooper()).idle();
		Host.next(NoNetWorkConnectionAlert.class);

		search("love song");
		// Searching without a network opens the alert instead of querying.
		NoNetWorkConnectionAlert alert = Host.next(NoNetWorkConnectionAlert.class);
		alert.findViewById(R.id.no_network_close_btn).performClick();
		assertTrue(alert.isFinishing());
	}

	private void search(String words) {
		// Passing true submits the query, as pressing search on the keyboard does.
		findSearchView(menu.getWindow().getDecorView()).setQuery(words, true);
	}

	/**
	 * Depth-first walk of the view tree, returning the first SearchView found, or null when there
	 * is none.
	 */
	private static SearchView findSearchView(View view) {
		if (view instanceof SearchView)
			return (SearchView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Scrolls with the finger so that the rows from first on are visible, and waits for the page load. */
	private void scroll(int first) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// Replays a gesture in the order a real scroll sends it: touch scroll, the position, then
		// idle.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Five rows visible from first, against the adapter's current count; e.g. first 2 with 7
		// rows shows rows 2 to 6, the last of them.
		listener.onScroll(list, first, 5, list.getAdapter().getCount());
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The wait is on the menu's current loadMoreTask reaching FINISHED.
		Host.idleUntil(() -> ((AsyncTask<?, ?, ?>) menu.loadMoreTask).getStatus() == AsyncTask.Status.FINISHED);
	}

	private Set<String> titles() {
		// A LinkedHashSet keeps list order and collapses repeated titles, so its size counts
		// distinct songs; a page appended twice would still give nine.
		Set<String> titles = new LinkedHashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((Track) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}
}
