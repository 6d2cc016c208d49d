/*
 * Sets up a RemoteControlClient whose transport buttons are broadcast to MediaButtonReceiver, then
 * pushes play state and track details to it. registerRemoteControl does nothing when media buttons
 * are disabled, and updateMetadata does nothing until a client has been registered and stored in
 * remoteClient.
 */
package seltalin.com.main;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;

import seltalin.com.mp3offline.PlayingTrack;

@TargetApi(14)
public class RemoteControlHelper
{
   public static void registerRemoteControl(Context context, AudioManager am)
	{
      if(!MediaButtonReceiver.isMediaButtonEnabled(context))
         return;
      
      MediaButtonReceiver.registerMediaButton(context);
      
      Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
      i.setComponent(new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()));
		// The explicit component makes the media-button broadcast reach only MediaButtonReceiver.
		PendingIntent eventReceiver = PendingIntent.getBroadcast(context, 0, i, 0);
		
		RemoteControlClient rc = new RemoteControlClient(eventReceiver);
		rc.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
		   RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
		   RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
		   RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
		   RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
		
		am.registerRemoteControlClient(rc);
		remoteClient = rc;
	}
   
   private static RemoteControlClient remoteClient;
   
   public static void updateMetadata(Context context, PlayingTrack playingTrack, int flags)
   {
   	RemoteControlClient rc = remoteClient;
   	if(rc == null)
   		return;
		
		// Any flags lacking the FLAG_PLAYING bit show as paused.
		rc.setPlaybackState(
		   (flags & PlaybackMusicService.FLAG_PLAYING) != 0 ?
		   RemoteControlClient.PLAYSTATE_PLAYING :
		   RemoteControlClient.PLAYSTATE_PAUSED);
		
		// Passing true clears earlier values, so a null track leaves the client with empty
		// metadata.
		MetadataEditor metadata = rc.editMetadata(true);
		if(playingTrack != null)
		{
			metadata.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingTrack.artist);
			metadata.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playingTrack.album);
			metadata.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingTrack.title);
			
				Bitmap art = playingTrack.getCover(context);
			
			// The cover is copied as a non-mutable RGB_565 bitmap; a missing cover clears the
			// artwork.
			metadata.putBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, art != null ? art.copy(Bitmap.Config.RGB_565, false) : art);
		}
		metadata.apply();
   }
}
