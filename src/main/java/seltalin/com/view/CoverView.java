/*
 * Displays the cover art of the playback service's song at a fixed offset. The bitmap is loaded on
 * the thread of the looper given to setup and applied through the view's own post. setup must run
 * before refresh, because refresh posts to the handler that setup creates. The shown field ties
 * each finished load to the song that requested it.
 */
package seltalin.com.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import seltalin.com.main.PlaybackMusicService;
import seltalin.com.mp3offline.PlayingTrack;
import seltalin.com.vn.R;

/**
 * Shows the cover of one song of the playback service's queue, or the fallback cover.
 */
public class CoverView extends ImageView {
	private Handler loader;
	/**
	 * Which song: the delta passed to PlaybackMusicService.getSong.
	 */
	private int songDelta;
	private PlayingTrack shown;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Covers are loaded on the looper's thread; taps go to the callback.
	 */
	public void setup(Looper looper, OnClickListener callback, int songDelta) {
		loader = new Handler(looper);
		this.songDelta = songDelta;
		setOnClickListener(callback);
	}

	/**
	 * Shows the cover of the service's song, loading it when the song changed.
	 */
	public void refresh() {
		final PlayingTrack song = PlaybackMusicService.hasInstance() ? PlaybackMusicService.instance.getSong(songDelta) : null;
		// Skips the load when the same song object is still shown and a drawable is set. A cleared
		// image forces a reload even for the same song.
		if (song == shown && getDrawable() != null)
			return;
		// shown is updated before the load starts, so a load still running for an older song is
		// dropped when it finishes.
		shown = song;
		if (song == null) {
			setImageResource(R.drawable.fallback_cover);
			return;
		}
		loader.post(new Runnable() {
			@Override
			public void run() {
				// getCover runs on the loader's looper, and its result is handed back through this
				// view's post, never set directly from here.
				final Bitmap cover = song.getCover(getContext());
				post(new Runnable() {
					@Override
					public void run() {
						// A later song may have taken over while this one loaded.
						if (shown != song)
							return;
						if (cover == null)
							setImageResource(R.drawable.fallback_cover);
						else
							setImageBitmap(cover);
					}
				});
			}
		});
	}
}
