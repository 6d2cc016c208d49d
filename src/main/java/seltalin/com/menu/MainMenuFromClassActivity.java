package seltalin.com.menu;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.VideoFeed;
import com.google.gdata.util.ServiceException;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import seltalin.com.database.DownloadTask;
import seltalin.com.database.HttpRequester;
import seltalin.com.database.MusicDatabase;
import seltalin.com.database.VideoListAdapter;
import seltalin.com.main.MediaStoreHelper;
import seltalin.com.main.MyApplication;
import seltalin.com.main.PlaybackMusicService;
import seltalin.com.main.SettingsActivity;
import seltalin.com.main.ZingMusicUtils;
import seltalin.com.mp3offline.SeltaLinMp3OfflineActivity;
import seltalin.com.mp3online.ListPlaylistDialog;
import seltalin.com.mp3online.OnlineFavoriteSongActivity;
import seltalin.com.mp3online.OnlinePlayListActivity;
import seltalin.com.mp3online.OnlinePlayerMusicFragmentAct;
import seltalin.com.mp3online.OnlineTopMusicActivity;
import seltalin.com.mp3online.Track;
import seltalin.com.mp3online.TrackInfo;
import seltalin.com.mp3online.TrackListAdapter;
import seltalin.com.mp4on.YouTubeFeedService;
import seltalin.com.mp4on.YouTubePlayerActivity;
import seltalin.com.view.ActionItem;
import seltalin.com.view.ActionPopup;
import seltalin.com.view.NoNetWorkConnectionAlert;
import seltalin.com.vn.R;

import org.json.JSONArray;

