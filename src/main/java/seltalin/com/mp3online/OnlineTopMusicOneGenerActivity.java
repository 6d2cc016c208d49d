/*
 * Shows the tracks of one music genre fetched from an online track search and lets the user act on
 * each row. onCreate builds the list and a popup of four actions, reads the genre from the "gene"
 * extra, starts TrackLoadTask and then makes the PlayHandler. TrackLoadTask fetches JSON off the
 * main thread and publishes each streamable track to the UI thread. There each track is appended
 * to the static trackList, which is handed to MyApplication for the player screens. Play goes
 * through PlayHandler, which reads trackList at the row tapped last.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import seltalin.com.database.DownloadTask;
import seltalin.com.database.HttpRequester;
import seltalin.com.database.MusicDatabase;
import seltalin.com.main.MyApplication;
import seltalin.com.main.ZingMusicUtils;
import seltalin.com.view.ActionItem;
import seltalin.com.view.ActionPopup;
import seltalin.com.view.NoNetWorkConnectionAlert;
import seltalin.com.vn.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineTopMusicOneGenerActivity extends Activity implements
		Handler.Callback, View.OnClickListener {
	/**
	 * GENRE_KEYS and GENRE_LABELS are parallel: entry i of one matches entry i of the other, so
	 * both must keep the same length and order for refreshGenreLabel.
	 */
	public static final String[] GENRE_KEYS = new String[] { "pop", "rock",
			"r&b", "disco", "dance", "rap", "classical", "electro", "jazz",
			"alternative", "ambient", "reggae", "punk", "folk",
			"singer-songwriter" };
	public static String tracksUrl = "https://api.soundcloud.com/tracks.json";
	public static final String[] GENRE_LABELS = new String[] { "Pop", "Rock",
			"R&B", "Disco", "Dance", "Rap", "Classical", "Electro", "Jazz",
			"Alternative", "Ambient", "Reggae", "Punk", "Folk", "Singer-Cover" };
	TextView genreLabel;
	TrackLoadTask trackLoader;
	/**
	 * Static so that the static PlayHandler can read it, and each onCreate replaces it with a new
	 * list.
	 */
	private static ArrayList<Track> trackList;
	TrackListAdapter trackAdapter;
	ListView listView;
	String genre = "";
	int genreIndex = 0;
	/**
	 * Set by the row click and read by every popup action, so an action applies to the row tapped
	 * last.
	 */
	private int selectedPosition = 0;
	ProgressBar progressBar;
	String jsonResponse;
	JSONArray tracksJson = null;
	HttpRequester httpClient = new HttpRequester();

	Handler playHandler;
	Random random;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		random = new Random();
		// nextInt(5) returns 0 to 4, so the ad splash shows on about one start in five, before
		// super.onCreate.
		if (random.nextInt(5) == 2)
			StartAppAd.showSplash(this, savedInstanceState);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.online_topmusic_layout);

		genreLabel = (TextView) findViewById(R.id.online_top_music_netstate);
		progressBar = (ProgressBar) findViewById(R.id.bluesound_processbar);
		listView = (ListView) findViewById(R.id.listViewBluesound);

		trackList = new ArrayList<Track>();
		trackAdapter = new TrackListAdapter(trackList,
				getApplicationContext());
		listView.setAdapter(trackAdapter);

		final ActionPopup actionPopup = new ActionPopup(this);
		// Tapping a row only records the position and opens the popup, and the chosen action then
		// runs in onAction.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectedPosition=position;
				actionPopup.showAt(view);
				actionPopup.setDirection(Gravity.LEFT);
			}
		});
		// The ids 1 to 4 given here are the actionId values handled in onAction below.
		ActionItem playAction = new ActionItem(1, "Play", getResources()
				.getDrawable(R.drawable.widget_play));
		ActionItem favorAction = new ActionItem(2, "Add Favor",
				getResources()
						.getDrawable(R.drawable.ic_dialog_fav));
		ActionItem playlistAction = new ActionItem(3, "Add Playlist",
				getResources()
						.getDrawable(R.drawable.ic_menu_add));
		ActionItem downloadAction = new ActionItem(4, "Download",
				getResources()
						.getDrawable(R.drawable.download));

		actionPopup.addAction(playAction);
		actionPopup.addAction(favorAction);
		actionPopup.addAction(playlistAction);
		actionPopup.addAction(downloadAction);
		actionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		// With no extras genre stays "", so the request sends an empty genre and refreshGenreLabel
		// finds no match. Extras without "gene" fall back to GENRE_KEYS[0], "pop".
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString("gene");
			if (value != null)
				this.genre = value;
			else
				this.genre = GENRE_KEYS[0];
		}

		actionPopup.setActionListener(new ActionPopup.ActionPopupListener() {
			@Override
			public void onAction(ActionPopup parent, int position, int actionId) {
				if (actionId == 1) { // Play
					if (ZingMusicUtils
							.isNetworkAvailable(OnlineTopMusicOneGenerActivity.this)) {
						// playHandler is assigned at the end of onCreate, which returns before any
						// popup action can fire, so it is set by then.
						postPlayMessage(playHandler, selectedPosition, 1);
					} else {
						// Show Alert dialog need to connect internet
						Intent intent = new Intent(
								OnlineTopMusicOneGenerActivity.this,
								NoNetWorkConnectionAlert.class);
						startActivity(intent);
					}
				} else if (actionId == 2) { // Add favorite
					// The favourite flag is set on the shared Track object before it is stored.
					// The three known results each pick a toast, and any other result shows none.
					Track selected = trackList.get(selectedPosition);
					selected.markFavorite(true);
					int result = MusicDatabase.getInstance(
							OnlineTopMusicOneGenerActivity.this).insertFavor(
							selected);
					if (result == MusicDatabase.resultSaved)
						Toast.makeText(
								OnlineTopMusicOneGenerActivity.this
										.getApplicationContext(),
								getResources().getString(
										R.string.saved_to_favorite),
								Toast.LENGTH_LONG).show();
					else if (result == MusicDatabase.resultExists)
						Toast.makeText(
								OnlineTopMusicOneGenerActivity.this
										.getApplicationContext(),
								getResources().getString(
										R.string.exised_in_favor),
								Toast.LENGTH_LONG).show();
					else if (result == MusicDatabase.resultFailed)
						Toast.makeText(
								OnlineTopMusicOneGenerActivity.this
										.getApplicationContext(),
								getResources().getString(
										R.string.cannot_save_in_favor),
								Toast.LENGTH_LONG).show();

				} else if (actionId == 3) { // Add to Play list
					Track selected = trackList.get(selectedPosition);
					Intent intent = new Intent(
							OnlineTopMusicOneGenerActivity.this,
							ListPlaylistDialog.class);
					intent.putExtra("track", selected);
					startActivity(intent);
				} else if (actionId == 4) { // Download
					Track selected = trackList.get(selectedPosition);
					String downloadUrl = selected.getUri();	
					// DownloadTask gets the stream address first and then a file name made from
					// the title with ".mp3" appended.
					String[] down = {downloadUrl, selected.getTitle() + ".mp3"};
					new DownloadTask(OnlineTopMusicOneGenerActivity.this).execute(down);
				}
			}
		});

		// Loading starts before playHandler exists, which is fine because nothing on the load path
		// uses it.
		loadGenre(genre);
		
		playHandler = new PlayHandler(this);
	}

	/**
	 * id and position travel as strings in the bundle. PlayHandler parses both back with
	 * Integer.parseInt, and an id of 1 means play.
	 */
	private void postPlayMessage(Handler handler, int position, int id) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("id", String.valueOf(id));
		bundle.putString("position", String.valueOf(position));
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshGenreLabel();
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Searches GENRE_KEYS in order. On a match it records the index and shows the label at that
	 * index. With no match, as for "", both genreIndex and the label keep their earlier values.
	 */
	public void refreshGenreLabel() {
		if (genre != null) {
			for (int i = 0; i < GENRE_KEYS.length; i++) {
				if (genre.equals(GENRE_KEYS[i])) {
					genreIndex = i;
					genreLabel.setText(GENRE_LABELS[i]);
					break;
				}
			}
		} else {
			genreLabel.setText(GENRE_LABELS[0]);
		}
	}

	public void loadGenre(String g) {
		trackLoader = new TrackLoadTask();
		trackLoader.execute(g);
	}

	/**
	 * Takes the genre and reports one Track at a time. fetchTracks runs on a worker thread, while
	 * addTrack and finishLoading run on the UI thread.
	 */
	public class TrackLoadTask extends AsyncTask<String, Track, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		protected Void fetchTracks(String... genre) {

			// Drops the tracks of any earlier load before new ones are added.
			if (trackList != null) {
				trackList.clear();
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client_id",
					"YOUR_SOUNDCLOUD_CLIENT_ID"));
			params.add(new BasicNameValuePair("genres", genre[0]));
			// Making HTTP request
			jsonResponse = httpClient.request(
					tracksUrl, "GET", params);
			Log.d("Albums JSON: ", "> " + jsonResponse);

			try {

				// The response must be a top-level JSON array; anything else throws, is caught
				// below and leaves the list empty.
				tracksJson = new JSONArray(jsonResponse);
				if (tracksJson != null) {
					// A missing id, uri or title makes getLong or getString throw. The catch sits
					// outside the loop, so that ends parsing, while tracks already published stay
					// in the list.
					for (int i = 0; i < tracksJson.length(); i++) {
						JSONObject trackObj = tracksJson.getJSONObject(i);
						// A missing streamable counts as false, and a missing genre or waveform
						// leaves it unset, so such an entry doesn't end parsing for the rest.
						boolean streamable = trackObj.optBoolean("streamable");
						Track t = new Track();
						if (streamable) {
							String id = String.valueOf(trackObj.getLong("id"));
							// The whole address is lowercased first, so an uppercase "HTTPS:" also
							// matches the replace and the stored uri uses http.
							String streamUrl = trackObj.getString("uri")
									.toLowerCase().replace("https:", "http:");
							String name = trackObj.getString("title");
							String trackGenre = trackObj.optString("genre");
							String waveformUrl = trackObj
									.optString("waveform_url", null);
							if (waveformUrl != null)
								t.setWaveformUrl(waveformUrl);
							if (trackObj.has("playback_count"))
								t.setPlaybackCount(trackObj
										.getInt("playback_count"));
							// A JSON null is no address.
							if (!trackObj.isNull("artwork_url"))
								t.setArtworkUrl(trackObj
										.getString("artwork_url"));

							t.setTrackId(id);
							t.setUri(streamUrl);
							t.setTitle(name);
							t.setGenre(trackGenre);
							// Each track reaches the UI thread by itself through onProgressUpdate,
							// so rows appear as they are parsed.
							publishProgress(t);
						} else {
							continue;
						}
					}
				} else {
					Log.i("List Track: ", "null");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Track... values) {
			addTrack(values);
		}

		@Override
		protected Void doInBackground(String... params) {
			return fetchTracks(params);
		}

		@Override
		protected void onPostExecute(Void v) {
			finishLoading(v);
		}

		protected void addTrack(Track... values) {
			super.onProgressUpdate(values);
			// Only values[0] is added, and fetchTracks always publishes one track per call.
			trackList.add(values[0]);
			trackAdapter.notifyDataSetChanged();
			// Hides the spinner once the first row arrives.
			progressBar.setVisibility(View.GONE);
			MyApplication app = (MyApplication) getApplication();
			// The player screens read tracks from MyApplication, so the list is handed over after
			// each added track and again in finishLoading, even when none were added.
			app.setTracks(trackList);
		}

		protected void finishLoading(Void v) {
			progressBar.setVisibility(View.GONE);
			MyApplication app = (MyApplication) getApplication();
			app.setTracks(trackList);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// trackLoader is set by loadGenre during onCreate, so it is not null here, and
		// cancel(true) may interrupt the worker thread.
		if (!trackLoader.isCancelled()) {
			trackLoader.cancel(true);
		}
	}

	// Opens the online player for the track at the posted position
	private static class PlayHandler extends Handler {
		Context context;

		public PlayHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages without an "id" pass through unhandled, and ids other than 1 are ignored.
			String idValue = msg.getData().getString("id");
			if (idValue != null) {
				switch (Integer.parseInt(idValue)) {
				case 1: {
					// The position indexes the static trackList as it stands when the message is
					// handled. The mID, title, uri and index extras tell the player which track to
					// open.
					int position = Integer.parseInt(msg.getData().getString(
							"position"));
					Intent onlineIntent = new Intent(context,
							OnlinePlayerMusicFragmentAct.class);
					onlineIntent.putExtra("mID",
							trackList.get(position).getTrackId());
					onlineIntent.putExtra("title", trackList.get(position)
							.getTitle());
					onlineIntent.putExtra("uri", trackList.get(position)
							.getUri());
					onlineIntent.putExtra("index", String.valueOf(position));
					context.startActivity(onlineIntent);
					break;
				}
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}
	}
}
