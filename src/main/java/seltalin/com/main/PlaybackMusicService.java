/*
 * Background service that owns the MediaPlayer and the offline play queue. Library screens and
 * widgets start it with action intents; onStartCommand turns each action into setPlaying or move,
 * and a PLAY intent carrying a library item first replaces the songs through setSongs. songs keeps
 * the library order and queue the play order, with position indexing queue; order rebuilds queue
 * whenever the songs or the shuffle flag change. Every change of song or state ends in changed(),
 * which pushes the current song and the state bits to both widgets, the remote control and each
 * open player screen. Other classes reach the running service through the static instance, which
 * is set in onCreate and cleared in onDestroy.
 */
package seltalin.com.main;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import seltalin.com.mp3offline.PlaybackBaseActivity;
import seltalin.com.mp3offline.PlayingTrack;

/**
 * Plays the offline queue handed over by the library and tells the widgets, the remote control
 * and the open player screens about each change of song or state.
 */
public class PlaybackMusicService extends Service implements MediaPlayer.OnCompletionListener {
	/**
	 * Every action is this prefix plus a name such as PLAY or NEXT_SONG; onStartCommand compares
	 * the whole string.
	 */
	public static final String ACTION = "org.kreed.vanilla.action.";

	/**
	 * getState() bits.
	 */
	public static final int FLAG_PLAYING = 1;
	/**
	 * Set until a library item with at least one song has been handed over; setSongs sets it again
	 * when an item gives no songs.
	 */
	public static final int FLAG_NO_SONGS = 2;
	public static final int FLAG_SHUFFLE = 4;
	/**
	 * The queue starts over after its last song; without it playback stops there.
	 */
	public static final int FLAG_REPEAT = 8;

	/**
	 * A second tap on a one-cell widget's hidden button within this many milliseconds acts.
	 */
	private static final int MULTI_TAP_TIME = 400;

	/**
	 * Null while the service is not running; callers check hasInstance or null before using it.
	 */
	public static PlaybackMusicService instance;

	/**
	 * The player screens shown now; each is refreshed on every change.
	 */
	public static final ArrayList<PlaybackBaseActivity> activities = new ArrayList<PlaybackBaseActivity>();

