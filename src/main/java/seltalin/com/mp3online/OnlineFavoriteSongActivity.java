/*
 * Lists the tracks saved as favorites and opens the player for the tapped one. onCreate binds an
 * empty list to an adapter and starts a background task that reads the favorites cursor, building
 * one Track per row. Each track is appended on the UI thread, and the whole list is handed to the
 * application object so the player works from the same list. A tap records the position in the
 * application object and passes the track's id, title, uri and position as extras.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import seltalin.com.database.MusicDatabase;
import seltalin.com.main.MyApplication;
import seltalin.com.vn.R;

public class OnlineFavoriteSongActivity extends Activity{

	ListView songList;
	LoadFavoritesTask loadTask;

	/**
	 * Its onClick only calls the parent's, so it behaves exactly like TrackListAdapter.
	 */
	private class FavoriteSongAdapter extends TrackListAdapter{

		public FavoriteSongAdapter(ArrayList<Track> items, Context context) {
			super(items, context);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_songfavorite_layout);

		songList = (ListView)findViewById(R.id.online_favorite_songs_list);
		// The same list instance goes to the adapter and, later, to the application object, so
		// both see every appended track.
		favoriteSongs = new ArrayList<Track>();

		adapter = new FavoriteSongAdapter(favoriteSongs, getApplicationContext());
		songList.setAdapter(adapter);
			// Loading happens only in onCreate, so favorites changed elsewhere show up only when
			// this activity is created again.
			loadTask = new LoadFavoritesTask();
			loadTask.execute();
		songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				
				Intent intent = new Intent(getApplicationContext(),OnlinePlayerMusicFragmentAct.class);
				// The position indexes favoriteSongs directly, which matches the list only because
				// rows are appended in cursor order.
				String id =favoriteSongs.get(position).getTrackId();
				((MyApplication) getApplicationContext()).setPosition(position);
				intent.putExtra("mID", id);
				intent.putExtra("title", favoriteSongs.get(position).getTitle());
				intent.putExtra("uri", favoriteSongs.get(position).getUri());
				// The index travels as a string, for example "3" for the fourth row.
				intent.putExtra("index", String.valueOf(position));
				
				startActivity(intent);
			}
		});
		
	}

	private class LoadFavoritesTask extends AsyncTask<Void, Track, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			MusicDatabase database = MusicDatabase.getInstance(getApplicationContext());
			Cursor cursor = database.queryFavors();
			if(cursor != null){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					// Only these five columns are copied; other Track fields stay at their
					// defaults.
					Track track = new Track();

					track.setArtworkUrl(cursor.getString(cursor.getColumnIndex("art_work_url")));
					track.setUri(cursor.getString(cursor.getColumnIndex("song_uri")));
					track.setTitle(cursor.getString(cursor.getColumnIndex("song_title")));
					track.setGenre(cursor.getString(cursor.getColumnIndex("song_genre")));
					track.setTrackId(cursor.getString(cursor.getColumnIndex("song_id")));

					this.publishProgress(track);
					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Track... values) {
			super.onProgressUpdate(values);
			favoriteSongs.add(values[0]);
			adapter.notifyDataSetChanged();

			((MyApplication)getApplication()).setTracks(favoriteSongs);
		}

		/**
		 * The list is handed over again here because, with zero favorites, no progress update runs
		 * and the application would otherwise never receive it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((MyApplication)getApplication()).setTracks(favoriteSongs);
		}
	}
	
	/**
	 * Assigned in onCreate and then filled only from progress updates on the UI thread.
	 */
	private ArrayList<Track> favoriteSongs;
	FavoriteSongAdapter adapter;
}