/**
 * Main menu: shows library counts, opens the offline and online sections, and runs music (type 1)
 * or video (type 2) searches in place of the menu.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MainMenuFromClassActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

	MusicDatabase trackDb;
	MenuItem searchMenuItem;
	ListView resultListView;
	TrackListAdapter trackAdapter;
	
	SearchTracksTask searchTracksTask;
	LoadMoreTracksTask loadMoreTask;
	SearchVideosTask searchVideosTask;
	
	ProgressBar progressBar;
	RadioGroup searchTypeGroup;
	TextView noResultText;
	Handler playHandler;
	private static final int pageSize = (Build.VERSION.SDK_INT < 9) ? 1 : 7;

	/**
	 * Static, so these values are shared by every instance of the activity and outlive it.
	 */
	private static String searchQuery = "";
	private static boolean noMoreResults = false;
	/**
	 * Number of search results shown so far; also the offset of the next page.
	 */
	private static int loadedCount = 0;
	private static int scrollState = 0;
	private List<VideoEntry> videoEntries;
	private ArrayList<String> thumbnailUrls;
	private VideoListAdapter videoAdapter;
	private SearchView searchView;
	
	// Menu item views, hidden while searching
	View musicAppCover;
	View storageMenuItem;
	View playlistMenuItem;
	View offlineSongsMenuItem;
	View artistMenuItem;
	View albumMenuItem;
	View onlineFavoriteMenuItem;
	View onlinePlaylistMenuItem;
	RelativeLayout searchResultLayout;
	RelativeLayout offlineMusicMenuItem;
	View goOnOffMusicView;
	View onlineMusicMenuItem;
    TextView onlineMusicFeatureBackground;
    TextView offlineMusicFeatureBackground;
    View chooseContentToSearch;
    
    // Views for library counts
    TextView totalSongsText;
	TextView offlineMusicNumText;
	TextView offlinePlaylistNumText;
	TextView offlineAlbumNumText;
	TextView offlineArtistNumText;
	TextView offlineStorageNumText;
	TextView onlineFavoriteStorageNumText;
	TextView onlinePlaylistNumText;
    	
	// Values for library counts
	int offlineSongCount=0;
	int offlinePlaylistCount=0;
	int offlineAlbumCount = 0;
	int offlineArtistCount = 0;
    
    // Preferences object
    SharedPreferences preferences = null;
    
    // Make a http requester
    HttpRequester httpRequester = new HttpRequester();

	JSONArray jsonTracks = null;
	private static ArrayList<Track> tracks;
	private int currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Initialise the StartApp SDK
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mmn_main_menu_from_activity);
		
		// Get values to display counts
		totalSongsText = (TextView) findViewById(R.id.total_number_songs_tv);
		offlineMusicNumText = (TextView) findViewById(R.id.offline_music_num);
		offlinePlaylistNumText = (TextView) findViewById(R.id.offline_music_playlist_num);
		offlineAlbumNumText = (TextView) findViewById(R.id.offline_music_album_num);
		offlineArtistNumText = (TextView) findViewById(R.id.offline_music_artist_num);
		offlineStorageNumText = (TextView) findViewById(R.id.offline_music_storage_num);
		onlineFavoriteStorageNumText = (TextView) findViewById(R.id.online_favorite_music_storage_num);
		onlinePlaylistNumText = (TextView) findViewById(R.id.playlist_online_music_num);
		offlineMusicMenuItem = (RelativeLayout) findViewById(R.id.musicoff_menuitem_layout);
		
		
		// Get Views for each menu item for hiding when search
		storageMenuItem = findViewById(R.id.music_storage_menuitem_layout);
		playlistMenuItem = findViewById(R.id.music_playlist_menuitem_layout);
		musicAppCover = findViewById(R.id.music_app_cover);
		offlineSongsMenuItem = findViewById(R.id.off_music_songs_menuitem_layout);
		artistMenuItem = findViewById(R.id.music_artist_menuitem_layout);
		albumMenuItem = findViewById(R.id.music_album_menuitem_layout);
		onlineFavoriteMenuItem = findViewById(R.id.music_online_favorite_menuitem_layout);
		onlinePlaylistMenuItem = findViewById(R.id.music_online_playlist_menuitem_layout);
		goOnOffMusicView = findViewById(R.id.goto_on_off_music_view);
		chooseContentToSearch = findViewById(R.id.choose_content_tosearch);
		onlineMusicMenuItem = findViewById(R.id.musicon_menuitem_layout);
		searchResultLayout = (RelativeLayout) findViewById(R.id.search_result_in_mainmenu);
		
		// Get background text for feature offline and online music
		offlineMusicFeatureBackground = (TextView) findViewById(R.id.offline_music_feauture_background);
		offlineMusicFeatureBackground.setOnClickListener(this);
		onlineMusicFeatureBackground = (TextView) findViewById(R.id.online_music_feauture_background);
		onlineMusicFeatureBackground.setOnClickListener(this);
		
		// Get preferences object
		preferences = PlaybackMusicService.getPreferences(getApplicationContext());
		
		// Replaces the static list on every onCreate, so earlier results are dropped.
		tracks = new ArrayList<Track>();
		
		// Get the views from main
		resultListView = (ListView) findViewById(R.id.result_search_music);
		progressBar = (ProgressBar) findViewById(R.id.search_processbar);
		searchTypeGroup =  (RadioGroup) findViewById(R.id.checkbox_getcontent_search);				
		noResultText = (TextView) findViewById(R.id.no_result_tv);
		
		// Get views for menu and set onclick
		storageMenuItem.setOnClickListener(this);
		playlistMenuItem.setOnClickListener(this);
		offlineSongsMenuItem.setOnClickListener(this);
		artistMenuItem.setOnClickListener(this);
		albumMenuItem.setOnClickListener(this);
		onlineFavoriteMenuItem.setOnClickListener(this);
		onlinePlaylistMenuItem.setOnClickListener(this);		
		
		// Create the track action popup
		final ActionPopup popup = new ActionPopup (this);
		ActionItem play = new ActionItem(1, "Play", getResources().getDrawable(R.drawable.widget_play));
		ActionItem favor = new ActionItem(2, "Add Favor", getResources().getDrawable(R.drawable.ic_dialog_fav));
		ActionItem playlist = new ActionItem(3, "Add Playlist", getResources().getDrawable(R.drawable.ic_menu_add));
		ActionItem download = new ActionItem(4, "Download", getResources().getDrawable(R.drawable.download));
		
		popup.addAction(play);
		popup.addAction(favor);
		popup.addAction(playlist);
		popup.addAction(download);		
			
		// Add a listener to process listitem clicks
		popup.setActionListener(new ActionPopup.ActionPopupListener() {
			@Override
			public void onAction(ActionPopup source, int position, int actionId) {
				// Action ids 1 to 4 match the ActionItem ids created above: play, favorite,
				// playlist, download.
				if (actionId == 1) {
					sendPlayMessage(playHandler, currentPosition, 1);
				}
				//Add them vao favorite			
				else if(actionId == 2) {
					// currentPosition is set in the list click handler just before the popup is
					// shown.
					Track track =  tracks.get(currentPosition);
					track.markFavorite(true);
					int result = MusicDatabase.getInstance(MainMenuFromClassActivity.this).insertFavor(track);
					if(result == MusicDatabase.resultSaved) {
						Toast.makeText(getApplicationContext(), "Đã thêm vào danh sách yêu thích", Toast.LENGTH_LONG).show();
					}
					else if(result == MusicDatabase.resultExists) {
						Toast.makeText(getApplicationContext(), "Đã tồn tại trong danh sách yêu thích", Toast.LENGTH_LONG).show();
					}
					else if(result == MusicDatabase.resultFailed) {
						Toast.makeText(getApplicationContext(), "Không thêm vào danh sách yêu thích được", Toast.LENGTH_LONG).show();
					}
				}
				//Add them vao Playlist
				else if(actionId == 3) {
					Track track = tracks.get(currentPosition);
					Intent intent = new Intent(MainMenuFromClassActivity.this, ListPlaylistDialog.class);
					intent.putExtra("track", track);
					startActivity(intent);
				}
				else if(actionId == 4) {	
					Track track = tracks.get(currentPosition);	
					// The download gets the track uri and a file name made from the title plus
					// ".mp3".
					String[] downloadIndicators= {track.getUri(), track.getTitle()+".mp3"};
					new DownloadTask(MainMenuFromClassActivity.this).execute(downloadIndicators);
				}
			}
		});
		
		// Add a listener to process listView clicks
		
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// If MP4 is checked, fetch the MP4 content and play third party playing
				int searchType = getSearchType();
				
				// Get the search item clicked if MP4, Play third-party content
				if (searchType == 2){
					
					// Positions match videoEntries because the video adapter is built from that
					// same list.
					VideoEntry clickedVideo = videoEntries.get(position);
					String  videoId = clickedVideo.getId();
					
					// The video id is split on ':' and its fourth part is passed to the player.
					// For example "a:b:c:XYZ" gives "XYZ"; ids with three or fewer parts start
					// nothing.
					String[] ids = videoId.split(":");
					if(ids.length > 3) {
						Intent intent = new Intent(getApplicationContext(),YouTubePlayerActivity.class);
						intent.putExtra("data",ids[3]);
						// NEW_TASK is required because the activity is started from the
						// application context, not from this activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
					}
				}
				/* Popup inserted in here to play from search player or to add to a playlist*/
				else if(searchType == 1) {
					// Kept for the popup actions, which read tracks at this index.
					currentPosition = position;
					popup.showAt(view);
					popup.setDirection(Gravity.LEFT);
				}
			}
		});
		trackDb = MusicDatabase.getInstance(getApplicationContext());
		
		playHandler = new PlaybackHandler(this);
		resultListView.setOnScrollListener(new ScrollLoader());
		
		offlineStorageNumText.setText("...");
		
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts load in the background each time the menu shows; the views keep their text
		// until each count arrives.
		new LoadCountsTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == offlineMusicFeatureBackground) {
			Intent openMS= new Intent(this,SeltaLinMp3OfflineActivity.class);
			startActivity(openMS);
		}
		else if(v == onlineMusicFeatureBackground) {
			if(ZingMusicUtils.isNetworkAvailable(this)) {
				Intent openOnlineMusic = new Intent(this, OnlineTopMusicActivity.class);
				startActivity(openOnlineMusic);
			} else {
				startActivity(new Intent(this, NoNetWorkConnectionAlert.class));
			}
			
		}
		else if(v == storageMenuItem) {
			//open offline music with localList
			PlaybackMusicService.getPreferences(getApplicationContext()).edit().putInt("library_page", 5).commit();
			Intent intent = new Intent(getApplicationContext(), SeltaLinMp3OfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == onlinePlaylistMenuItem) {
			Intent intent = new Intent(getApplicationContext(), OnlinePlayListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == onlineFavoriteMenuItem) {
			Intent intent = new Intent(getApplicationContext(), OnlineFavoriteSongActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == albumMenuItem) {
			preferences.edit().putInt("library_page", 1).commit();
			Intent intent = new Intent(getApplicationContext(), SeltaLinMp3OfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == artistMenuItem) {
			preferences.edit().putInt("library_page", 0).commit();
			Intent intent = new Intent(getApplicationContext(), SeltaLinMp3OfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == offlineSongsMenuItem) {
			preferences.edit().putInt("library_page", 2).commit();
			Intent intent = new Intent(getApplicationContext(), SeltaLinMp3OfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		else if (v == playlistMenuItem ) {
			preferences.edit().putInt("library_page", 3).commit();
			Intent intent = new Intent(getApplicationContext(), SeltaLinMp3OfflineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
           
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
                    
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_actionbar_menu, menu);
		searchMenuItem = menu.findItem(R.id.action_main_search);		
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);		
		searchView.setOnQueryTextListener(this);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus cancels all three search tasks with interruption, so late results
				// do not fill the hidden list.
				if(!hasFocus) {
					showMenuItems();
					chooseContentToSearch.setVisibility(View.GONE);
					searchResultLayout.setVisibility(View.GONE);
					if(searchTracksTask != null && !searchTracksTask.isCancelled()) {
						searchTracksTask.cancel(true);
					}
					if(loadMoreTask != null && !loadMoreTask.isCancelled()) {
						loadMoreTask.cancel(true);
					}
					if(searchVideosTask != null && !searchVideosTask.isCancelled()) {
						searchVideosTask.cancel(true);
					}
				}
				else {
					hideMenuItems();
					chooseContentToSearch.setVisibility(View.VISIBLE);
				}
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        
	        
	        case R.id.action_main_menu:
	            // The view found with the menu item id is the action bar item, used as the popup
	            // anchor.
	            View menuItemView = findViewById(R.id.action_main_menu); // SAME ID AS MENU ID
	            PopupMenu popup = new PopupMenu(MainMenuFromClassActivity.this, menuItemView);            
	            MenuInflater inflater = popup.getMenuInflater();
	            inflater.inflate(R.menu.popup_menu_in_main_menu, popup.getMenu());	            
	            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	                @Override
	                public boolean onMenuItemClick(MenuItem item) {
	                    switch (item.getItemId()) {
	                        case R.id.settings_menu_in_popup:
	                        	Intent intent = new Intent(MainMenuFromClassActivity.this,  SettingsActivity.class);
								startActivity(intent);
	                            return true;
	                        default:	                            
	                    }
	                    // Every popup item is reported as handled.
	                    return true;
	                }
	            });
	            popup.show();
	            break;
	    }
	    // false is returned for every item, including the one handled above.
	    return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();	
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** Hide unused menu when start search */
	private void hideMenuItems() {
		chooseContentToSearch.setVisibility(View.GONE);
		searchResultLayout.setVisibility(View.GONE);
		musicAppCover.setVisibility(View.GONE);
		offlineMusicMenuItem.setVisibility(View.GONE);
		storageMenuItem.setVisibility(View.GONE);
		playlistMenuItem.setVisibility(View.GONE);
		offlineSongsMenuItem.setVisibility(View.GONE);
		artistMenuItem.setVisibility(View.GONE);
		albumMenuItem.setVisibility(View.GONE);
		onlineFavoriteMenuItem.setVisibility(View.GONE);
		onlinePlaylistMenuItem.setVisibility(View.GONE);
		goOnOffMusicView.setVisibility(View.GONE);
		onlineMusicMenuItem.setVisibility(View.GONE);
		
	}

	/** Show all menu items when the search view loses focus */
	private void showMenuItems() {
		chooseContentToSearch.setVisibility(View.VISIBLE);
		searchResultLayout.setVisibility(View.VISIBLE);
		musicAppCover.setVisibility(View.VISIBLE);
		offlineMusicMenuItem.setVisibility(View.VISIBLE);
		storageMenuItem.setVisibility(View.VISIBLE);
		playlistMenuItem.setVisibility(View.VISIBLE);
		offlineSongsMenuItem.setVisibility(View.VISIBLE);
		artistMenuItem.setVisibility(View.VISIBLE);
		albumMenuItem.setVisibility(View.VISIBLE);
		onlineFavoriteMenuItem.setVisibility(View.VISIBLE);
		onlinePlaylistMenuItem.setVisibility(View.VISIBLE);
		goOnOffMusicView.setVisibility(View.VISIBLE);
		onlineMusicMenuItem.setVisibility(View.VISIBLE);
		
	}

	/** Handle Search View interface when search key change*/
	@Override
	public boolean onQueryTextChange(String newText) {
		hideMenuItems();
		chooseContentToSearch.setVisibility(View.VISIBLE);
		// Returning false leaves the default handling to the SearchView.
		return false;
	}

	/** Handle Search View interface when the key is submited*/
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchResultLayout.setVisibility(View.VISIBLE);
		int searchType = getSearchType();
		if(ZingMusicUtils.isNetworkAvailable(this)) {
			if (searchType == 1) {
				searchQuery = query;
				// Initialise the track ArrayList and adapter
				if (tracks!=null && tracks.size()>0) tracks.clear(); //Truong hop da co result roi ma
				trackAdapter = new TrackListAdapter(tracks, this);
				resultListView.setAdapter(trackAdapter);
				searchTracksTask = new SearchTracksTask();
				searchTracksTask.execute(query);
			}
			else{
				// showFeed appends to thumbnailUrls. A fresh list keeps one url per entry, at the
				// same index as videoEntries.
				resetThumbnailUrls();
				searchVideosTask = new SearchVideosTask();
				searchVideosTask.execute(query);
			}
		} else {
			startActivity(new Intent(this, NoNetWorkConnectionAlert.class));
		}
		
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden after every submit, including when there is no network.
		manager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);	
		// Returning false leaves the default submit handling to the SearchView.
		return false;
	}
	/** Get Search Type: 1 for music, 2 for MP4 */
	private int getSearchType() {
		// Any checked id other than the mp4 button, including none checked, gives type 1 (music).
		if(searchTypeGroup != null){
			switch (searchTypeGroup.getCheckedRadioButtonId()){
				case R.id.mp4_content_search: return 2;			
			}
		}
		return 1;
	}
	/** Reset the thumbnail url list before a video search */
	public void resetThumbnailUrls(){
		thumbnailUrls = new ArrayList<String>();
	}
	
	/**
	 * Send a message to the music player's playback handler to instruct playback
	 * @param selectHandler
	 * @param selectedTrackPosition
	 * @param requestCode
	 */
	private void sendPlayMessage(Handler selectHandler, int selectedTrackPosition, int requestCode) {
		// Both values travel as strings in the Bundle and are parsed back with Integer.parseInt in
		// PlaybackHandler.handleMessage.
		Message requestMsg = selectHandler.obtainMessage();
		Bundle messageData = new Bundle();
		messageData.putString("id", String.valueOf(requestCode));
		messageData.putString("position", String.valueOf(selectedTrackPosition));
		requestMsg.setData(messageData);
		selectHandler.sendMessage(requestMsg);		
	}
	
	
	/**
	 * Handle playback messages.
	 */
	private static class PlaybackHandler extends Handler {
		/**
		 * The application context
		 */
		Context context;

		public PlaybackHandler(Context context) {
			this.context = context;
		}

		/**
		 * Process the incoming messages.
		 */
		@Override
		public void handleMessage(Message msg) {
			String messageType = msg.getData().getString("id");
			if (messageType != null) {
				// A message without "id" is skipped; any id other than 1 is ignored.
				switch (Integer.parseInt(messageType)) {
				case 1: // Play online
					// position indexes the static tracks list as it is when the message is
					// handled.
					int playIndex = Integer.parseInt(msg.getData().getString("position"));
					Intent startPlayback = new Intent(context, OnlinePlayerMusicFragmentAct.class);
					startPlayback.putExtra("mID", tracks.get(playIndex).getTrackId());
					startPlayback.putExtra("title", tracks.get(playIndex).getTitle());
					startPlayback.putExtra("uri", tracks.get(playIndex).getUri());
					startPlayback.putExtra("index", String.valueOf(playIndex));
					context.startActivity(startPlayback);
					
					break;

				default:
					break;
				}
			}

			super.handleMessage(msg);
		}

	}
	
	/**
	 * Loads more stored search results while the result list is scrolled.
	 */
	private class ScrollLoader implements AbsListView.OnScrollListener{
		
		@Override
		// When the list is scrolled near the end of the loaded results, load the next page
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (getSearchType() == 1){ //just for music
				// Paging applies to music results only.
				int searchResults = trackDb.getSearchResultCount(searchQuery);
				if(searchResults <= 0 || noMoreResults == false){
					// A page load starts once the last visible row plus a margin of 3 passes
					// loadedCount. For example, with 7 rows loaded, firstVisibleItem 2 and
					// visibleItemCount 5 give 2 + 5 + 3 = 10 > 7, so the next page is requested.
					if(visibleItemCount + firstVisibleItem + 3 > loadedCount){
						// Loads start only while the list is moving. onScroll calls from layout
						// passes while idle start nothing.
						if  (scrollState != SCROLL_STATE_IDLE){
							loadMoreTask = new LoadMoreTracksTask();
							loadMoreTask.execute(searchQuery);
						}
					}
				}
			}
		}
				
		/**
		 * 
		 * @param view
		 * @param scroll
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scroll) {
			
			scrollState = scroll;
			
		}
		
	}
	
	/**
	 * Search tracks online and store the results in the database.
	 */
	 public class SearchTracksTask extends AsyncTask<String, Track, Void>{
		
			boolean searchStored = false;
			int resultCount = 0;
		
			@Override
			protected Void doInBackground(String... searchString) {
				return searchOnline(searchString);
			}
			
			@Override
			protected void onPostExecute(Void result) {				
				finishSearch(result);
			}

			@Override
			protected void onProgressUpdate(Track... search) {				
				addSearchResult(search);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onPreExecute runs on the UI thread. Resetting loadedCount and noMoreResults here
				// restarts paging for the new query before any result arrives.
				loadedCount = 0;
				noMoreResults = false;
				searchStored = false;
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			/**
			 * Process the given search string
			 * @param searchString
			 * @return
			 */
			protected Void searchOnline(String ... searchString) {
				// Stored in the static field so ScrollLoader and LoadMoreTracksTask page through
				// this same query.
				searchQuery = searchString[0]; // Store the global search string
				if(trackDb == null) {
					trackDb = MusicDatabase.getInstance(MainMenuFromClassActivity.this);
				}
				if (trackDb.hasSearchKey(searchString[0])) { // search string previously used
					searchStored = true;
					// use all results to display later as normal
				} else { // search string not previously used
						searchStored = false; // use fetched tracks to display
						// add a new entry in the search record
						trackDb.insertSearch(searchString[0], 
								String.valueOf(System.currentTimeMillis()), 1); //1 search mode
				}
				if (tracks != null) tracks.clear(); // empty the array list to make way for new tracks
				
				// Change string search to +
				String searchTitle = "";
				// Words are encoded and joined with "+" for the query string, so "love me tender"
				// becomes "love+me+tender" and "rock & roll" becomes "rock+%26+roll".
				String [] search = searchString[0].split(" ");
				int size = search.length;
				for (int i= 0; i < size; i++){
					if ( i < size - 1){ //not the last word
						searchTitle += Uri.encode(search[i]) + "+";
					}
					else searchTitle += Uri.encode(search[i]);
				}
				String urlString = ZingMusicUtils.baseUrl + "/tim-kiem/bai-hat.html?q=";
				urlString += searchTitle; 
				urlString += "&search_type=bai-hat&t=title";
				// crawl the html page get link for each song with title and uri (to play)
				ArrayList<TrackInfo> trackInfos = ZingMusicUtils.searchTracks(urlString, MainMenuFromClassActivity.this);
				// Index of the next search result
				int searchIndex = trackDb.getSearchCount();
				for(TrackInfo trackInfo : trackInfos){						
					Track track = ZingMusicUtils.fetchTrack(trackInfo);
					// Tracks with no uri are neither shown nor stored.
					if(track != null && track.getUri().length() >0){
						publishProgress(track);
						if (!searchStored){
							trackDb.insertSearchResult(track, searchIndex); // add the track to the db tracks
						}
					}
				}
				return null;
			}
			/**
			 * Update the results display with a list of matches
			 * @param values
			 */
			protected void addSearchResult(Track ... values){
				super.onProgressUpdate(values);							
				// At most 7 fetched tracks are shown at once. loadedCount counts them and is the
				// offset LoadMoreTracksTask pages from, so both must change together, under the
				// lock that LoadMoreTracksTask takes.
				synchronized (MainMenuFromClassActivity.class) {
					if (loadedCount < pageSize){
						tracks.add(values[0]);
						loadedCount++;
						}
				}
					trackAdapter.notifyDataSetChanged();
					((MyApplication)getApplication()).setTracks(tracks);
					if(progressBar != null)	progressBar.setVisibility(View.GONE);
				}
			
			/**
			 * Update the results display on completion of data load
			 */
			protected void finishSearch(Void result) {
				if(progressBar != null) progressBar.setVisibility(View.GONE);
						
				((MyApplication)getApplication()).setTracks(tracks);
				// As after a page load: the list when there are results, the no-result text when none.
				noResultText.setVisibility(tracks.isEmpty() ? TextView.VISIBLE : TextView.GONE);
				resultListView.setVisibility(tracks.isEmpty() ? ListView.GONE : ListView.VISIBLE);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(progressBar != null) {
					progressBar.setVisibility(View.GONE);
				};
			}
		}
	 
	 
	 /**
	  * Reads the next page of stored results for the current query from the database and appends
	  * it to tracks.
	  */
	 private class LoadMoreTracksTask extends AsyncTask<String, Track, Void>{
			
			@Override
			protected Void doInBackground(String... searchString) {
				return loadFromDb(searchString);
			}
			
			@Override
			protected void onPostExecute(Void result) {				
				updateEmptyState(result);
			}

			@Override
			protected void onProgressUpdate(Track... search) {				
				addLoadedTrack(search);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);

			}

			/**
			 * Load the next page of stored search results from the database
			 * @param searchString
			 * @return
			 */
			protected Void loadFromDb(String... searchString) {
				Cursor trackCursor = null;
				// The UI thread changes loadedCount too, so it is read and moved under one lock.
				synchronized (MainMenuFromClassActivity.class) {
					int searchResultsCount = trackDb.getSearchResultCount(searchString[0]);	
					if(searchResultsCount >= loadedCount) { // not exceeding available results
						// Results are paged 7 at a time. For example, with 20 stored results and
						// loadedCount 7, one full page is read and loadedCount becomes 14; the next
						// call reads the last 6 from offset 14 and loadedCount becomes 20.
						if ((searchResultsCount - loadedCount)>=pageSize)
						{
							// there are more than a page of results left
							trackCursor = trackDb.querySearchResultsPage(searchString[0], loadedCount, pageSize);
							loadedCount += pageSize;
						} else { // less than a page of search results left
							int searchPartPage = searchResultsCount - loadedCount;
							trackCursor = trackDb.querySearchResultsPage(searchString[0], loadedCount, searchPartPage);
							loadedCount += searchPartPage;
						}

					}
				}
				// When no rows come back, noMoreResults is set, which ScrollLoader checks before
				// starting more loads.
				if (trackCursor != null && trackCursor.getCount() != 0){
					trackCursor.moveToFirst();
					while (trackCursor.isAfterLast() == false) {
						Track track = new Track();						
						track.setArtworkUrl(trackCursor.getString(trackCursor.getColumnIndex("art_work_url")));
						track.setUri(trackCursor.getString(trackCursor.getColumnIndex("song_uri")));
						track.setTitle(trackCursor.getString(trackCursor.getColumnIndex("song_title")));
						track.setTrackId(trackCursor.getString(trackCursor.getColumnIndex("song_id")));
						publishProgress(track);
						trackCursor.moveToNext();
					}
				}else {
					noMoreResults = true;
				}
				if (trackCursor != null)
					trackCursor.close();
				return null;
			}
			/**
			 * Add a loaded track to the array
			 * @param loadedTrack
			 */
			protected void addLoadedTrack(Track ...loadedTrack){
				super.onProgressUpdate(loadedTrack);	
				tracks.add(loadedTrack[0]);
				trackAdapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
			}
			/**
			 * Update the results display when load complete
			 */
			protected void updateEmptyState(Void result){
				super.onPostExecute(result);		
				// An empty list after a page load shows the no-result text in place of the list.
				if (tracks!=null && tracks.size() <= 0){
					noResultText.setVisibility(TextView.VISIBLE);
					// make view invisible
					resultListView.setVisibility(ListView.GONE);
				}
				else {
					noResultText.setVisibility(TextView.GONE);
					// make view visible
					resultListView.setVisibility(ListView.VISIBLE);
				}
			}
			
		}
	 
	 
	 
	/**
	 * Search YouTube videos for a query
	 */
	public class SearchVideosTask  extends AsyncTask<String, VideoFeed, VideoFeed>{
		private YouTubeFeedService feedService;

		public SearchVideosTask(){
			feedService = new YouTubeFeedService();
		}
		
		@Override
		protected VideoFeed doInBackground(String... searchString) {
			return fetchFeed(searchString);
		}
		
		@Override
		protected void onPostExecute(VideoFeed result) {
			showFeed(result);
		}
		
		protected VideoFeed fetchFeed(String... searchString){		

			// Stays null when searchVideos throws. showFeed then skips the adapter and shows the
			// no-result text.
			VideoFeed fetchedVideoFeed = null;

			try {
				fetchedVideoFeed = feedService.searchVideos(searchString[0]);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ServiceException e) {
				e.printStackTrace();
			}

			return fetchedVideoFeed;

		}
		
		protected void showFeed(VideoFeed result){
			
			// A failed search drops the entries of an earlier one.
			videoEntries = null;
			if (result != null) {
				videoEntries = result.getEntries();				

				for(VideoEntry videoEntry : videoEntries) {
					// get the thumbnail for this entry
					List <MediaThumbnail> thumbnails = videoEntry.getMediaGroup().getThumbnails();	
					// add to the array of thumbnail urls so we can use them in the adapter
					thumbnailUrls.add(thumbnails.get(0).getUrl());					
				}
				
				videoAdapter = new VideoListAdapter(videoEntries, thumbnailUrls, getApplicationContext());
				resultListView.setAdapter(videoAdapter);
				
			}
			super.onPostExecute(result);
			// No entries, or no feed loaded, shows the no-result text in place of the list.
			if (videoEntries == null || videoEntries.size() == 0){
				noResultText.setVisibility(TextView.VISIBLE);
				// make view invisible
				resultListView.setVisibility(ListView.GONE);
			}
				else {
					noResultText.setVisibility(TextView.GONE);
					// make view visible
					resultListView.setVisibility(ListView.VISIBLE);
				}
			if(progressBar != null) progressBar.setVisibility(View.GONE);

			
		}
		
		@Override
		protected void onPreExecute(){
			
			super.onPreExecute();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Hide the progress bar when the task is cancelled
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (progressBar != null) progressBar.setVisibility(View.GONE);
		}
		
	}
	
	
	/**
	 * Load library counts
	 */
	private class LoadCountsTask extends AsyncTask<Void, CountUpdate, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return loadLibraryCounts(params);
		}
		
		@Override
		protected void onProgressUpdate(CountUpdate... values) {
			applyCountUpdates(values);
		}
		
		/**
		 * Fetch the library values
		 * @param params
		 * @return
		 */
		protected Void loadLibraryCounts(Void... params) {
			ContentResolver musicResolver = getApplicationContext().getContentResolver();
			// get the songs
			long [] songs = MediaStoreHelper.getSongIds(musicResolver);
			// If getSongIds returns null, the count keeps its previous value, 0 on a first load.
			if (songs != null) offlineSongCount = songs.length;
			// publishProgress hands each count to the UI thread. Views are only touched in
			// applyCountUpdates.
			publishProgress(new CountUpdate(totalSongsText, offlineSongCount));
			publishProgress(new CountUpdate(offlineMusicNumText, offlineSongCount));

			// get the playlists
			offlinePlaylistCount = MediaStoreHelper.getPlaylistCount(musicResolver);
			publishProgress(new CountUpdate(offlinePlaylistNumText, offlinePlaylistCount));
			// get the albums
			offlineAlbumCount = MediaStoreHelper.getAlbumCount(musicResolver);
			publishProgress(new CountUpdate(offlineAlbumNumText, offlineAlbumCount));

			// get the artists
			offlineArtistCount = MediaStoreHelper.getArtistCount(musicResolver);
			publishProgress(new CountUpdate(offlineArtistNumText, offlineArtistCount));
			
			// get favorite count
			int favoriteCount = trackDb.getFavorCount();
			publishProgress(new CountUpdate(onlineFavoriteStorageNumText, favoriteCount));
			
			// get playlist count
			int playlistCount = trackDb.getPlaylistCount();
			publishProgress(new CountUpdate(onlinePlaylistNumText, playlistCount));

			return null;
		}
		
		/**
		 * Apply the library value updates
		 */
		protected void applyCountUpdates(CountUpdate... countUpdate) {
			// Every publishProgress call above passes exactly one CountUpdate, so only the first
			// element is applied.
			countUpdate[0].setCountText();
			super.onProgressUpdate(countUpdate);
		}
		
	}

	/**
	 * An item of counter info containing the count and the related text view
	 */
	private class CountUpdate{
		int count;
		TextView countView;
		
		/**
		 * Constructor updates the count and display
		 * @param countDisplay
		 * @param countVal
		 */
		public CountUpdate(TextView countDisplay, int countVal) {
			countView = countDisplay;
			count = countVal;
		}
		
		/** 
		 * Update the text view
		 */
		public void setCountText() {
			countView.setText(String.valueOf(count));
		}
	}
	
}
