/*
 * Shows a dialog-sized list of saved playlists so the track passed in the launching intent under
 * "track" can be added to one of them. Each resume clears the list and reloads it from the
 * database on a background task, which hands rows to the UI thread one at a time. When loading
 * ends, an "Empty" label appears if no rows came back. Tapping a row stores the track against that
 * row's position and closes the dialog. The button opens the create screen, and the reload on
 * return picks up the new playlist.
 */
package seltalin.com.mp3online;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import seltalin.com.database.MusicDatabase;
import seltalin.com.vn.R;

public class ListPlaylistDialog extends ListActivity implements View.OnClickListener{

	MusicDatabase playlistDb;
	ArrayList<PlaylistItem> playlists;
	PlaylistAdapter playlistAdapter;
	TextView emptyStateView;
	Track track;
	LinearLayout adsLayout;

	Button createPlaylistButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_playlist_dialog_layout);
		// Full width, but only as tall as the list content, so the activity looks like a dialog.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

		createPlaylistButton = (Button)findViewById(R.id.create_new_online_playlist_btn);
		createPlaylistButton.setOnClickListener(this);
		emptyStateView = (TextView)findViewById(R.id.empty_state);

		Intent intent = getIntent();
		track = (Track)intent.getParcelableExtra("track");
		// This one list instance backs the adapter, and the load task appends to it, so it must
		// not be replaced after this point.
		playlists = new ArrayList<PlaylistItem>();
		playlistAdapter = new PlaylistAdapter(playlists, getApplicationContext());
		setListAdapter(playlistAdapter);
		
		adsLayout = (LinearLayout) findViewById(R.id.ads_in_list_playlist_dialog);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing first stops a reload, such as one after returning from the create screen, from
		// listing every playlist twice.
		playlists.clear();
		new LoadPlaylistsTask().execute();
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		playlistDb = MusicDatabase.getInstance(getApplicationContext());
		// The list position is passed rather than a database id, so it depends on the list keeping
		// the cursor's row order.
		playlistDb.insertPlaylistTrack(track, position);
		finish();
	}

	/**
	 * Reads every playlist row off the UI thread and publishes each name as it goes.
	 */
	private class LoadPlaylistsTask extends AsyncTask<Void, PlaylistItem, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			playlistDb = MusicDatabase.getInstance(ListPlaylistDialog.this);
			Cursor cursor = playlistDb.queryPlaylists();
			if(cursor!=null){
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					String name = cursor.getString(cursor.getColumnIndex("playlist_name"));
					PlaylistItem item = new PlaylistItem(name);
					publishProgress(item);
					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(PlaylistItem... values) {
			super.onProgressUpdate(values);
			// Progress updates run on the UI thread, so the adapter's list is only changed there
			// and each row appears as soon as it is read.
			playlists.add(values[0]);
			playlistAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The empty label is decided only after every row has been published, so it never
			// flashes while loading is still in progress.
			if(playlists.isEmpty()){
				emptyStateView.setVisibility(View.VISIBLE);
				emptyStateView.setText("Empty");
			}
			else
				emptyStateView.setVisibility(View.GONE);
		}


	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.create_new_online_playlist_btn){
			Intent intent = new Intent(this, CreateNewPlaylistActivity.class);
			startActivity(intent);
		}
	}
}
