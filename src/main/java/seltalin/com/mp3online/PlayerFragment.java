/*
 * One player page for a track picked by index from the list held in MyApplication. newInstance
 * stores the index in the arguments, and onAttach keeps the activity. onCreate then uses the
 * activity to read the screen width, set up image loading and fetch the track. onCreateView fills
 * in the texts and images and wires the seek bar. Moving the bar widens a blue overlay in
 * proportion to the screen width, and releasing it sends the new position to a service as a string
 * extra.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import seltalin.com.main.MyApplication;
import seltalin.com.vn.R;

public class PlayerFragment extends Fragment {
	ViewGroup rootView;
	ImageView blueImageView;
	private Track track;
	private Activity activity;
	/**
	 * One queue for every page, made by the first: each queue runs its own worker threads.
	 */
	private static RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private int trackIndex;
	private int screenWidth;
	private SeekBar seekBar;
	/**
	 * Holds the page made by the latest newInstance call, since each call replaces it.
	 */
	static PlayerFragment instance = null;

	public static PlayerFragment newInstance(int page) {
		instance = new PlayerFragment();
		Bundle args = new Bundle();
		args.putInt("pageTrack", page);
		instance.setArguments(args);
		return instance;

	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The page number indexes MyApplication's track list, so that list must hold at least page
		// + 1 tracks when the page is created.
		trackIndex = getArguments().getInt("pageTrack");

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;

		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
		imageLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache() {
					// With the default sizeOf, LruCache counts entries, so each page keeps up to
					// 10 bitmaps keyed by address. The cache belongs to the page, while the queue
					// is shared.
					private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
							10);

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}

					@Override
					public Bitmap getBitmap(String url) {
						return cache.get(url);
					}
				});
		track = ((MyApplication) activity.getApplicationContext()).getTracks()
				.get(trackIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_main_track_play, container, false);
		TextView name = (TextView) rootView
				.findViewById(R.id.main_track_play_name_track);
		TextView nameOfUser = (TextView) rootView
				.findViewById(R.id.main_track_play_name_user);
		TextView countplay = (TextView) rootView
				.findViewById(R.id.main_track_play_countplay_name);
		NetworkImageView iView = (NetworkImageView) rootView
				.findViewById(R.id.main_track_play_iView);
		NetworkImageView iViewAuthor = (NetworkImageView) rootView
				.findViewById(R.id.main_track_play_iView_author);
		NetworkImageView waveImg = (NetworkImageView) rootView
				.findViewById(R.id.image_change_none);
		blueImageView = (ImageView) rootView
				.findViewById(R.id.image_change_blue);
		seekBar = (SeekBar) rootView.findViewById(R.id.main_track_seekbar);
		name.setText(track.getTitle());
		nameOfUser.setText(track.getUser().getUsername());
		countplay.setText(String.valueOf(track.getPlaybackCount()));
		// The default artwork is "", which fails this test and keeps the layout images. The
		// waveform is set only inside this branch, so a track without artwork also keeps its
		// layout waveform. The local waveform drawable is used when the address is null or not
		// http.
		if (track.getArtworkUrl().startsWith("http")) {
			// Swaps "large.jpg" for "t300x300.jpg" in the artwork address.
			iView.setImageUrl(track.getArtworkUrl()
					.replace("large.jpg", "t300x300.jpg"), imageLoader);
			String waveformUrl = track.getWaveformUrl();
			if (waveformUrl != null && waveformUrl.startsWith("http"))
				waveImg.setImageUrl(waveformUrl, imageLoader);
			else
				waveImg.setImageResource(R.drawable.waveform);
		}
		if (track.getUser().getAvatarUrl().startsWith("http")) {
			iViewAuthor.setImageUrl(track.getUser().getAvatarUrl(),
					imageLoader);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Progress is taken as a percentage of the screen width. For a 1080-pixel screen
				// at progress 37, 37 * 1080 / 100 = 399 pixels wide, and 100 high.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						seekBar.getProgress() * screenWidth / 100, 100);
				blueImageView.setLayoutParams(params);

				// The position goes as a string under "seekbarChange" in an implicit intent with
				// this action.
				Intent seekIntent = new Intent("mxmusicbox.action.SETSEEK");
				seekIntent.putExtra("seekbarChange",
						String.valueOf(PlayerFragment.this.seekBar.getProgress()));
				activity.getApplicationContext().startService(seekIntent);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This fires for user drags and for setProgress calls alike, so setSeekProgress
				// also moves the overlay. Integer division rounds the width down.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						screenWidth * progress / 100, 100);
				Log.e("Process Change in Adapter ",
						String.valueOf(screenWidth * progress / 100));
				blueImageView.setLayoutParams(params);

			}
		});
		return rootView;
	}


	/**
	 * Does nothing before onCreateView has made the bar, or for 0 and negative values, so a
	 * position of 0 never resets the bar.
	 */
	public void setSeekProgress(int progress) {
		if(seekBar!=null)
		if (progress > 0) {
			seekBar.setProgress(progress);
		}
	}
}
