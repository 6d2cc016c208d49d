/*
 * Robolectric test of MiniPlaybackActivity and FullPlaybackActivity against a PlaybackMusicService
 * started with the Sunrise album. The screens send their button taps to the service and Host
 * delivers them before icons and texts are read; icons are compared by the resource id they were
 * created from. assertCoverShown waits for the cover view to hold the very bitmap the current song
 * returns from getCover, and assertButtonsFit checks that the five controls share the row evenly
 * and are fully on screen.
 */
package seltalin.com.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seltalin.com.main.PlaybackMusicService.FLAG_REPEAT;
import static seltalin.com.main.PlaybackMusicService.FLAG_SHUFFLE;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;
import seltalin.com.main.MiniPlaybackActivity;
import seltalin.com.main.PlaybackMusicService;
import seltalin.com.main.PlaybackMusicServiceTest;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Host.reset();
	}

	private static int image(Activity player, int id) {
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static void tap(Activity player, int id) {
		player.findViewById(id).performClick();
		Host.deliverServices();
	}

	/** Waits for the cover view to show the current song's album art. */
	private static void assertCoverShown(Activity player) {
		ImageView cover = (ImageView) player.findViewById(R.id.cover_view);
		// Compared by identity: the view must show the Bitmap object getCover returns, not just an
		// equal image.
		Host.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable())
				.getBitmap() == PlaybackMusicService.instance.getSong(0).getCover(player));
	}

	/** On the 320 dp wide screen the five buttons are of equal width (to the pixel left over), each wholly shown. */
	private static void assertButtonsFit(Activity player) {
		// The previous button's width is the reference; zero would mean layout hasn't run.
		int width = player.findViewById(R.id.previous).getWidth();
		assertTrue(width > 0);
		for (int id : new int[] { R.id.previous, R.id.play_pause, R.id.next, R.id.shuffle, R.id.end_action }) {
			View button = player.findViewById(id);
			Rect shown = new Rect();
			// getGlobalVisibleRect is false when nothing of the button is shown, and a clipped
			// button gives a rect narrower than its width.
			assertTrue(button.getGlobalVisibleRect(shown));
			assertEquals(button.getWidth(), shown.width());
			// A delta of 1 allows for the leftover pixel when the row doesn't split evenly by
			// five, e.g. 321 px gives four buttons of 64 and one of 65.
			assertEquals(width, button.getWidth(), 1);
		}
	}

	@Test
	public void miniPlayerDrivesTheAlbumPlayingAndOpensTheFullPlayer() throws Exception {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicServiceTest.albumArt(FakeMediaStore.ALBUM_SUNRISE);
		// as the library hands over an album (LibraryTest taps one)
		PlaybackMusicServiceTest.play(1, FakeMediaStore.ALBUM_SUNRISE);
		MiniPlaybackActivity mini = Robolectric.buildActivity(MiniPlaybackActivity.class).setup().get();
		// Playback has started, so play_pause shows the pause icon.
		assertEquals(R.drawable.pause, image(mini, R.id.play_pause));
		assertCoverShown(mini);
		assertButtonsFit(mini);

		tap(mini, R.id.next);
		assertEquals("Evening Rain", PlaybackMusicService.instance.getSong(0).title);
		tap(mini, R.id.play_pause);
		assertEquals(R.drawable.play, image(mini, R.id.play_pause));
		tap(mini, R.id.shuffle);
		assertEquals(R.drawable.shuffle_on, image(mini, R.id.shuffle));
		// the end action's context menu: stop, repeat
		ContextMenuBuilder menu = new ContextMenuBuilder(mini);
		mini.onCreateContextMenu(menu, mini.findViewById(R.id.end_action), null);
		mini.onContextItemSelected(menu.getItem(1));
		// Playback is paused and shuffle is on, so choosing repeat leaves FLAG_SHUFFLE |
		// FLAG_REPEAT without FLAG_PLAYING.
		assertEquals(FLAG_SHUFFLE | FLAG_REPEAT, PlaybackMusicService.instance.getState());
		assertEquals(R.drawable.end_repeat, image(mini, R.id.end_action));

		// Tapping the cover closes the mini player and opens the full one on the same song and end
		// action.
		tap(mini, R.id.cover_view);
		assertTrue(mini.isFinishing());
		FullPlaybackActivity full = Host.next(FullPlaybackActivity.class);
		assertEquals("Evening Rain", text(full, R.id.title));
		assertEquals("Anna Blue", text(full, R.id.artist));
		assertEquals("Sunrise", text(full, R.id.album));
		assertEquals(R.drawable.end_repeat, image(full, R.id.end_action));
		assertCoverShown(full);
		assertButtonsFit(full);
		tap(full, R.id.previous);
		// Previous from Evening Rain goes back to Morning Light.
		assertEquals("Morning Light", text(full, R.id.title));
	}
}
