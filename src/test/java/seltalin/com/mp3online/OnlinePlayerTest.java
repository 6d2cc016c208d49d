package seltalin.com.mp3online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import seltalin.com.Host;
import seltalin.com.main.MyApplication;
import seltalin.com.menu.MainMenuFromClassActivity;
import seltalin.com.mp3online.OnlinePlayMusicService.PlayerState;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		OnlinePlayMusicService.mediaPlayer = null;
		OnlinePlayMusicService.playerState = PlayerState.Stopped;
		Host.freshDatabase();
	}

	@After
	public void forget() {
		Host.reset();
	}

	@Test
	public void searchPlayTheSecondResultSkipForwardAndBackAndPauseFromTheNotification() {
		String base = Host.web();
		for (int id : new int[] { 3, 10, 13 })
			media(base + "/audio/" + id + ".mp3", 200000);
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		OnlinePlayerMusicFragmentAct player = playFromSearch(menu, "rain", 3, 1).get();
		assertPlaying(base + "/audio/10.mp3");

		player.findViewById(R.id.next).performClick();
		assertPlaying(base + "/audio/13.mp3");
		player.findViewById(R.id.previous).performClick();
		assertPlaying(base + "/audio/10.mp3");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		View notification = shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app));
		notification.findViewById(R.id.play_pause).performClick();
		Host.deliverServices();
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		assertFalse(OnlinePlayMusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void aTrackThatEndsAfterANewSearchIsFollowedByTheNextOfTheListItWasPlayedFrom() {
		String base = Host.web();
		media(base + "/audio/6.mp3", 60000);
		media(base + "/audio/7.mp3", 60000);
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		ActivityController<OnlinePlayerMusicFragmentAct> player = playFromSearch(menu, "love song", 7, 5);
		assertPlaying(base + "/audio/6.mp3");
		player.pause().stop().destroy(); // back to the menu
		search(menu, "rain", 3);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertPlaying(base + "/audio/7.mp3");
	}

	/** Searches on the menu, taps the row and its popup's first entry, Play, and opens the player. */
	private ActivityController<OnlinePlayerMusicFragmentAct> playFromSearch(MainMenuFromClassActivity menu, String words, int rows, int row) {
		ListView results = search(menu, words, rows);
		results.performItemClick(results, row, 0);
		idle();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_popup_entries))
				.getChildAt(0).performClick();
		idle();
		return Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private static ListView search(MainMenuFromClassActivity menu, String words, int rows) {
		menu.onQueryTextSubmit(words);
		ListView results = (ListView) menu.findViewById(R.id.result_search_music);
		Host.idleUntil(() -> results.getAdapter().getCount() == rows);
		return results;
	}

	@Test
	public void buttonsWrapOverAllTracksAndAFinishedTrackIsFollowedByTheNextOne() {
		// five tracks: more pages than the three a ViewPager keeps alive
		OnlinePlayerMusicFragmentAct player = open(tracks(5, 5000), 2);
		player.findViewById(R.id.next).performClick();
		assertPlaying("http://t/3");
		player.findViewById(R.id.next).performClick();
		player.findViewById(R.id.next).performClick();
		assertPlaying("http://t/0");
		player.findViewById(R.id.previous).performClick();
		assertPlaying("http://t/4");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertPlaying("http://t/0");
		send("mxmusicbox.action.PREV");
		assertPlaying("http://t/4");
	}

	@Test
	public void toggleFromEachStateAndTheMediaKeysAndUnplugDriveTheService() {
		open(tracks(3, 60000), 0);
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());

		new MusicIntentReceiver().onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.deliverServices();
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://t/1");

		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(PlayerState.Stopped, OnlinePlayMusicService.playerState);
		// from Stopped, play moves on to the next track
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertPlaying("http://t/1");
	}

	@Test
	public void progressMovesThePageSeekBarDraggingItSeeksAndFocusLossPausesOrDucks() {
		OnlinePlayerMusicFragmentAct player = open(tracks(2, 200000), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.main_track_seekbar);
		assertEquals(15, seekBar.getProgress());

		seekBar.setProgress(50);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Host.deliverServices();
		idle();
		assertEquals(100000, OnlinePlayMusicService.mediaPlayer.getCurrentPosition());

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1f, shadowOf(OnlinePlayMusicService.mediaPlayer).getLeftVolume(), 0.001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(OnlinePlayMusicService.mediaPlayer.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());
		assertEquals(1f, shadowOf(OnlinePlayMusicService.mediaPlayer).getLeftVolume(), 0.001f);
	}

	static ArrayList<Track> tracks(int count, int durationMs) {
		ArrayList<Track> tracks = new ArrayList<Track>();
		for (int i = 0; i < count; i++) {
			Track track = new Track();
			track.setUri("http://t/" + i);
			track.setTitle("Track " + i);
			media(track.getUri(), durationMs);
			tracks.add(track);
		}
		return tracks;
	}

	static void media(String uri, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri + "/stream?client_id=YOUR_CLIENT_ID"),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Opens the player on the given track of the list, as the lists do. */
	OnlinePlayerMusicFragmentAct open(ArrayList<Track> tracks, int index) {
		((MyApplication) app).setTracks(tracks);
		Intent intent = new Intent(app, OnlinePlayerMusicFragmentAct.class).putExtra("uri", tracks.get(index).getUri())
				.putExtra("index", String.valueOf(index));
		OnlinePlayerMusicFragmentAct player = Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class, intent)
				.setup().get();
		assertPlaying(tracks.get(index).getUri());
		return player;
	}

	static void assertPlaying(String uri) {
		Host.deliverServices();
		idle();
		assertEquals("playing " + uri, DataSource.toDataSource(uri + "/stream?client_id=YOUR_CLIENT_ID"),
				shadowOf(OnlinePlayMusicService.mediaPlayer).getDataSource());
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		app.startService(new Intent(action));
		Host.deliverServices();
		idle();
	}

	private void key(int code) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, code));
		new MusicIntentReceiver().onReceive(app, intent);
		Host.deliverServices();
		idle();
	}
}
