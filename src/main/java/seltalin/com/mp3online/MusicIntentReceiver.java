/*
 * Turns audio-becoming-noisy broadcasts and media-button key events into service start requests
 * carrying custom action strings. A noisy broadcast, such as headphones being unplugged, shows a
 * short toast and sends the play/pause action. For media buttons, only key-down events are acted
 * on, and each supported key code maps to exactly one action.
 */
package seltalin.com.mp3online;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * Receives headphone's events
 * 
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Toast.makeText(ctx, "Headphones disconnected.", Toast.LENGTH_SHORT)
                    .show();

            // send the play/pause action to the service
            ctx.startService(new Intent("mxmusicbox.action.PLAY_PAUSE"));
        } else if (intent.getAction().equals(
                Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(
                    Intent.EXTRA_KEY_EVENT);
            // A button press delivers both a down and an up event; ignoring everything but down
            // sends one command per press instead of two.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (keyEvent.getKeyCode()) {
                // The headset hook button and the play/pause key both fall through to the toggle
                // action.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    ctx.startService(new Intent(
                            "mxmusicbox.action.TOGGLE_PLAYBACK"));
                    break;
                // Play and pause keys both send the same play/pause action as the noisy case, so
                // what each one does depends on how the service handles that action.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    ctx.startService(new Intent(
                            "mxmusicbox.action.PLAY_PAUSE"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    ctx.startService(new Intent(
                            "mxmusicbox.action.PLAY_PAUSE"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    ctx.startService(new Intent("mxmusicbox.action.STOP"));
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    ctx.startService(new Intent("mxmusicbox.action.SKIP"));
                    break;
                // Any key code not listed here falls out of the switch without starting the
                // service.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    ctx.startService(new Intent("mxmusicbox.action.REWIND"));
                    break;
            }
        }
    }
}
