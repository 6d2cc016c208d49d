package seltalin.com.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

/**
 * Convert multimedia button key events into service commands.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	/**
	 * Time of the last play/pause button press, used to detect double
	 * presses.
	 */
	private static long lastPressTime = 0;

	/**
	 * A second play/pause press within this many milliseconds skips to the
	 * next song.
	 */
	private static final int MULTI_PRESS_TIME = 400;

	/**
	 * Whether to enable multimedia button support; -1 until read from
	 * settings.
	 */
	private static int mediaButtonEnabled = -1;

	/**
	 * Cached in-call state: -1 unknown, 0 idle, 1 in a call.
	 */
	private static int inCallState = -1;

	/**
	 * Whether to beep on a double press; -1 until read from settings.
	 */
	private static int beepEnabled = -1;

	/**
	 * The media player used to beep. Lazily initialized.
	 */
	private static AsyncPlayer beepPlayer;

	/**
	 * URI for the beep sound.
	 */
	private static Uri beepUri;

	/**
	 * Force a reload of the "media_button" setting and register or unregister
	 * the receiver accordingly.
	 */
	public static void refreshRegistration(Context context) {
		// Clearing the cached flags makes the next reads go back to the settings.
		mediaButtonEnabled = -1;
		beepEnabled = -1;

		if (isMediaButtonEnabled(context))
			registerMediaButton(context);
		else
			unregisterMediaButton(context);
	}

	/**
	 * Whether multimedia button support is enabled, read lazily from the
	 * settings.
	 */
	public static boolean isMediaButtonEnabled(Context context) {
		if (mediaButtonEnabled == -1) {
			SharedPreferences settings = PlaybackMusicService.getSettings(context);

			// Enabled by default when the setting was never saved.
			mediaButtonEnabled = settings.getBoolean("media_button", true) ? 1
					: 0;
		}

		return mediaButtonEnabled == 1;
	}

	/**
	 * Gets initial in-call state by querying telephony service, guarding in
	 * case this is accessed before initialization completes.
	 */
	private static boolean isInCall(Context context) {
		// Read from telephony only once. After that, only setInCall changes it.
		if (inCallState == -1) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			inCallState = (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE ? 0
					: 1);
		}

		return inCallState == 1;
	}

	/**
	 * Sets the in call status. If this is true, handleKeyEvent() will not
	 * generate intents for PlaybackMusicService.
	 * 
	 * @param value
	 *            True if the telephone application is in a call
	 */
	public static void setInCall(boolean value) {
		inCallState = value ? 1 : 0;
	}

	/**
	 * Convert a multimedia button event into a PlaybackMusicService intent.
	 * 
	 * @param context
	 *            The context to start the service from
	 * @param keyEvent
	 *            The KeyEvent to parse
	 * 
	 * @return True if the key event was handled
	 */
	public static boolean handleKeyEvent(Context context, KeyEvent keyEvent) {
		// Returning false lets the event pass on when it is null, during a call, or when support
		// is off.
		if (keyEvent == null || isInCall(context) || !isMediaButtonEnabled(context))
			return false;

		String action = null;
		// Down and up events are both consumed, but only ACTION_DOWN sends a command, so one press
		// gives one action.
		int keyAction = keyEvent.getAction();

		switch (keyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (keyAction == KeyEvent.ACTION_DOWN) {
				long now = SystemClock.uptimeMillis();
				// Two downs less than 400 ms apart skip and start playing instead of toggling.
				// lastPressTime is updated on every press, so presses at 0, 300 and 600 ms toggle
				// once and then skip twice.
				if (now - lastPressTime < MULTI_PRESS_TIME) {
					playBeep(context);
					action = "org.kreed.vanilla.action.NEXT_SONG_AUTOPLAY";
				} else {
					action = "org.kreed.vanilla.action.TOGGLE_PLAYBACK";
				}
				lastPressTime = now;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (keyAction == KeyEvent.ACTION_DOWN)
				action = "org.kreed.vanilla.action.NEXT_SONG_AUTOPLAY";
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (keyAction == KeyEvent.ACTION_DOWN)
				action = "org.kreed.vanilla.action.PREVIOUS_SONG_AUTOPLAY";
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (keyAction == KeyEvent.ACTION_DOWN)
				action = "org.kreed.vanilla.action.PLAY";
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (keyAction == KeyEvent.ACTION_DOWN)
				action = "org.kreed.vanilla.action.PAUSE";
			break;
		// Unknown keys return false so other receivers still get them.
		default:
			return false;
		}

		if (action != null) {
			Intent intent = new Intent(context, PlaybackMusicService.class);
			intent.setAction(action);
			context.startService(intent);
		}

		// Up events also return true even though no intent is sent.
		return true;
	}

	/**
	 * Play a small audio file to indicate next button press
	 */
	private static void playBeep(Context context) {
		// Cached the same way as mediaButtonEnabled, and on by default.
		if (beepEnabled == -1)
			beepEnabled = (PlaybackMusicService.getSettings(context).getBoolean(
					"media_button_beep", true) ? 1 : 0);

		if (beepEnabled == 1) {
			// Player and uri are created on the first beep and kept for later ones.
			if (beepPlayer == null) {
				beepPlayer = new AsyncPlayer("BeepPlayer");
				beepUri = Uri
						.parse("android.resource://musibox.com.vn/raw/beep");
			}
			beepPlayer.play(context, beepUri, false, AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Register ourself as the system's multimedia button receiver if enabled
	 */
	public static void registerMediaButton(Context context) {
		// Media button receiver registration exists only from API 8, so earlier versions skip it.
		if (Build.VERSION.SDK_INT >= 8 && isMediaButtonEnabled(context)) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			ComponentName eventReceiver = new ComponentName(
					context.getPackageName(),
					MediaButtonReceiver.class.getName());

			AudioFocusHelper.registerMediaButton(audioManager, eventReceiver);
		}
	}

	/**
	 * Unregister ourself as the system's multimedia button receiver
	 */
	public static void unregisterMediaButton(Context context) {
		if (Build.VERSION.SDK_INT >= 8) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			ComponentName eventReceiver = new ComponentName(
					context.getPackageName(),
					MediaButtonReceiver.class.getName());

			AudioFocusHelper.unregisterMediaButton(audioManager, eventReceiver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent keyEvent = (KeyEvent) intent
					.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

			// Aborting is only allowed on ordered broadcasts. It stops lower-priority receivers
			// from acting on the same key.
			if (handleKeyEvent(context, keyEvent) && isOrderedBroadcast())
				abortBroadcast();
		}
	}
}
