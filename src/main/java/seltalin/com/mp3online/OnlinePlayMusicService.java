package seltalin.com.mp3online;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import seltalin.com.main.MyApplication;
import seltalin.com.vn.R;

/**
 * Start-only service that plays the shared track list through one static MediaPlayer. It is driven
 * by the action strings handled in onStartCommand, and its state is kept in the static
 * playerState.
 */
public class OnlinePlayMusicService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, 
	MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
	SeekBar.OnSeekBarChangeListener, AudioFocusCallback{
	
    // our media player
	public static MediaPlayer mediaPlayer = null;
    
	public static enum PlayerState {
        Retrieving, // the track list is being retrieved
        Stopped,    // media player is stopped and not prepared to play
        Preparing,  // media player is preparing...
        Playing,    // playback active (media player ready!). (but the media player may actually be paused in this state if we don't have audio focus. But we stay in this state so that we know we have to resume playback once we get focus back)
        Paused      // playback paused (media player ready!)
    };
    public static PlayerState playerState = PlayerState.Retrieving;
    WifiManager.WifiLock wifiLock;
    
    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    void initPlayer() {
    	// The first call creates the player, sets its wake mode and attaches the listeners. Later
    	// calls only reset it, which keeps those settings. After releasePlayer(true) has nulled
    	// it, a fresh player is built here again.
    	if (mediaPlayer == null) {
        // we want the media player to notify us when it's ready preparing, and when it's done playing:
        mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(), 
				PowerManager.PARTIAL_WAKE_LOCK);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        
    	}
    	else
    		mediaPlayer.reset();
    }

    NotificationManager notificationManager;
    AudioManager audioManager;
    
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
   
    /**
     * Called when media player is done preparing.
     */
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        playerState = PlayerState.Playing;
        // The length is known once the player has prepared.
        remoteMetadata.setDuration(player.getDuration());
        // title and artist were set in playTrack before prepareAsync, so they describe the track
        // that just finished preparing.
        updateNotification(title + " (playing)", artist);
        applyFocusVolume();
    }
    
    void updateNotification(String text, String author) {
        // update the ongoing notification to reflect the new song being played
    	  notification.contentView.setTextViewText(R.id.title, text);
          notification.contentView.setTextViewText(R.id.artist, author);
          // The cover is set when its download ends. If the download fails, the old cover is kept.
          new CoverDownloadTask().execute(coverUrl);
    	
          notification.contentIntent = createMainIntent();
          // Id 1 is the same id passed to startForeground, so this replaces the ongoing
          // notification instead of adding a second one.
          notificationManager.notify(1, notification);
    }

    public PendingIntent createMainIntent(){
    	 Intent mainIntent = new Intent(this, OnlineTopMusicOneGenerActivity.class);
         mainIntent.setAction(Intent.ACTION_MAIN);
    	return PendingIntent.getActivity(this,
                0, mainIntent, 0);
    }
    
    Notification notification = null;
    RemoteViews notificationView = null;
    
    /**
     * Configures service as a foreground service. A foreground service is a service that's doing
     * something the user is actively aware of (such as playing music), and must appear to the
     * user as a notification. That's why we create the notification here.
     */
    void startForegroundNotification(String text, String artist) {
        // Create notification to be displayed while the service runs
    	PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), OnlineTopMusicOneGenerActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    	  notification = new Notification();
          notification.tickerText = text;
          notification.icon = R.drawable.ic_launcher; 
          // An ongoing notification cannot be swiped away by the user.
          notification.flags |= Notification.FLAG_ONGOING_EVENT;
          notificationView = new RemoteViews(getApplicationContext().getPackageName(),
                  R.layout.notification);
          new CoverDownloadTask().execute(coverUrl);
          notificationView.setTextViewText(R.id.title, text);
          notificationView.setTextViewText(R.id.artist, artist);
          
          Intent intentPlayPause = new Intent("mxmusicbox.action.PLAY_PAUSE");
          // All three PendingIntents use request code 0, but their actions differ, so each button
          // keeps its own intent.
          PendingIntent pendingIntentPlayPause = PendingIntent.getService(getApplicationContext(), 0,
                  intentPlayPause, 0);
          notificationView.setOnClickPendingIntent(R.id.play_pause, pendingIntentPlayPause);

          Intent intentSkip = new Intent("mxmusicbox.action.SKIP");
          PendingIntent pendingIntentSkip = PendingIntent.getService(getApplicationContext(), 0,
                  intentSkip, 0);
          notificationView.setOnClickPendingIntent(R.id.next, pendingIntentSkip);
          
          Intent intentStop = new Intent("mxmusicbox.action.STOP");
          PendingIntent pendingIntentStop = PendingIntent.getService(getApplicationContext(), 0,
                  intentStop, 0);
          notificationView.setOnClickPendingIntent(R.id.close, pendingIntentStop);
          
          notification.contentView = notificationView;
          notification.contentIntent = mainPendingIntent;
        startForeground(1, notification);
        }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to
     * the Error state. We warn the user about the error and reset the media player.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
            Toast.LENGTH_SHORT).show();
        Log.e("RandomMusicPlayer", "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        playerState = PlayerState.Stopped;
        // This nulls the static player, and the next playTrack builds a new one through
        // initPlayer.
        releasePlayer(true);
        releaseAudioFocus();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would call next().
        return true;
    }
    
    /** Called when media player is done playing current song. */
    public void onCompletion(MediaPlayer player) {
        // The media player finished playing the current song, so we go ahead and start the next.
    	next();
    }
    
	@Override
	public void onSeekComplete(MediaPlayer player) {
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		Log.i("Percen", progress + " ");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// false means the info event was not handled here.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.i("Percen", percent + " ");
		new BufferingUpdateTask().execute(percent);
	}

	
	
	enum FocusState { 
		NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,     // we don't have focus, but can play at a low volume ("ducking")
        Focused         // we have full audio focus
	}
	AudioFocusHelper audioFocusHelper = null;
	boolean playWhenReady = false; // indicates if the player should start playback after retrieving the list
    void playFromUri(Intent intent){
    	playerState = PlayerState.Stopped;
        Log.i("CAis oong gif the", "Playing from URL/path: " + intent.getData().toString());
    	if (playerState == PlayerState.Retrieving) {
            // we are still retrieving the track list: enqueue the URL to be played
            // later and signal that we must start playing as soon as we're ready
            pendingUri = intent.getData();
            playWhenReady = true;
        } 
    	else if (playerState == PlayerState.Playing
            	|| playerState == PlayerState.Paused || playerState == PlayerState.Stopped) {
            requestAudioFocus();
            // The track is chosen by the position stored in MyApplication, in the list it holds now.
            // The intent data is only logged.
            loadPlaylist();
            trackIndex = ((MyApplication)getApplication()).getPosition();
            playTrack(playlist.get(trackIndex));
        }   
    }
    
    void requestAudioFocus() {
        // The helper is only asked when focus is not already held. Below SDK 8 the helper is null,
        // and onCreate has already set audioFocus to Focused.
        if (audioFocus != FocusState.Focused && audioFocusHelper != null
         && audioFocusHelper.requestFocus())
            audioFocus = FocusState.Focused;
    }
    
    Uri pendingUri = null;
    
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
    };
    
    // do we have audio focus?
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    
    // what caused us to pause playback?
    PauseReason pauseReason = PauseReason.UserRequest;
    
    // title of the song we are currently playing
    String title = "";
    
    // author of the current song
    String artist = "";
    
    boolean keepWifiOn = true; // every track is streamed
    
    final int wakeMode = PowerManager.PARTIAL_WAKE_LOCK;
    
    /**
     * Pauses playback
     */
    void pause() {
    	// ignore while the track list is being retrieved
        if (playerState == PlayerState.Retrieving) {
            // While retrieving there is no player to pause. Clearing playWhenReady cancels a
            // queued start.
            playWhenReady = false;
        } else {
	        if (playerState == PlayerState.Playing) {
	            // Pause media player and show the play button in the notification.
	            playerState = PlayerState.Paused;
	            mediaPlayer.pause();
	            // false keeps the paused MediaPlayer and only drops the Wi-Fi lock.
	            releasePlayer(false);
	            Intent playPauseIntent = new Intent("mxmusicbox.action.PLAY_PAUSE");
				notification.contentView.setOnClickPendingIntent(
						R.id.play_pause, PendingIntent.getService(
								getApplicationContext(), 0, playPauseIntent, 0));
				notification.contentView.setImageViewResource(R.id.play_pause,
						R.drawable.play);
				notificationManager.notify(1,
						notification);
	        }
	        if (remoteMetadata != null)
	        	remoteMetadata.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }
    }
    
    void rewind() {
        // seekTo is only called in Playing or Paused, where the player has been prepared.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused)
            mediaPlayer.seekTo(0);
    }
    
    void seek(Intent intent){
    	String seekbarChange = intent.getStringExtra("seekbarChange");
    	// The extra is a percentage string. It is converted to milliseconds against the player's
    	// duration. parseInt throws on a missing or non-numeric value.
    	int percent = Integer.parseInt(seekbarChange);
    	Log.i("Change seekbar", percent + "");
    	if (playerState == PlayerState.Playing || playerState == PlayerState.Paused)
    		mediaPlayer.seekTo(progressCalculator.percentToMs(percent, mediaPlayer.getDuration()));
    }
    
    void togglePlayback() {
        // From Stopped, play() is asked to move on to the next track rather than resume.
        if (playerState == PlayerState.Paused || playerState == PlayerState.Stopped)
            play();
        else
            pause();
    }
    
    void playIndex(){
    	if (playerState == PlayerState.Playing || playerState == PlayerState.Paused)  {
    		requestAudioFocus();
        int index = ((MyApplication)getApplication()).getPosition();
        // Positions below 0 or past the end of the shared list are ignored. The call only acts
        // while Playing or Paused.
        if (index < 0 || index >= ((MyApplication)getApplication()).getTracks().size())
        	return;
        else {
        trackIndex = index;
        playTrack(((MyApplication)getApplication()).getTracks().get(index));
    }
    	}
    }
    void previous(){
    	if (playerState == PlayerState.Playing || playerState == PlayerState.Paused)  {
    	requestAudioFocus();
    	// Wraps backwards. With 5 tracks, index 0 goes to 4.
    	if (trackIndex == 0)
    		trackIndex = playlist.size() - 1;
    	else
    		trackIndex--;
    	// The position is written back so that screens reading MyApplication show the current
    	// track.
    	playTrack(playlist.get(trackIndex));
    	((MyApplication)getApplication()).setPosition(trackIndex);
    	}
    }
    void next(){
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused || playerState == PlayerState.Stopped) {
            requestAudioFocus();
           // Wraps forwards. With 5 tracks, index 4 goes to 0.
           if (trackIndex == playlist.size() - 1)
        	   trackIndex = 0;
           else
        	   trackIndex++;
      
            playTrack(playlist.get(trackIndex));
            ((MyApplication)getApplication()).setPosition(trackIndex);
        }
    }
    void play(){
    	// While retrieving, this only records that playback should start once ready. pendingUri is
    	// cleared so a queued URL is not played instead.
    	if (playerState == PlayerState.Retrieving) {
            pendingUri = null;
            playWhenReady = true;
        }
    	else{
        requestAudioFocus();
        if (playerState == PlayerState.Stopped)
            // start playing next song
            next();
        else if (playerState == PlayerState.Paused) {
			// we're paused. Continue playing.
			playerState = PlayerState.Playing;
			applyFocusVolume();
			if (keepWifiOn) wifiLock.acquire(); // pause released it
			Intent playPauseIntent = new Intent("mxmusicbox.action.PLAY_PAUSE");
			notification.contentView.setOnClickPendingIntent(
					R.id.play_pause, PendingIntent.getService(
							getApplicationContext(), 0, playPauseIntent, 0));
			notification.contentView.setImageViewResource(R.id.play_pause,
					R.drawable.pause);
			notificationManager.notify(1,
					notification);
		}
        if (remoteMetadata != null)
        	remoteMetadata.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }
    }
    /**
     * Releases the audio focus. This means we won't be playing anything anymore.
     */
    void releaseAudioFocus() {
        // audioFocus changes only when abandonFocus reports success. Otherwise it stays Focused.
        if (audioFocus == FocusState.Focused && audioFocusHelper != null
                && audioFocusHelper.abandonFocus())
            audioFocus = FocusState.NoFocusNoDuck;
    }
    
    /**
     * Stops playback and releases resources (including releasing the AudioFocus and
     * MediaPlayer), then stops the service.
     */
    void stop() {
       stopPlayback(true);
    }
    
    void stopPlayback(boolean releaseFocus) {
        // releaseFocus true forces the teardown from any state, as playTrack does for a null
        // track and stop() does, so a stop while preparing or after an error ends the service.
        if (playerState == PlayerState.Playing || playerState == PlayerState.Paused || releaseFocus) {
            playerState = PlayerState.Stopped;
            releasePlayer(true);
            releaseAudioFocus();
            
            if (remoteMetadata != null)
            	remoteMetadata.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        
            // stopSelf leads to onDestroy, which releases again. mediaPlayer is already null by
            // then, so that second pass only checks the Wi-Fi lock.
            stopSelf();
        }
    }
	
    void releasePlayer(boolean releaseMP) {
        if (releaseMP && mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // wifiLock is created in onCreate, so this must not run before it.
        if (wifiLock.isHeld()) wifiLock.release();
    }
  
    void applyFocusVolume() {
        if (audioFocus == FocusState.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause, even if state
            // is State.Playing. But we stay in the Playing state so that we know we have to resume
            // playback once we get the focus back.
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            return;
        }
        else if (audioFocus == FocusState.NoFocusCanDuck)
            mediaPlayer.setVolume(0.1f, 0.1f);  // we'll be relatively quiet
        else
            mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud
        
        // Start only when not already playing, so a duck or unduck only changes the volume. 0.1f
        // is a tenth of full volume.
        if (!mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    
	/** Called when the focus is gained. */
	@Override
	public void onFocusGained() {
		Toast.makeText(getApplicationContext(), "gained audio focus.", 
				   Toast.LENGTH_SHORT).show();
        // Focus is recorded even when not playing, so a later play() starts at full volume.
        audioFocus = FocusState.Focused;
        
        // start/restart/pause media player with new focus settings
        if (playerState == PlayerState.Playing)
            applyFocusVolume();
	}

	/** Called when the focus is lost. */
	@Override
	public void onFocusLost(boolean canDuck) {
		Toast.makeText(getApplicationContext(), "lost audio focus." + (canDuck ? "can duck" :
            "no duck"), Toast.LENGTH_SHORT).show();
        // Only a player that is actually playing is adjusted. A paused one is left alone until
        // play().
        audioFocus = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        
        // start/restart/pause media player with new focus settings
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            applyFocusVolume();
	}
	RemoteMetadataEditor remoteMetadata;
	Bitmap defaultArt;
	ComponentName mediaButtonReceiver;
    /**
     * Main method to play a song. 
     */
    void playTrack(Track track){
    	requestAudioFocus();
        // The state stays Stopped until setDataSource succeeds, then becomes Preparing, and
        // onPrepared moves it to Playing.
        playerState = PlayerState.Stopped;

        // false keeps the existing MediaPlayer so initPlayer can reset and reuse it.
        releasePlayer(false);
        
        try{
        	if (track == null) {
    			Toast.makeText(this, "No available music to play. ", Toast.LENGTH_LONG).show();
    			stopPlayback(true);
    		}
        	else {
        		initPlayer();
        		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(track.getUri() + "/stream?client_id=YOUR_CLIENT_ID");
				title = track.getTitle();
				// track.getUser() is dereferenced here and below. A NullPointerException is not
				// caught by the IOException handler.
				artist = track.getUser().getUsername();	
				coverUrl = track.getArtworkUrl();
				Log.i("Title ", title);
        		playerState = PlayerState.Preparing;
        		
        		startForegroundNotification(title + " (loading)", track.getUser().getUsername());
        		
        		seltalin.com.main.AudioFocusHelper.registerMediaButton(audioManager, mediaButtonReceiver);
        		// The remote control client is created and registered once, then reused for every
        		// later track.
        		if (remoteMetadata == null) {
        			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        			intent.setComponent(mediaButtonReceiver);
        			remoteMetadata = new RemoteMetadataEditor(PendingIntent.getBroadcast(this, 0, intent, 0));
        			RemoteControlHelper.registerClient(audioManager, remoteMetadata);
        		}
				remoteMetadata.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
				remoteMetadata.setDuration(180);
        		// update the intended metadata
            	remoteMetadata
						.beginEdit(true)
						.putValue(MediaMetadataRetriever.METADATA_KEY_ARTIST,
								track.getArtist())
						.putValue(MediaMetadataRetriever.METADATA_KEY_ALBUM,
								track.getGenre()).
								putValue(MediaMetadataRetriever.METADATA_KEY_TITLE,
										track.getTitle()).
					putValue(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, defaultArt).apply();
            	// start loading it and when ready (onPrepared) start playing
            		mediaPlayer.prepareAsync();
            		scheduleProgressUpdates();
            	// If we are streaming from the internet, we want to hold a
    			// Wifi lock, which prevents the Wifi radio from going to
    			// sleep while the song is playing. If, on the other hand,
    			// we are no longer playing music, we release the wifi lock.
    			if (keepWifiOn) wifiLock.acquire();
    			else if (wifiLock.isHeld()) wifiLock.release();
        	}
        }
        catch(IOException ex) {
            Log.e("MusicService", "IOException playing next song: " + ex.getMessage());
            ex.printStackTrace();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service, so binding is not supported.
        return null;
    }
    String coverUrl = "";
@Override
    public void onCreate() {
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, LruCache counts entries, so at most 10 bitmaps are kept.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    	loadPlaylist();
        // Create the Wifi lock (this does not acquire the lock, this just
        // creates it)
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
        			.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setPlaylist(((MyApplication)getApplication()).getTracks());
        // Create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= 8)
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        else
            audioFocus = FocusState.Focused; // no focus feature, so we always "have" audio focus
        
        defaultArt = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_album_art);
        mediaButtonReceiver = new ComponentName(this, 
                MusicIntentReceiver.class);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// An intent without an action makes equals throw. Unknown actions match no branch and are
    	// ignored.
    	String action = intent.getAction();

        if (action.equals("mxmusicbox.action.TOGGLE_PLAYBACK")){

        	togglePlayback();
        }
        else if (action.equals("mxmusicbox.action.PLAY_PAUSE")){
        	// PLAY_PAUSE pauses only from Playing and calls play() in every other state.
        	// TOGGLE_PLAYBACK plays only from Paused or Stopped.
        	if (playerState == PlayerState.Playing)
        		pause();
        	else {
				play();
			}
        }
        else if (action.equals("mxmusicbox.action.SKIP")){
        	next();
        }
        else if (action.equals("mxmusicbox.action.STOP")){
        	stop();
        }
        else if (action.equals("mxmusicbox.action.REWIND")){
        	rewind();
        }
        else if (action.equals("mxmusicbox.action.URL")){
        	playFromUri(intent);
        }
        else if (action.equals("mxmusicbox.action.SOUNDCLOUD")){
			playFromUri(intent);
        }
        else if (action.equals("mxmusicbox.action.SET_LIST")){
        	loadPlaylist();
        }
        else if (action.equals("mxmusicbox.action.PREV")){
        	previous();
        }
        else if (action.equals("mxmusicbox.action.PLAYINDEX")){
        	playIndex();
        }
        else if (action.equals("mxmusicbox.action.SETSEEK")){
        	seek(intent);
        }
    	 // START_NOT_STICKY means the system does not recreate a killed service until a new start
    	 // intent arrives, so no restart delivers a null intent.
    	 return START_NOT_STICKY;
    }
    
    private ArrayList<Track> playlist;
    
    void loadPlaylist(){
		// A copy: the screens clear and refill the shared list, while trackIndex points into this one.
		playlist = new ArrayList<Track>(((MyApplication)getApplication()).getTracks());
}
    /**
     * Index of the playing track: set when a track is played by position (URL, PLAYINDEX) and
     * moved by next() and previous().
     */
    private int trackIndex = 0;

	
	public void setPlaylist(ArrayList<Track> tracks){
		this.playlist = tracks;
	}
	
	private Handler handler = new Handler();
	private ProgressCalculator progressCalculator = new ProgressCalculator();
	
	public void scheduleProgressUpdates() {
        // The first tick runs 100 ms from now. The runnable then reposts itself every 100 ms in
        // every state until onDestroy, and broadcasts only while Playing or Paused. A tick already
        // pending is dropped, so there is one chain of updates however many tracks are played.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100L);
    }
	
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Calculate how much of the track we've played

            PlayerState currentState = playerState;

            if (currentState == PlayerState.Playing || currentState == PlayerState.Paused) {
                long mSecPlayed = 0;
                long mSecTrack = 0;

                try {

                    // Each read is guarded on its own, so an IllegalStateException on one still
                    // lets the other be read. A value that fails stays 0.
                    if (mediaPlayer != null)
                        mSecTrack = mediaPlayer.getDuration();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
                try {
                    if (mediaPlayer != null)
                        mSecPlayed = mediaPlayer.getCurrentPosition();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
                int percentPlayed = progressCalculator.percentPlayed(mSecPlayed, mSecTrack);

                // Receivers get the progress as an int extra named "percent".
                Intent intent =new Intent("mxmusicbox.bluesound.musicplayer");
				intent.putExtra("percent", percentPlayed);
				sendBroadcast(intent);
            }
            // Schedule the next progress update in a tenth of a second.
            handler.postDelayed(this, 100L);
        }
    };
	
	/**
	 * Downloads cover art over HTTP and shows it in the notification of the track it was asked
	 * for. Any IOException is logged and null is returned, so the current image is kept.
	 */
	class CoverDownloadTask extends AsyncTask<String, Bitmap, Bitmap>{
		private String url;

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadCover(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && playerState != PlayerState.Stopped && url.equals(coverUrl)) {
				notificationView.setImageViewBitmap(R.id.cover, bitmap);
				notificationManager.notify(1, notification);
			}
		}
		
		protected Bitmap downloadCover(String... url){
			Bitmap cover = null;
			HttpURLConnection connection = null;
			try {
				URL address = new URL(url[0]);
				connection = (HttpURLConnection) address
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				cover = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return cover;
		}
	}

	@Override
	public void onDestroy() {
	    	// Same teardown as stopPlayback, without calling stopSelf again; progress updates end
	    	// with the service.
	    	playerState = PlayerState.Stopped;
	        releasePlayer(true);
	        releaseAudioFocus();
	        handler.removeCallbacks(progressUpdater);
	    }
	
	class BufferingUpdateTask extends AsyncTask<Integer, Void, Void>{

		@Override
		protected Void doInBackground(Integer... params) {
			return updateBuffer(params);
		}

		
		protected Void updateBuffer(Integer... percent){
			
			if (((MyApplication)getApplication()).getSeekBar() != null)
				((MyApplication)getApplication()).getSeekBar().setProgress(percent[0]);
			return null;
		}
	}
}
