/*
 * Shows one pager page per track in the application's track list and drives a playback service by
 * sending it action intents. onCreate takes the "uri" and "index" extras, stores the index as the
 * application's shared position, sends the stream URL to the service and moves the pager to that
 * page. Swiping to a page updates that shared position, then tells the service to play it. The
 * play/pause icon is chosen from the service's static playerState. While the activity is resumed,
 * a receiver passes "percent" broadcasts to the visible page's seek bar.
 */
package seltalin.com.mp3online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import seltalin.com.main.MyApplication;
import seltalin.com.vn.R;

public class OnlinePlayerMusicFragmentAct extends FragmentActivity implements OnClickListener {
	/**
	 * Default stream address; onCreate replaces it with the "uri" extra plus the same stream
	 * suffix, and it is read only when building the URL intent.
	 */
	String streamUrl = "https://api.soundcloud.com/tracks/61012178/stream?client_id=YOUR_CLIENT_ID";
	ImageButton playPauseButton;
	ImageButton nextButton;
	ImageButton previousButton;
	/**
	 * Set by onAttachFragment and not read in this class.
	 */
	Fragment currentFragment;
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(progressReceiver, new IntentFilter(
				"mxmusicbox.bluesound.musicplayer"));
		setContentView(R.layout.online_music_player_layout);
		setTitle("Now Playing");
		viewPager = (ViewPager) findViewById(R.id.main_track_viewPager);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause);
		playPauseButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		previousButton = (ImageButton) findViewById(R.id.previous);
		previousButton.setOnClickListener(this);
		// getCount asks the application for its track list size on each call, so the number of
		// pages follows that list.
		pagerAdapter = new PlayerPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				((MyApplication) getApplication()).setPosition(position);
				Intent indexIntent = new Intent("mxmusicbox.action.PLAYINDEX");
				startService(indexIntent);
				playPauseButton
						.setImageResource(R.drawable.pause);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			// Plain string concatenation, so a missing "uri" extra gives "null/stream?..." rather
			// than an exception.
			streamUrl = intent.getStringExtra("uri") + "/stream?client_id=YOUR_CLIENT_ID";
			String id = intent.getStringExtra("index");
			((MyApplication) getApplication()).setPosition(Integer.parseInt(id));
			Intent urlIntent = new Intent("mxmusicbox.action.URL");
			urlIntent.setData((Uri.parse(streamUrl)));
			startService(urlIntent);
			viewPager.setCurrentItem(Integer.parseInt(id));
		}
		// The pause icon is shown for any of the three active states; otherwise the layout's own
		// icon stays.
		if (OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Playing
				|| OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Preparing
				|| OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Retrieving) {
			playPauseButton.setImageResource(R.drawable.pause);
		}

	}

	public class PlayerPagerAdapter extends FragmentPagerAdapter {

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		public PlayerPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int i) {
			// FragmentPagerAdapter first looks up a page it already created, so getItem runs only
			// for positions that have no fragment yet.
			return PlayerFragment.newInstance(i);
		}

		@Override
		public int getCount() {
			MyApplication app = (MyApplication) getApplication();
			return app.getTracks().size();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(progressReceiver, new IntentFilter(
				"mxmusicbox.bluesound.musicplayer"));
	}

	@Override
	protected void onPause() {
		// Paired with the registration in onResume, so progress only reaches pages while the
		// activity is in the foreground.
		unregisterReceiver(progressReceiver);
		super.onPause();
	}

	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int percent = intent.getIntExtra("percent", 0);
			// Finds the visible page by the tag FragmentPagerAdapter gives its fragments:
			// "android:switcher:" + pager id + ":" + position. There is none before the pager
			// has made its pages, or with no tracks.
			PlayerFragment playerFrag = (PlayerFragment) getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + viewPager.getId()
							+ ":" + viewPager.getCurrentItem());
			if (playerFrag != null)
				playerFrag.setSeekProgress(percent);
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.play_pause) {
			Intent intent = new Intent("mxmusicbox.action.PLAY_PAUSE");
			startService(intent);
			// This click runs on the main thread, and startService only queues the request, so
			// playerState still holds the state before the toggle: Playing shows the play icon,
			// Paused shows pause, and any other state leaves the icon as it is.
			if (OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Playing
					|| OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Preparing
					|| OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Retrieving) {
				playPauseButton
						.setImageResource(R.drawable.play);
			} else {
				if (OnlinePlayMusicService.playerState == OnlinePlayMusicService.PlayerState.Paused) {
					playPauseButton
							.setImageResource(R.drawable.pause);
				}
			}
		} else if (v.getId() == R.id.next) {
			int page = viewPager.getCurrentItem();
			// Next wraps to the first page and previous wraps to the last, both bounded by the
			// number of tracks.
			if (page + 1 < pagerAdapter.getCount()) {
				viewPager.setCurrentItem(page + 1);
			} else {
				viewPager.setCurrentItem(0);
			}
		} else if (v.getId() == R.id.previous) {
			int page = viewPager.getCurrentItem();
			if (page - 1 >= 0) {
				viewPager.setCurrentItem(page - 1);
			} else {
				viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled;

		switch (keyCode) {
		// Headset controls
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			Intent playIntent = new Intent("mxmusicbox.action.TOGGLE_PLAYBACK");
			startService(playIntent);
			handled = true;
			break;
		default:
			// Every other key, back included, gets the activity's default handling.
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Holds the most recently attached fragment; the pager also attaches neighbouring pages,
		// so this can be a page other than the visible one.
		currentFragment = fragment;
	}

}
