/*
 * Base for player screens. It wires the previous, play/pause, next, shuffle and end-action buttons
 * and keeps them and the cover in step with PlaybackMusicService. A screen sits in the service's
 * activities list only from onResume to onPause, so the service refreshes only screens on view.
 * Play-control buttons reach the service through action intents that also start it; shuffle and
 * repeat call the running instance directly and do nothing without one. Subclasses must set
 * coverView and the three buttons in onCreate, because refresh uses them all.
 */
package seltalin.com.mp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import seltalin.com.main.PlaybackMusicService;
import seltalin.com.view.CoverView;
import seltalin.com.vn.R;

/**
 * Player screen buttons (previous, play/pause, next, shuffle, end action) and cover, following
 * PlaybackMusicService. Subclasses set the layout and the fields.
 */
public class PlaybackBaseActivity extends Activity implements View.OnClickListener {
	private static final int GROUP_SHUFFLE = 1;
	private static final int GROUP_END_ACTION = 2;

	protected CoverView coverView;
	/**
	 * A worker thread's looper, for loading covers.
	 */
	protected Looper looper;
	protected ImageButton playPauseButton;
	protected ImageButton shuffleButton;
	protected ImageButton endActionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HandlerThread thread = new HandlerThread("cover loader");
		thread.start();
		looper = thread.getLooper();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing right after registering shows the current state at once, not at the next
		// change.
		PlaybackMusicService.activities.add(this);
		refresh();
	}

	@Override
	protected void onPause() {
		PlaybackMusicService.activities.remove(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		looper.quit();
		super.onDestroy();
	}

	/**
	 * Shows the service's state and song; the service calls it on each change.
	 */
	public void refresh() {
		// With no running service every flag reads as off, so the buttons show play, shuffle off
		// and stop.
		int state = PlaybackMusicService.hasInstance() ? PlaybackMusicService.instance.getState() : 0;
		playPauseButton.setImageResource((state & PlaybackMusicService.FLAG_PLAYING) != 0 ? R.drawable.pause : R.drawable.play);
		shuffleButton.setImageResource((state & PlaybackMusicService.FLAG_SHUFFLE) != 0 ? R.drawable.shuffle_on : R.drawable.shuffle_off);
		endActionButton.setImageResource((state & PlaybackMusicService.FLAG_REPEAT) != 0 ? R.drawable.end_repeat : R.drawable.end_stop);
		coverView.refresh();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		int state = PlaybackMusicService.hasInstance() ? PlaybackMusicService.instance.getState() : 0;
		if (id == R.id.previous) {
			send("PREVIOUS_SONG");
		} else if (id == R.id.play_pause) {
			send("TOGGLE_PLAYBACK");
		} else if (id == R.id.next) {
			send("NEXT_SONG");
		} else if (id == R.id.shuffle && PlaybackMusicService.hasInstance()) {
			// Toggles from the state read just above: shuffle is turned on only when the flag was
			// clear.
			PlaybackMusicService.instance.setShuffle((state & PlaybackMusicService.FLAG_SHUFFLE) == 0);
		} else if (id == R.id.end_action && PlaybackMusicService.hasInstance()) {
			PlaybackMusicService.instance.setRepeat((state & PlaybackMusicService.FLAG_REPEAT) == 0);
		}
	}

	private void send(String action) {
		// Going through startService starts the service when it is not running, so these buttons
		// also work before the first song.
		startService(new Intent(this, PlaybackMusicService.class).setAction(PlaybackMusicService.ACTION + action));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == shuffleButton) {
			// The item id is what counts: 1 turns shuffle or repeat on, 0 turns it off.
			menu.add(GROUP_SHUFFLE, 0, 0, "In order");
			menu.add(GROUP_SHUFFLE, 1, 0, "Shuffle");
		} else if (v == endActionButton) {
			menu.add(GROUP_END_ACTION, 0, 0, "Stop at the end");
			menu.add(GROUP_END_ACTION, 1, 0, "Repeat");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PlaybackMusicService service = PlaybackMusicService.instance;
		// Without a running service the choice is dropped but still counts as handled.
		if (service == null)
			return true;
		if (item.getGroupId() == GROUP_SHUFFLE)
			service.setShuffle(item.getItemId() == 1);
		else if (item.getGroupId() == GROUP_END_ACTION)
			service.setRepeat(item.getItemId() == 1);
		else
			return super.onContextItemSelected(item);
		return true;
	}
}
