/*
 * The full player screen. To the base class's buttons and cover it adds the current song's title,
 * artist and album, and fills all of them each time the service calls refresh.
 */
package seltalin.com.mp3offline;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import seltalin.com.main.PlaybackMusicService;
import seltalin.com.view.CoverView;
import seltalin.com.vn.R;

/**
 * Full player: the current song's cover, title, artist and album with the player buttons.
 */
public class FullPlaybackActivity extends PlaybackBaseActivity {
	private TextView titleView;
	private TextView artistView;
	private TextView albumView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first: it starts the thread whose looper the cover view needs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_playback);
		coverView = (CoverView) findViewById(R.id.cover_view);
		// The fields are found here, before the base class calls refresh from onResume, since
		// refresh reads every one of them.
		coverView.setup(looper, this, 0);
		titleView = (TextView) findViewById(R.id.title);
		artistView = (TextView) findViewById(R.id.artist);
		albumView = (TextView) findViewById(R.id.album);

		findViewById(R.id.previous).setOnClickListener(this);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause);
		playPauseButton.setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		shuffleButton = (ImageButton) findViewById(R.id.shuffle);
		shuffleButton.setOnClickListener(this);
		registerForContextMenu(shuffleButton);
		endActionButton = (ImageButton) findViewById(R.id.end_action);
		endActionButton.setOnClickListener(this);
		// Shuffle and end action also offer their choices through a long press, as menus built by
		// the base class.
		registerForContextMenu(endActionButton);
	}

	@Override
	public void refresh() {
		super.refresh();
		// The song is read on each refresh; with no service or an empty queue the screen shows the
		// "no songs" text and blank artist and album.
		PlayingTrack song = PlaybackMusicService.hasInstance() ? PlaybackMusicService.instance.getSong(0) : null;
		titleView.setText(song == null ? getString(R.string.no_songs) : song.title);
		artistView.setText(song == null ? null : song.artist);
		albumView.setText(song == null ? null : song.album);
	}
}
