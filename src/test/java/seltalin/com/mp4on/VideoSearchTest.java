/*
 * Tests the video search on the main menu. After the search is switched to videos, a submitted
 * query fills the shared result list with matching videos. Each row shows a title and a Volley
 * NetworkImageView thumbnail, and a tap opens YouTubePlayerActivity with its WebView on that
 * video's embed page. A failed feed or an empty result must hide the list and show the no-result
 * text. The search helper treats a hidden progress bar as the end of a search.
 */
package seltalin.com.mp4on;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seltalin.com.Host;
import seltalin.com.menu.MainMenuFromClassActivity;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class VideoSearchTest {
	private MainMenuFromClassActivity menu;

	@Before
	public void openMenu() {
		// the database helper is static and would outlive the previous test's files
		Host.freshDatabase();
		menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		// The search view is found only after later looper work, so the test waits for it before
		// switching the search to videos.
		Host.idleUntil(() -> menu.findViewById(R.id.action_main_search) != null);
		menu.findViewById(R.id.mp4_content_search).performClick();
	}

	@Test
	public void listsTheMatchingVideosWithThumbnailsAndATapOpensThePlayerOfThatVideo() {
		String base = Host.web();
		ListView list = search("summer");

		// Each pair is a video id and its title in list order. The id also names the thumbnail
		// image.
		String[][] expected = { { "vLoveSong01", "Love Song for Summer live" }, { "vSummerRain", "Summer Rain official video" } };
		assertEquals(expected.length, list.getCount());
		Host.idleUntil(() -> {
			// the image loader hands loaded thumbnails over in batches, 100 ms apart
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			// the thumbnails load in parallel, so each row is waited for
			return ((NetworkImageView) list.getChildAt(0).findViewById(R.id.item_track_iView)).getDrawable() != null
					&& ((NetworkImageView) list.getChildAt(1).findViewById(R.id.item_track_iView)).getDrawable() != null;
		});
		for (int i = 0; i < expected.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.item_track_name_track)).getText().toString());
			NetworkImageView thumbnail = (NetworkImageView) row.findViewById(R.id.item_track_iView);
			assertEquals(base + "/img/video-" + expected[i][0] + ".png", thumbnail.getImageURL());
			assertNotNull(thumbnail.getDrawable());
		}

		// Row 1 is vSummerRain, so the player loads that video's embed URL.
		shadowOf(list).performItemClick(1);
		YouTubePlayerActivity player = Host.next(YouTubePlayerActivity.class);
		assertEquals(base + "/embed/vSummerRain", shadowOf(player.webView).getLastLoadedUrl());
	}

	@Test
	public void aFailedFeedOrNothingFoundShowsTheNoResultTextInPlaceOfEarlierResults() {
		Host.web();
		// A first successful search fills the list, so the later failures must replace what it
		// showed.
		assertEquals(2, search("summer").getCount());

		// feedUrl is static, so the finally block restores it even if the assertion fails.
		// Otherwise later tests would fetch the missing path.
		String feed = YouTubeFeedService.feedUrl;
		YouTubeFeedService.feedUrl = feed + "/missing"; // the stand-in answers 404
		try {
			assertNoResult(search("summer"));
		} finally {
			YouTubeFeedService.feedUrl = feed;
		}
		// A query with no matches ends the same way.
		assertNoResult(search("opera tonight"));
	}

	private ListView search(String text) {
		((SearchView) menu.findViewById(R.id.action_main_search)).setQuery(text, true);
		View progress = menu.findViewById(R.id.search_processbar);
		// A hidden progress bar marks the search as done, whether it succeeded or failed.
		Host.idleUntil(() -> progress.getVisibility() == View.GONE);
		return (ListView) menu.findViewById(R.id.result_search_music);
	}

	private void assertNoResult(ListView list) {
		assertEquals(View.VISIBLE, menu.findViewById(R.id.no_result_tv).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}
}