	private MediaPlayer player;
	/**
	 * True only after prepare succeeded for the current song; setPlaying will not start the player
	 * without it.
	 */
	private boolean prepared;
	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	/**
	 * The songs in the library's order, and the order they play in (shuffled when shuffle is on).
	 */
	private ArrayList<PlayingTrack> songs = new ArrayList<PlayingTrack>();
	private ArrayList<PlayingTrack> queue = new ArrayList<PlayingTrack>();
	/**
	 * Index into queue of the current song; it stays 0 while the queue is empty.
	 */
	private int position;
	private int state = FLAG_NO_SONGS;
	/**
	 * Remembers that a short loss of audio focus paused the music, so regaining focus resumes it.
	 */
	private boolean pausedByFocus;
	/**
	 * The last armed "_DELAYED" action and its uptime; together they tell a second tap from a
	 * first one.
	 */
	private String lastTapAction;
	private long lastTapTime;
	/**
	 * Tells the media button receiver each change of the phone's call state, so keys are ignored
	 * exactly while a call rings or is active.
	 */
	private final PhoneStateListener callListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int callState, String number) {
			MediaButtonReceiver.setInCall(callState != TelephonyManager.CALL_STATE_IDLE);
		}
	};

	public static SharedPreferences getSettings(Context context) {
		return getPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	/**
	 * The running service; starts it when there is none, and then returns null until it runs.
	 */
	public static PlaybackMusicService get(Context context) {
		if (instance == null)
			context.startService(new Intent(context, PlaybackMusicService.class));
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioFocusHelper.init();
		RemoteControlHelper.registerRemoteControl(this, audioManager);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent, or an intent with no action, becomes "" and matches
		// nothing below, so it does nothing.
		String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
		if (action.endsWith("_DELAYED")) {
			// The first tap only arms; a second tap of the same button soon after acts.
			long now = SystemClock.uptimeMillis();
			// Example: taps of the same action at 1000 ms and 1300 ms are 300 ms apart, under 400,
			// so the second one acts; taps at 1000 ms and 1500 ms leave the second one armed as a
			// new first tap.
			if (!action.equals(lastTapAction) || now - lastTapTime >= MULTI_TAP_TIME) {
				lastTapAction = action;
				lastTapTime = now;
				return START_NOT_STICKY;
			}
			// Clearing the armed action makes a third quick tap count as a new first tap, not as
			// another second one.
			lastTapAction = null;
			action = action.substring(0, action.length() - "_DELAYED".length());
		}

		if (action.equals(ACTION + "TOGGLE_PLAYBACK")) {
			setPlaying((state & FLAG_PLAYING) == 0);
		} else if (action.equals(ACTION + "PLAY")) {
			// Only PLAY intents from the library carry "type"; a PLAY without it resumes the
			// current queue.
			if (intent.hasExtra("type"))
				setSongs(intent);
			setPlaying(true);
		} else if (action.equals(ACTION + "PAUSE")) {
			setPlaying(false);
		} else if (action.equals(ACTION + "NEXT_SONG")) {
			move(1);
		} else if (action.equals(ACTION + "PREVIOUS_SONG")) {
			move(-1);
		} else if (action.equals(ACTION + "NEXT_SONG_AUTOPLAY")) {
			move(1);
			setPlaying(true);
		} else if (action.equals(ACTION + "PREVIOUS_SONG_AUTOPLAY")) {
			move(-1);
			setPlaying(true);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The song delta places from the current one in play order, wrapping around; null when the
	 * queue is empty.
	 */
	public PlayingTrack getSong(int delta) {
		int size = queue.size();
		if (size == 0)
			return null;
		// Adding size after the first modulo keeps the index positive for a backward delta:
		// position 0, delta -1, size 5 gives (-1 % 5 + 5) % 5 = 4, the last song.
		return queue.get(((position + delta) % size + size) % size);
	}

	public int getState() {
		return state;
	}

	/**
	 * Every loss is negative, every gain positive; other positive values fall through and change
	 * nothing.
	 */
	public void handleAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (pausedByFocus)
				setPlaying(true);
			pausedByFocus = false;
		} else if (focusChange < 0) {
			// A short loss (a call, a notification) resumes on gain; a full loss does not.
			pausedByFocus = ((state & FLAG_PLAYING) != 0 || pausedByFocus)
					&& focusChange != AudioManager.AUDIOFOCUS_LOSS;
			// Called on every loss, whether or not the music was playing; pausing only takes
			// effect when FLAG_PLAYING is set.
			setPlaying(false);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With repeat on, the last song goes to move(1), which wraps position to 0 and, with
		// FLAG_PLAYING still set, keeps playing.
		if (position == queue.size() - 1 && (state & FLAG_REPEAT) == 0) {
			// End of the queue: back to its first song, stopped.
			state &= ~FLAG_PLAYING;
			position = 0;
			load();
			changed();
		} else {
			move(1);
		}
	}

	public void setShuffle(boolean shuffle) {
		state = shuffle ? state | FLAG_SHUFFLE : state & ~FLAG_SHUFFLE;
		// Rebuilds the play order around the current song so it keeps playing at the new position;
		// turning shuffle off puts it back at its library index.
		order(getSong(0));
		changed();
	}

	public void setRepeat(boolean repeat) {
		state = repeat ? state | FLAG_REPEAT : state & ~FLAG_REPEAT;
		changed();
	}

	public void setPlaying(boolean play) {
		// Without a prepared song a play request only refreshes the displays; the state stays not
		// playing.
		if (play && prepared) {
			// Asks for audio focus and registers for the media buttons on every start, so both are
			// in place before sound plays.
			AudioFocusHelper.requestFocus(audioManager);
			MediaButtonReceiver.registerMediaButton(this);
			player.start();
			state |= FLAG_PLAYING;
		} else if (!play && (state & FLAG_PLAYING) != 0) {
			player.pause();
			state &= ~FLAG_PLAYING;
		}
		changed();
	}

	private void move(int delta) {
		if (queue.isEmpty())
			return;
		// Same wraparound as getSong: from the last of 4 songs, move(1) gives (3 + 1) % 4 = 0.
		position = ((position + delta) % queue.size() + queue.size()) % queue.size();
		load();
		changed();
	}

	/**
	 * Prepares the player with the current song, and goes on playing if it played. Without a
	 * playable song it stops.
	 */
	private void load() {
		PlayingTrack song = getSong(0);
		// reset is needed before setDataSource can be called again on a player that already had a
		// song.
		player.reset();
		prepared = false;
		if (song != null) {
			try {
				player.setDataSource(song.path);
				player.prepare();
				prepared = true;
			} catch (IOException e) {
				Log.w("PlaybackMusicService", "cannot play " + song.path, e);
			}
		}
		// A failed or empty load clears FLAG_PLAYING; otherwise the new song carries on if the old
		// one was playing.
		if (!prepared)
			state &= ~FLAG_PLAYING;
		else if ((state & FLAG_PLAYING) != 0)
			player.start();
	}

	/**
	 * Replaces the songs with those of a library item (its "type", "id" and "file" extras) and
	 * goes to the first of them.
	 */
	private void setSongs(Intent item) {
		ArrayList<PlayingTrack> list = new ArrayList<PlayingTrack>();
		// Without a "type" extra the item is treated as a single song (2).
		int type = item.getIntExtra("type", 2);
		// Type 5 is a file from the file browser; it is played by path without MediaStore.
		if (type == 5) {
			list.add(new PlayingTrack(item.getStringExtra("file")));
		} else {
			long id = item.getLongExtra("id", 0);
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Cloned because column 0 is replaced for playlists, and the shared COLUMNS array must
			// not change.
			String[] columns = PlayingTrack.COLUMNS.clone();
			String selection = null;
			// Artist and song rows are sorted by album and then by track number, so an album plays
			// in its own order.
			String sort = MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK;
			if (type == 0) {
				selection = MediaStore.Audio.Media.ARTIST_ID + "=?";
			} else if (type == 1) {
				selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
			} else if (type == 2) {
				// Type 2 selects the one song with this id; types 0 and 1 select all songs of the
				// artist or album.
				selection = MediaStore.Audio.Media._ID + "=?";
			} else {
				// A playlist's rows have their own _id; the song's is audio_id.
				uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
				columns[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
				sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
			}
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(uri, columns, selection,
					selection == null ? null : new String[] { Long.toString(id) }, sort);
			if (cursor != null) {
				while (cursor.moveToNext())
					list.add(new PlayingTrack(cursor));
				cursor.close();
			}
		}
		songs = list;
		// An empty list sets FLAG_NO_SONGS, and order(null) then puts position at 0 while load
		// stops playback.
		state = list.isEmpty() ? state | FLAG_NO_SONGS : state & ~FLAG_NO_SONGS;
		order(list.isEmpty() ? null : list.get(0));
		load();
	}

	/**
	 * Rebuilds the play order around the given song: the library's order, or with shuffle on
	 * that song followed by the others in random order.
	 */
	private void order(PlayingTrack current) {
		// A new list each time, so reordering never touches songs.
		queue = new ArrayList<PlayingTrack>(songs);
		if ((state & FLAG_SHUFFLE) != 0 && current != null) {
			// Removes by object identity, since PlayingTrack does not override equals; current
			// must come from songs, as getSong(0) and list.get(0) do.
			queue.remove(current);
			Collections.shuffle(queue);
			queue.add(0, current);
		}
		// indexOf finds current at 0 when shuffled, or at its library index when not.
		position = current == null ? 0 : queue.indexOf(current);
	}

	/**
	 * Tells the widgets, the remote control and the player screens the song and state.
	 */
	private void changed() {
		PlayingTrack song = getSong(0);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		FourWhiteWidget.refreshEnabled(this, manager);
		FourWhiteWidget.updateWidget(this, manager, song, state);
		OneCellWidget.refreshEnabled(this, manager);
		OneCellWidget.updateWidget(this, manager, song, state);
		RemoteControlHelper.updateMetadata(this, song, state);
		// Iterates over a copy, so a screen that is added or removed during a refresh cannot break
		// the loop.
		for (PlaybackBaseActivity activity : new ArrayList<PlaybackBaseActivity>(activities))
			activity.refresh();
	}
}
