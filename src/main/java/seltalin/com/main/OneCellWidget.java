/*
 * Single-cell app widget that shows the current track's title and cover with play/pause and next
 * buttons, drawn from the playback service's song and state. A static flag, set by onEnabled and
 * onUpdate and recomputed by refreshEnabled, lets updateWidget return at once when no widget is
 * placed. The double_tap setting switches both buttons to the delayed service actions.
 */
package seltalin.com.main;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import seltalin.com.mp3offline.PlayingTrack;
import seltalin.com.vn.R;

public class OneCellWidget extends AppWidgetProvider {
	/**
	 * Whether any instance of this widget is placed.
	 */
	private static boolean widgetEnabled;

	@Override
	public void onEnabled(Context context) {
		widgetEnabled = true;
	}

	@Override
	public void onDisabled(Context context) {
		widgetEnabled = false;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		PlaybackMusicService service = null;
		PlayingTrack song = null;
		int state = 0;

		// With no service instance, the widget is drawn with a null song and state 0, which gives
		// the app name and the play icon.
		if (PlaybackMusicService.hasInstance()) {
			service =PlaybackMusicService.get(context);
			song = service.getSong(0);
			state = service.getState();
		}
		widgetEnabled = true;
		updateWidget(context, appWidgetManager, song, state);
	}

	public static void refreshEnabled(Context context,
			AppWidgetManager appWidgetManager) {
		widgetEnabled = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, OneCellWidget.class)).length != 0;
	}

	/**
	 * Update the widget
	 * 
	 * @param context
	 *            The context
	 * @param appWidgetManager
	 *            The app widget manager
	 * @param song
	 *            The current song
	 * @param playbackState
	 *            The current playback state
	 */
	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager, PlayingTrack song,
			int playbackState) {
		if (!widgetEnabled)
			return;

		// With double_tap on, taps send the _DELAYED action variants instead of the immediate
		// ones; the setting is off by default.
		boolean hiddenButtons = PlaybackMusicService.getSettings(context)
				.getBoolean("double_tap", false);

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.one_cell_widget);

		// hidden_pause while FLAG_PLAYING is set, hidden_play otherwise.
		int resId = (playbackState & PlaybackMusicService.FLAG_PLAYING) != 0 ? R.drawable.hidden_pause
				: R.drawable.hidden_play;
		views.setImageViewResource(R.id.play_pause, resId);

		ComponentName serviceName = new ComponentName(context,
				PlaybackMusicService.class);

		Intent playIntent = new Intent(hiddenButtons ? "org.kreed.vanilla.action.TOGGLE_PLAYBACK_DELAYED"
				: "org.kreed.vanilla.action.TOGGLE_PLAYBACK");
		playIntent.setComponent(serviceName);
		views.setOnClickPendingIntent(R.id.play_pause,
				PendingIntent.getService(context, 0, playIntent, 0));

		Intent nextIntent = new Intent(hiddenButtons ? "org.kreed.vanilla.action.NEXT_SONG_DELAYED"
				: "org.kreed.vanilla.action.NEXT_SONG");
		nextIntent.setComponent(serviceName);
		views.setOnClickPendingIntent(R.id.next,
				PendingIntent.getService(context, 0, nextIntent, 0));

		// cover stays null in the no-songs and null-song cases, so both fall through to
		// fallback_cover.
		Bitmap cover = null;

		if ((playbackState & PlaybackMusicService.FLAG_NO_SONGS) != 0) {
			views.setInt(R.id.title, "setText", R.string.no_songs);
		} else if (song == null) {
			views.setInt(R.id.title, "setText", R.string.app_name);
		} else {
			views.setTextViewText(R.id.title, song.title);
			cover = song.getCover(context);
		}
		if (cover == null) {
			views.setImageViewResource(R.id.cover, R.drawable.fallback_cover);
		} else {
			views.setImageViewBitmap(R.id.cover, cover);
		}

		// Updating by component name redraws every placed instance of this widget at once.
		appWidgetManager.updateAppWidget(new ComponentName(context,
				OneCellWidget.class), views);
	}

}
