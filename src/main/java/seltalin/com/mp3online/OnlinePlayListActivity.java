/*
 * Lists the playlists stored in MusicDatabase and, when one is tapped, loads its tracks and opens
 * the player on the first track. PlaylistLoadTask reads playlist rows on a background thread and
 * publishes each name, which the UI thread appends to the adapter's list. TrackLoadTask reads the
 * tapped playlist's rows the same way into the tracks field. When it finishes, it stores the list
 * in MyApplication with position 0 and starts the player activity, or shows a toast if no track
 * was loaded.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import seltalin.com.database.MusicDatabase;
import seltalin.com.main.MyApplication;
import seltalin.com.vn.R;

public class OnlinePlayListActivity extends Activity {

	ListView playlistView;
	MusicDatabase database;
	PlaylistAdapter adapter;
	ArrayList<PlaylistItem> playlists;
	/**
	 * Replaced on each tap; after openPlayer the same list object is also held by MyApplication.
	 */
	ArrayList<Track> tracks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_playlist_layout);
		playlistView = (ListView)findViewById(R.id.list_playlist_id);
		playlists = new ArrayList<PlaylistItem>();
		tracks = new ArrayList<Track>();
		adapter = new PlaylistAdapter(playlists, getApplicationContext());
		playlistView.setAdapter(adapter);
		new PlaylistLoadTask().execute();
		playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked list position is passed straight on as the playlist key for
				// queryPlaylistDetail. Each tap loads into a fresh list.
				tracks = new ArrayList<Track>();
				new TrackLoadTask().execute(position);
			}
		});
	}
	
	private class TrackLoadTask extends AsyncTask<Integer, Track, Void> {

		@Override
		protected Void doInBackground(Integer... position) {
			return loadTracks(position);
		}

		@Override
		protected void onPostExecute(Void result) {
			openPlayer(result);
		}
		
		@Override
		protected void onProgressUpdate(Track... values) {
			addTrack(values);
		}
		
		/**
		 * Runs on the UI thread, so tracks is only changed there; publishProgress sends one track
		 * per call, so value[0] is the only element.
		 */
		protected void addTrack(Track... value) {
			super.onProgressUpdate(value);
			tracks.add(value[0]);
		}

		protected Void loadTracks(Integer... position) {
			// The field is shared with PlaylistLoadTask, which also sets it; this fetches it only
			// if it is still null.
			if (database == null)
				database = MusicDatabase.getInstance(OnlinePlayListActivity.this);
			Cursor c = database.queryPlaylistDetail(position[0]);
			if (c != null) {
				String uri;
				String album;
				String genre;
				String artworkUrl;
				String title;
				String trackId;
				String playbackCount;
				// On an empty cursor isAfterLast is already true, so no track is added and
				// openPlayer shows the empty-playlist toast.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					Track track = new Track();
					uri = c.getString(c
							.getColumnIndex(MusicDatabase.playlistDetailColumns[2]));
					album = c
							.getString(c
									.getColumnIndex(MusicDatabase.playlistDetailColumns[3]));
					genre = c
							.getString(c
									.getColumnIndex(MusicDatabase.playlistDetailColumns[4]));
					artworkUrl = c.getString(c
									.getColumnIndex(MusicDatabase.playlistDetailColumns[6]));
					title = c.getString(c
									.getColumnIndex(MusicDatabase.playlistDetailColumns[7]));
					trackId = c.getString(c.
									getColumnIndex(MusicDatabase.playlistDetailColumns[8]));
					playbackCount=c.getString(c.
									getColumnIndex(MusicDatabase.playlistDetailColumns[9]));
					track.setUri(uri);
					track.setAlbum(album);
					track.setGenre(genre);
					track.setArtworkUrl(artworkUrl);
					track.setTitle(title);
					track.setTrackId(trackId);
					// The count is read as text, so a row holding "42" gives 42; parseInt needs a
					// plain decimal string.
					track.setPlaybackCount(Integer.parseInt(playbackCount));
					// AsyncTask delivers the progress messages to the main thread before the
					// finish message, so every track is in tracks before openPlayer runs.
					publishProgress(track);
					c.moveToNext();
				}
				c.close();
			}
			return null;
		}
		
		protected void openPlayer(Void result) {
			super.onPostExecute(result);
			if (!tracks.isEmpty()) {
				((MyApplication)getApplication()).setTracks(tracks);
				Intent intent = new Intent(getApplicationContext(),
						OnlinePlayerMusicFragmentAct.class);
				String trackId = tracks.get(0).getTrackId();
				((MyApplication)getApplicationContext()).setPosition(0);
				intent.putExtra("mID", trackId);
				intent.putExtra("title", tracks.get(0).getTitle());
				intent.putExtra("uri", tracks.get(0).getUri());
				intent.putExtra("index", String.valueOf(0));
				startActivity(intent);
			} else
				Toast.makeText(getApplicationContext(), "Empty playlist",
					Toast.LENGTH_LONG).show();
		}
		
	}
	
	private class PlaylistLoadTask extends AsyncTask<Void, PlaylistItem, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadPlaylists(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			checkEmpty(result);
		}

		@Override
		protected void onProgressUpdate(PlaylistItem... values) {
			addPlaylist(values);
		}

		protected Void loadPlaylists(Void... params) {
			database = MusicDatabase.getInstance(OnlinePlayListActivity.this);
			Cursor cursor = database.queryPlaylists();
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Rows are appended in cursor order, so a list position is also the row's
					// position in the query.
					publishProgress(new PlaylistItem(cursor.getString(cursor
							.getColumnIndex("playlist_name"))));
					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}

		protected void addPlaylist(PlaylistItem... items) {
			super.onProgressUpdate(items);
			playlists.add(items[0]);
			// Refreshing after each row lets the list grow while loading continues.
			adapter.notifyDataSetChanged();
		}
		
		protected void checkEmpty(Void result) {
			super.onPostExecute(result);
		}
	}
}
