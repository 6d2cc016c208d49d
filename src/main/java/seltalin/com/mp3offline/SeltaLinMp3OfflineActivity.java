/*
 * The offline library screen. It picks the page saved under "library_page", builds the matching
 * browser adapter and loads its rows on a background thread. Each change in the filter box sets
 * the filter and reloads. A tapped item either opens a folder in the file browser or becomes a
 * PLAY intent for PlaybackMusicService, after which the mini player opens.
 */
package seltalin.com.mp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import seltalin.com.main.FileBrowser;
import seltalin.com.main.FileBrowserAdapter;
import seltalin.com.main.MiniPlaybackActivity;
import seltalin.com.main.PlaybackMusicService;
import seltalin.com.vn.R;

/**
 * The offline library: shows the page stored under "library_page" (0 artists, 1 albums, 2 songs,
 * 3 playlists, 5 files) with a filter box, and hands a tapped item to PlaybackMusicService.
 */
public class SeltaLinMp3OfflineActivity extends Activity {

	/**
	 * Loads a browser's rows on its own thread and hands them to the browser on the UI thread.
	 * Loads run one after another, so the last reload's rows are shown last.
	 */
	public class AdapterLoader {
		/**
		 * One thread for all loads; posts to it run in order, so two reloads never run at once.
		 */
		private final HandlerThread thread = new HandlerThread("library loader");
		/**
		 * setFiles changes the adapter, so it must run on the main thread.
		 */
		private final Handler uiHandler = new Handler(Looper.getMainLooper());
		private final Handler loadHandler;

		AdapterLoader() {
			thread.start();
			loadHandler = new Handler(thread.getLooper());
		}

		/**
		 * May be called from any thread.
		 */
		public void reload(final FileBrowser browser) {
			loadHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the loader thread; only the finished result crosses to the UI
					// thread.
					final Object files = browser.loadFiles();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							browser.setFiles(files);
						}
					});
				}
			});
		}

		void quit() {
			// Loads still waiting are dropped; a load already running may still post its result.
			thread.quit();
		}
	}

	/**
	 * Created with the activity, so its thread is already running when onCreate asks for the first
	 * load.
	 */
	public final AdapterLoader adapterLoader = new AdapterLoader();
	private FileBrowser adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_page);

		int page = PlaybackMusicService.getPreferences(this).getInt("library_page", 0);
		// Pages 0 to 3 go to MediaBrowserAdapter; any other saved page except 5 makes its
		// constructor throw.
		if (page == 5)
			adapter = new FileBrowserAdapter(this, null);
		else
			adapter = new MediaBrowserAdapter(this, page);
		((ListView) findViewById(R.id.library_list)).setAdapter(adapter);

		((EditText) findViewById(R.id.library_filter)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.setFilter(s.toString());
				adapterLoader.reload(adapter);
			}
		});
		// The first load, with no filter set yet, shows every row.
		adapterLoader.reload(adapter);
	}

	@Override
	protected void onDestroy() {
		// No loads run after this point, so the browser's rows are no longer refreshed.
		adapterLoader.quit();
		// Stops the folder observer; no load follows.
		if (adapter instanceof FileBrowserAdapter)
			((FileBrowserAdapter) adapter).setLocation(null);
		super.onDestroy();
	}

	/**
	 * Opens a folder of the file browser.
	 */
	public void onItemExpanded(Intent item) {
		// Only expandable entries of the file browser (type 5) are opened; anything else is
		// ignored.
		if (item.getIntExtra("type", -1) != 5 || !item.getBooleanExtra("expandable", false))
			return;
		FileBrowserAdapter files = (FileBrowserAdapter) adapter;
		files.setLocation(FileBrowserAdapter.locationFromFile(new File(item.getStringExtra("file"))));
		// The old folder's rows are cleared at once, so they do not stay on screen while the new
		// folder loads.
		files.clearFiles();
		adapterLoader.reload(files);
	}

	/**
	 * Opens a folder, or plays the item (a song, the songs of an artist, album or playlist, or a
	 * file) in place of the queue and opens the mini player.
	 */
	public void onItemClicked(Intent item) {
		if (item.getBooleanExtra("expandable", false)) {
			onItemExpanded(item);
			return;
		}
		// This action is the service's ACTION plus "PLAY"; the item's extras are copied over so
		// setSongs can read type, id and file.
		startService(new Intent(this, PlaybackMusicService.class).setAction("org.kreed.vanilla.action.PLAY").putExtras(item));
		startActivity(new Intent(this, MiniPlaybackActivity.class));
	}
}
