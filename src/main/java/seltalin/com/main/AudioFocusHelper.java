/*
 * Static wrappers over AudioManager media-button registration, BackupManager change notification
 * and audio focus requests. init must run before requestFocus, because the shared instance it
 * creates is the focus listener passed to AudioManager. Focus changes are forwarded to
 * PlaybackMusicService.instance and are dropped while that field is null.
 */
package seltalin.com.main;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

/**
 * Wraps the version-specific media button, backup and audio focus APIs and
 * forwards audio focus changes to the running playback service.
 */
@TargetApi(8)
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
   public static void registerMediaButton(AudioManager am, ComponentName eventReceiver)
   {
         am.registerMediaButtonEventReceiver(eventReceiver);
   }
   
   public static void unregisterMediaButton(AudioManager am, ComponentName eventReceiver)
   {
         am.unregisterMediaButtonEventReceiver(eventReceiver);
   }
   
   public static void notifyBackupDataChanged(Context context)
   {
         new BackupManager(context).dataChanged();
   }
   
   private static AudioFocusHelper instance;
   
   public static void init()
   {
      instance = new AudioFocusHelper();
   }
   
   public static void requestFocus(AudioManager am)
   {
         // Asks for lasting focus on the music stream; the grant or refusal returned by
         // AudioManager is not checked.
         am.requestAudioFocus(instance, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
   }
   
   @Override
   public void onAudioFocusChange(int focusChange)
   {
      PlaybackMusicService s = PlaybackMusicService.instance;
      if(s != null)
      {
         s.handleAudioFocusChange(focusChange);
      }
   }
}
