/*
 * Compact playback screen built on PlaybackBaseActivity. It inflates mini_playback, points the
 * inherited cover, play/pause, shuffle and end-action fields at its views, and routes every click
 * to itself. Shuffle and end-action are also registered for context menus on long press.
 */
package seltalin.com.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import seltalin.com.mp3offline.FullPlaybackActivity;
import seltalin.com.mp3offline.PlaybackBaseActivity;
import seltalin.com.view.CoverView;
import seltalin.com.vn.R;

public class MiniPlaybackActivity extends PlaybackBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mini_playback);
		coverView = (CoverView) findViewById(R.id.cover_view);
		coverView.setOnClickListener(this);
		coverView.setup(looper, this, 0);

		findViewById(R.id.previous).setOnClickListener(this);
		playPauseButton = ((ImageButton) findViewById(R.id.play_pause));
		playPauseButton.setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		shuffleButton = ((ImageButton) findViewById(R.id.shuffle));
		shuffleButton.setOnClickListener(this);
		registerForContextMenu(shuffleButton);

		endActionButton = ((ImageButton) findViewById(R.id.end_action));
		endActionButton.setOnClickListener(this);
		registerForContextMenu(endActionButton);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cover_view) {
			Intent myIntent = new Intent(this, FullPlaybackActivity.class);
			startActivity(myIntent);
			// Finishing after starting the full screen keeps the mini screen off the back stack;
			// every other click goes to the base handler.
			finish();
		} else {
			super.onClick(v);
		}
	}

}
