/*
 * Drives MediaButtonReceiver the way the system would. press builds a key-down media button intent
 * and hands it to onReceive. It then delivers any service start this caused through Host and
 * returns the static service instance. The tests cover the command each key gives, the quick
 * second press of the headset key, ignoring keys during calls, the media_button setting, and keys
 * the receiver leaves alone. tearDown clears the static MediaPlayer create listener and the
 * delivered services, so neither carries into the next test.
 */
package seltalin.com.main;

import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seltalin.com.main.PlaybackMusicService.FLAG_PLAYING;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import seltalin.com.FakeMediaStore;
import seltalin.com.Host;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonReceiverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		ShadowMediaPlayer.setCreateListener(null);
		Host.reset();
	}

	/** A key as the device hands it to the registered receiver, then the service it starts. */
	private PlaybackMusicService press(int key) {
		new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(ACTION_DOWN, key)));
		Host.deliverServices();
		return PlaybackMusicService.instance;
	}

	@Test
	public void keysDriveTheServiceAndAQuickSecondPressSkipsWithABeep() {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicService service = PlaybackMusicServiceTest.play(1, FakeMediaStore.ALBUM_SUNRISE);
		ShadowSystemClock.advanceBy(Duration.ofDays(1)); // well after any earlier test's press
		// Play/pause turns playback off, giving state 0. A headset hook press one second later
		// counts as a single press and turns playback back on.
		assertEquals(0, press(KEYCODE_MEDIA_PLAY_PAUSE).getState());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertEquals(FLAG_PLAYING, press(KEYCODE_HEADSETHOOK).getState());

		List<ShadowMediaPlayer> beeps = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created from here on is recorded, so the beep's player can be waited
		// for.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		// A second hook press 300 ms after the first is a quick press. It moves from the first
		// song to the second, and playback keeps going.
		assertEquals("Evening Rain", press(KEYCODE_HEADSETHOOK).getSong(0).title);
		assertEquals(FLAG_PLAYING, service.getState());
		// The beep need not exist yet, so the looper runs until some player has been created.
		Host.idleUntil(() -> !beeps.isEmpty());

		// Next from the album's second and last song wraps to its first; previous then goes back
		// to the second.
		assertEquals("Morning Light", press(KEYCODE_MEDIA_NEXT).getSong(0).title);
		assertEquals("Evening Rain", press(KEYCODE_MEDIA_PREVIOUS).getSong(0).title);
		// Pause and play each lead to their own state: 0, then FLAG_PLAYING.
		assertEquals(0, press(KEYCODE_MEDIA_PAUSE).getState());
		assertEquals(FLAG_PLAYING, press(KEYCODE_MEDIA_PLAY).getState());
	}

	@Test
	public void whileMusicPlaysKeysAreIgnoredExactlyWhileACallRingsOrIsActive() {
		FakeMediaStore.install(tmp.getRoot());
		PlaybackMusicServiceTest.play(1, FakeMediaStore.ALBUM_SUNRISE);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		KeyEvent next = new KeyEvent(ACTION_DOWN, KEYCODE_MEDIA_NEXT);
		// While the phone rings or is off the hook, handleKeyEvent returns false and leaves the
		// key to others. Once the phone is idle again, the next key moves to the second song.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(MediaButtonReceiver.handleKeyEvent(app, next));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(MediaButtonReceiver.handleKeyEvent(app, next));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("Evening Rain", press(KEYCODE_MEDIA_NEXT).getSong(0).title);
	}

	@Test
	public void keysPassByInACallWhenTurnedOffAndWhenUnknown() {
		KeyEvent next = new KeyEvent(ACTION_DOWN, KEYCODE_MEDIA_NEXT);
		// setInCall(true) alone is enough to refuse keys, with no telephony state set.
		MediaButtonReceiver.setInCall(true);
		assertFalse(MediaButtonReceiver.handleKeyEvent(app, next));
		MediaButtonReceiver.setInCall(false);
		// With the media_button setting off and the registration refreshed, keys also pass by. The
		// setting is turned back on for the checks below.
		PlaybackMusicService.getSettings(app).edit().putBoolean("media_button", false).commit();
		MediaButtonReceiver.refreshRegistration(app);
		assertFalse(MediaButtonReceiver.handleKeyEvent(app, next));
		PlaybackMusicService.getSettings(app).edit().putBoolean("media_button", true).commit();
		MediaButtonReceiver.refreshRegistration(app);

		// a key release is taken without a command; a key it does not know passes on
		assertTrue(MediaButtonReceiver.handleKeyEvent(app, new KeyEvent(ACTION_UP, KEYCODE_MEDIA_NEXT)));
		assertFalse(MediaButtonReceiver.handleKeyEvent(app, new KeyEvent(ACTION_DOWN, KEYCODE_VOLUME_UP)));
		// None of these calls queued a service start.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
