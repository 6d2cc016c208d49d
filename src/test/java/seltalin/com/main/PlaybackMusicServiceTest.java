/*
 * Robolectric tests drive PlaybackMusicService through the same start intents the app sends, then
 * read its queue and state flags back from the running instance. send builds an intent whose
 * action is the service's ACTION prefix plus a verb, starts it, and has Host deliver it, so each
 * helper returns the instance only after the command has run. play, send and albumArt are public
 * and static because the widget and player screen tests reuse them against the same FakeMediaStore
 * library installed in a temporary folder.
 */
package seltalin.com.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static seltalin.com.main.PlaybackMusicService.FLAG_NO_SONGS;
import static seltalin.com.main.PlaybackMusicService.FLAG_PLAYING;
import static seltalin.com.main.PlaybackMusicService.FLAG_REPEAT;
import static seltalin.com.main.PlaybackMusicService.FLAG_SHUFFLE;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;

@RunWith(RobolectricTestRunner.class)
public class PlaybackMusicServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Host.reset();
	}

	/** Starts the service with the action as the app's callers do, and delivers it. */
	public static PlaybackMusicService send(String action, Intent extras) {
		Application app = RuntimeEnvironment.getApplication();
		// The action is ACTION followed by the verb, e.g. ACTION + "PLAY", and the given extras
		// are copied onto the start intent.
		app.startService(new Intent(app, PlaybackMusicService.class).setAction(PlaybackMusicService.ACTION + action).putExtras(extras));
		// The command takes effect only once delivered, which is why instance is read after this
		// call and not before.
		Host.deliverServices();
		// instance is the service's static field, so successive sends keep returning the same
		// object while the service runs.
		return PlaybackMusicService.instance;
	}

	public static String send(String action) {
		// For verbs without extras: returns the title at queue offset 0 after the command, e.g.
		// PREVIOUS_SONG from Morning Light gives Evening Rain as the queue wraps.
		return send(action, new Intent()).getSong(0).title;
	}

	/** Plays a library item as the library hands it over. */
	public static PlaybackMusicService play(int type, long id) {
		// type picks the kind of library item and id its store id; the tests use 0 with an artist,
		// 1 with an album, 3 with a playlist, and 5 with a file extra in place of an id.
		return send("PLAY", new Intent().putExtra("type", type).putExtra("id", id));
	}

	/** The MediaStore's album art for an album, as the device serves it (any small PNG). */
	public static void albumArt(long albumId) throws Exception {
		// The bytes are read once and each open of the URI gets a fresh stream over them, so the
		// cover can be read any number of times.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/end_repeat.png"));
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				Uri.parse("content://media/external/audio/albumart/" + albumId), () -> new ByteArrayInputStream(png));
	}

	/** Lets the playing song (about three minutes long) run to its end, then names the song. */
	private static String finishSong(PlaybackMusicService service) {
		// 185 seconds covers a song of about three minutes, so the player's completion runs on the
		// main looper within this idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(185));
		return service.getSong(0).title;
	}

	@Test
	public void queueWrapsAndTheEndActionDecidesWhatFollowsTheLastSong() {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicService service = play(0, FakeMediaStore.ARTIST_ANNA);
		assertEquals("Morning Light", service.getSong(0).title);
		// Anna's queue is Morning Light then Evening Rain, so previous from the first wraps to the
		// last and next wraps back.
		assertEquals("Evening Rain", send("PREVIOUS_SONG"));
		assertEquals("Morning Light", send("NEXT_SONG"));
		// Finishing Morning Light moves on to Evening Rain and playback goes on.
		assertEquals("Evening Rain", finishSong(service));
		assertEquals(FLAG_PLAYING, service.getState());
		// after the last song: stop at the first
		assertEquals("Morning Light", finishSong(service));
		// State 0 means stopped with no flags: with repeat off, the end of the last song wraps to
		// the first but doesn't play it.
		assertEquals(0, service.getState());

		service.setRepeat(true);
		// With repeat on, this starts Evening Rain, and its end wraps to Morning Light with
		// playback still on, so state holds FLAG_REPEAT beside FLAG_PLAYING.
		send("NEXT_SONG_AUTOPLAY");
		assertEquals("Morning Light", finishSong(service));
		assertEquals(FLAG_PLAYING | FLAG_REPEAT, service.getState());
	}

	@Test
	public void shuffleGoesOnFromTheSongPlaying() {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicService service = play(3, FakeMediaStore.PLAYLIST_ROAD_TRIP);
		// NEXT_SONG makes Morning Light current before shuffle is turned on.
		send("NEXT_SONG");
		service.setShuffle(true);
		// Turning shuffle on keeps the current song at offset 0; Night Drive follows it.
		assertEquals("Morning Light", service.getSong(0).title);
		assertEquals("Night Drive", service.getSong(1).title);
		assertEquals(FLAG_PLAYING | FLAG_SHUFFLE, service.getState());
		// Turning shuffle off again keeps the current song and drops only the flag.
		service.setShuffle(false);
		assertEquals("Morning Light", service.getSong(0).title);
		assertEquals(FLAG_PLAYING, service.getState());
	}

	@Test
	public void aFileItemPlaysWithItsTagsAndAnEmptyItemLeavesNoSongs() {
		FakeMediaStore.install(tmp.getRoot());
		String path = tmp.getRoot() + "/take.mp3";
		// The shadow player needs media info for the path to prepare it: 5000 ms long, no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The title comes from the file's own tag, read through MediaMetadataRetriever.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "First Take");
		PlaybackMusicService service = send("PLAY", new Intent().putExtra("type", 5).putExtra("file", path));
		assertEquals("First Take", service.getSong(0).title);
		assertEquals(FLAG_PLAYING, service.getState());

		// Playlist 99 yields no songs, so the queue empties: getSong(0) is null and the state is
		// FLAG_NO_SONGS alone.
		play(3, 99);
		assertNull(service.getSong(0));
		assertEquals(FLAG_NO_SONGS, service.getState());
	}

	@Test
	public void focusLossPausesAndOnlyAShortLossResumes() {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicService service = play(2, 3);
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// The listener is the one from the last focus request the service made when playback
		// began.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		// A transient loss pauses, and the gain that follows resumes.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(0, service.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(FLAG_PLAYING, service.getState());
		// A permanent loss also pauses, but the later gain doesn't resume, leaving state 0.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(0, service.getState());
	}
}
