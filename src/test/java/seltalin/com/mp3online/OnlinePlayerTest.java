/*
 * Robolectric tests of online playback: the player activity, the OnlinePlayMusicService it starts,
 * MusicIntentReceiver, the notification and the progress broadcasts. The service keeps its
 * MediaPlayer and PlayerState in static fields; the tests reset them before each run and read them
 * to check what plays. ShadowMediaPlayer plays only data sources registered through media(), which
 * appends the stream suffix the service requests. Tracks are handed over through
 * MyApplication.setTracks, and the player is opened with the uri and index extras as the lists
 * send them. The helpers call Host.deliverServices() and drain the main looper before any check.
 */
package seltalin.com.mp3online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.volley.NetworkDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
		// The player and state are static. Unless they are cleared here, a test would start from
		// the previous test's track and state.
		OnlinePlayMusicService.mediaPlayer = null;
		OnlinePlayMusicService.playerState = PlayerState.Stopped;
		Host.freshDatabase();
	}

	@After
	public void forget() {
		// Runs after every test. pagingAddsNoImageThreads also calls it midway to replace the
		// running service.
		Host.reset();
	}

	@Test
	public void searchPlayTheSecondResultSkipForwardAndBackAndPauseFromTheNotification() {
		String base = Host.web();
		// Registers the three audio files the rain search reaches, each 200 s long, so none ends
		// during the test.
		for (int id : new int[] { 3, 10, 13 })
			media(base + "/audio/" + id + ".mp3", 200000);
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		// Row 1 of the three rain results plays /audio/10.mp3, and next and previous move to 13
		// and back.
		OnlinePlayerMusicFragmentAct player = playFromSearch(menu, "rain", 3, 1).get();
		assertPlaying(base + "/audio/10.mp3");

		player.findViewById(R.id.next).performClick();
		assertPlaying(base + "/audio/13.mp3");
		player.findViewById(R.id.previous).performClick();
		assertPlaying(base + "/audio/10.mp3");

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 has its RemoteViews inflated into a real view, so its play_pause
		// button can be clicked as on screen.
		View notification = shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app));
		notification.findViewById(R.id.play_pause).performClick();
		// Delivers the service start the button made before the state is read.
		Host.deliverServices();
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		assertFalse(OnlinePlayMusicService.mediaPlayer.isPlaying());
	}

	@Test
	public void aTrackThatEndsAfterANewSearchIsFollowedByTheNextOfTheListItWasPlayedFrom() {
		String base = Host.web();
		// Both tracks last 60 s. Row 5 of the seven love song results is 6.mp3, and 7.mp3 follows
		// it in that list.
		media(base + "/audio/6.mp3", 60000);
		media(base + "/audio/7.mp3", 60000);
		MainMenuFromClassActivity menu = Robolectric.buildActivity(MainMenuFromClassActivity.class).setup().get();
		ActivityController<OnlinePlayerMusicFragmentAct> player = playFromSearch(menu, "love song", 7, 5);
		assertPlaying(base + "/audio/6.mp3");
		// The player activity is torn down, and a new search puts three other rows on the menu.
		player.pause().stop().destroy(); // back to the menu
		search(menu, "rain", 3);

		// Sixty seconds of looper time let track 6 end. What plays next must come from the
		// seven-row list it was started from, not from the three rain rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertPlaying(base + "/audio/7.mp3");
	}

	/** Searches on the menu, taps the row and its popup's first entry, Play, and opens the player. */
	private ActivityController<OnlinePlayerMusicFragmentAct> playFromSearch(MainMenuFromClassActivity menu, String words, int rows, int row) {
		ListView results = search(menu, words, rows);
		// The row is clicked by position, with the list itself passed as the clicked view and 0 as
		// the id.
		results.performItemClick(results, row, 0);
		// The popup is read only after the looper has run the click's work.
		idle();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.action_popup_entries))
				.getChildAt(0).performClick();
		idle();
		// The player is built from the intent the Play entry started, so it gets exactly the
		// extras the list sent.
		return Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	private static ListView search(MainMenuFromClassActivity menu, String words, int rows) {
		// Submits the query directly, then waits until the adapter reports the expected number of
		// rows.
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

		// Six seconds let the 5 s track 4 finish. Completion wraps to 0, and the PREV action then
		// goes back to 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertPlaying("http://t/0");
		send("mxmusicbox.action.PREV");
		assertPlaying("http://t/4");
	}

	@Test
	public void toggleFromEachStateAndTheMediaKeysAndUnplugDriveTheService() {
		open(tracks(3, 60000), 0);
		// From Playing, a toggle pauses and a second toggle resumes.
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());

		// The noisy broadcast is passed straight to the receiver. The service start it makes is
		// then delivered, and playback must be paused.
		new MusicIntentReceiver().onReceive(app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Host.deliverServices();
		assertEquals(PlayerState.Paused, OnlinePlayMusicService.playerState);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(OnlinePlayMusicService.mediaPlayer.isPlaying());
		// Media keys reach the service the same way, and next moves from track 0 to track 1.
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://t/1");

		key(KeyEvent.KEYCODE_MEDIA_STOP);
		assertEquals(PlayerState.Stopped, OnlinePlayMusicService.playerState);
		// from Stopped, play moves on to the next track
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertPlaying("http://t/1");

		// a stop while the next track still prepares ends the service too
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://t/2/stream?client_id=YOUR_CLIENT_ID"),
				new ShadowMediaPlayer.MediaInfo(60000, 10000));
		key(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(PlayerState.Preparing, OnlinePlayMusicService.playerState);
		key(KeyEvent.KEYCODE_MEDIA_STOP);
		// isStoppedBySelf shows the service called stopSelf.
		assertTrue(shadowOf(Host.service(OnlinePlayMusicService.class)).isStoppedBySelf());
	}

	@Test
	public void theNotificationShowsAtOnceAndItsCoverWhenTheSlowDownloadEnds() throws Exception {
		byte[] png;
		// The cover bytes are fetched once from the Host.web() server, so the slow server can
		// answer with the same PNG.
		try (InputStream in = new URL(Host.web() + "/img/cover.png").openStream()) {
			png = in.readAllBytes();
		}
		// shown is released only after the notification is posted. waitedInVain records whether a
		// request waited the full 5 s, which means the notification had waited for the download.
		CountDownLatch shown = new CountDownLatch(1);
		AtomicBoolean waitedInVain = new AtomicBoolean();
		// Port 0 picks a free port. The server listens on loopback only, with a backlog of 5.
		try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// The server thread serves until the try below closes the socket. accept then throws
			// and the thread returns.
			new Thread(() -> {
				while (true) {
					Socket socket;
					try {
						socket = slow.accept();
					} catch (IOException closed) {
						return;
					}
					try (socket) {
						// holds each answer until the notification has shown, 5 s at the most
						if (!shown.await(5, TimeUnit.SECONDS))
							waitedInVain.set(true);
						// A minimal HTTP/1.0 reply: status line, content type and length, blank
						// line, then the PNG bytes.
						socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: "
								+ png.length + "\r\n\r\n").getBytes("US-ASCII"));
						socket.getOutputStream().write(png);
					} catch (Exception gone) {
						// the client gave up
					}
				}
			}).start();
			ArrayList<Track> tracks = tracks(1, 60000);
			// The only track's artwork points at the slow server through the port it picked.
			tracks.get(0).setArtworkUrl("http://127.0.0.1:" + slow.getLocalPort() + "/cover.png");
			((MyApplication) app).setTracks(tracks);
			Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class, new Intent(app, OnlinePlayerMusicFragmentAct.class)
					.putExtra("uri", "http://t/0").putExtra("index", "0")).setup();
			// The notification must already exist once the service start is delivered, before any
			// cover bytes are sent. Releasing shown then lets the server answer.
			Host.deliverServices();
			shown.countDown();

			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is fetched and inflated afresh on each check, so a later posting
			// with the cover is seen. The wait ends when the cover is 16 px wide.
			Host.idleUntil(() -> {
				ImageView cover = (ImageView) shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app))
						.findViewById(R.id.cover);
				return ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 16; // the stand-in's image
			});
			// Fails when the server had to wait out its 5 s.
			assertFalse(waitedInVain.get());
		}
	}

	@Test
	public void pagingAddsNoImageThreadsAndAServiceGoneSendsNoMoreProgress() {
		// Six 200 s tracks, opened at 0 and then advanced through 1 to 5.
		OnlinePlayerMusicFragmentAct player = open(tracks(6, 200000), 0);
		// Counts live Volley NetworkDispatcher threads before paging. Paging through five tracks
		// must not raise the count.
		long threads = imageThreads();
		for (int i = 1; i < 6; i++) {
			player.findViewById(R.id.next).performClick();
			assertPlaying("http://t/" + i);
		}
		assertTrue(imageThreads() <= threads);
		assertEquals(10, progressInASecond()); // one update each 100 ms, however many tracks were played

		// The second check shows the destroyed service sends no progress of its own, so the new
		// service alone yields ten a second.
		Host.reset(); // the service is destroyed, and a new one plays
		send("mxmusicbox.action.TOGGLE_PLAYBACK");
		assertPlaying("http://t/1");
		assertEquals(10, progressInASecond());
	}

	private long progressInASecond() {
		// Clears recorded broadcasts and advances one second of looper time. It then counts the
		// progress broadcasts from that second: at one per 100 ms that is 10.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> "mxmusicbox.bluesound.musicplayer".equals(intent.getAction())).count();
	}

	private static long imageThreads() {
		// Counts only alive threads of Volley's NetworkDispatcher class.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
	}

	@Test
	public void progressMovesThePageSeekBarDraggingItSeeksAndFocusLossPausesOrDucks() {
		ArrayList<Track> tracks = tracks(2, 200000);
		((MyApplication) app).setTracks(tracks);
		// The activity is only created, not started, so the pager has no pages yet when the first
		// progress broadcast arrives. That broadcast must not break anything.
		ActivityController<OnlinePlayerMusicFragmentAct> controller = Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class,
				new Intent(app, OnlinePlayerMusicFragmentAct.class).putExtra("uri", "http://t/0").putExtra("index", "0")).create();
		// progress that comes before the pager has made its pages
		app.sendBroadcast(new Intent("mxmusicbox.bluesound.musicplayer").putExtra("percent", 5));
		idle();
		// The rest of the lifecycle is run by hand after the early broadcast.
		OnlinePlayerMusicFragmentAct player = controller.start().postCreate(null).resume().visible().get();
		assertPlaying("http://t/0");
		// After 30 s of a 200 s track, the seek bar shows 30 / 200 as a percentage, 15.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.main_track_seekbar);
		assertEquals(15, seekBar.getProgress());

		// Dragging to 50 and releasing seeks to 50% of 200000 ms, which is 100000 ms.
		seekBar.setProgress(50);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		Host.deliverServices();
		idle();
		assertEquals(100000, OnlinePlayMusicService.mediaPlayer.getCurrentPosition());

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The focus listener the service registered with its last audio focus request.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// Ducking lowers the left volume to 0.1 and a transient loss pauses. Regaining focus
		// resumes playback at volume 1.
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
		// The service plays the uri plus this stream suffix, so that is the source registered,
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri + "/stream?client_id=YOUR_CLIENT_ID"),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Opens the player on the given track of the list, as the lists do. */
	OnlinePlayerMusicFragmentAct open(ArrayList<Track> tracks, int index) {
		((MyApplication) app).setTracks(tracks);
		// The list is placed in MyApplication before the activity is built. The index goes as a
		// string extra, as the lists send it.
		Intent intent = new Intent(app, OnlinePlayerMusicFragmentAct.class).putExtra("uri", tracks.get(index).getUri())
				.putExtra("index", String.valueOf(index));
		OnlinePlayerMusicFragmentAct player = Robolectric.buildActivity(OnlinePlayerMusicFragmentAct.class, intent)
				.setup().get();
		assertPlaying(tracks.get(index).getUri());
		return player;
	}

	static void assertPlaying(String uri) {
		// Pending service starts and posted looper work run first, so the check sees the current
		// track. The message names the uri expected.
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
		// Starts the service with a bare action, then delivers it and drains the looper.
		app.startService(new Intent(action));
		Host.deliverServices();
		idle();
	}

	private void key(int code) {
		// Builds a key-down event for the code and hands it straight to the receiver.
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, code));
		new MusicIntentReceiver().onReceive(app, intent);
		Host.deliverServices();
		idle();
	}
}
