package seltalin.com.main;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;

/**
 * Attaches an equalizer to one player's audio session.
 */
@TargetApi(9)
public class EqualizerHelper
{
   private final Equalizer equalizer;
   
   public EqualizerHelper(MediaPlayer mediaPlayer)
   {
      // Priority 0 on the player's session. It is enabled at once, so band levels take effect
      // immediately.
      this.equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
      this.equalizer.setEnabled(true);
   }
   
   public short getBandCount()
   {
      return this.equalizer.getNumberOfBands();
   }
   
   public void setBandLevel(short bandNumber, short level)
   {
      this.equalizer.setBandLevel(bandNumber, level);
   }
   
   /**
    * Call once when the player is released or replaced; the helper is not usable afterwards.
    */
   public void release()
   {
      this.equalizer.release();
   }
}
