/*
 * App-widget provider that mirrors the playback service. It shows the current track's title,
 * artist and cover and sends taps on previous, play/pause and next to service actions. onUpdate
 * reads the song and state from the service when one is running. The static updateWidget can also
 * be called directly with fresh values. A static flag, set by onEnabled and onUpdate and
 * recomputed by refreshEnabled, lets updateWidget skip all work when no widget is placed.
 */
package seltalin.com.main;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import seltalin.com.mp3offline.SeltaLinMp3OfflineActivity;
import seltalin.com.mp3offline.PlayingTrack;
import seltalin.com.vn.R;

public class FourWhiteWidget extends AppWidgetProvider {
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

		// With no service instance, the widget is drawn with a null song and state 0; neither flag
		// bit is set, so it shows the app name and the play icon.
		if (PlaybackMusicService.hasInstance()) {
			service =PlaybackMusicService.get(context);
			song = service.getSong(0);
			state = service.getState();
		}
		// Forced true so the updateWidget call below does not return early.
		widgetEnabled = true;
		updateWidget(context, appWidgetManager, song, state);
	}

	public static void refreshEnabled(Context context,
			AppWidgetManager appWidgetManager) {
		// Counts placed widget ids; zero ids turn updates off until onEnabled or onUpdate runs
		// again.
		widgetEnabled = appWidgetManager.getAppWidgetIds(new ComponentName(
				context, FourWhiteWidget.class)).length != 0;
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

		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.four_white_widget);

		// The no-songs flag wins over the song argument: even when a song is passed, only the
		// artist line shows, holding the no_songs string.
		if ((playbackState & PlaybackMusicService.FLAG_NO_SONGS) != 0) {
			views.setViewVisibility(R.id.play_pause, View.GONE);
			views.setViewVisibility(R.id.previous, View.GONE);
			views.setViewVisibility(R.id.next, View.GONE);
			views.setViewVisibility(R.id.title, View.GONE);
			views.setInt(R.id.artist, "setText", R.string.no_songs);
			views.setViewVisibility(R.id.cover, View.GONE);
		} else if (song == null) {
			views.setViewVisibility(R.id.play_pause, View.VISIBLE);
			views.setViewVisibility(R.id.previous, View.VISIBLE);
			views.setViewVisibility(R.id.next, View.VISIBLE);
			views.setViewVisibility(R.id.title, View.GONE);
			views.setInt(R.id.artist, "setText", R.string.app_name);
			views.setViewVisibility(R.id.cover, View.GONE);
		} else {
			views.setViewVisibility(R.id.play_pause, View.VISIBLE);
			views.setViewVisibility(R.id.previous, View.VISIBLE);
			views.setViewVisibility(R.id.next, View.VISIBLE);
			views.setViewVisibility(R.id.title, View.VISIBLE);
			views.setTextViewText(R.id.title, song.title);
			views.setTextViewText(R.id.artist, song.artist);
			// When the track has no cover, the view is hidden so that an earlier cover does not
			// stay on screen.
			Bitmap cover = song.getCover(context);
			if (cover == null) {
				views.setViewVisibility(R.id.cover, View.GONE);
			} else {
				views.setViewVisibility(R.id.cover, View.VISIBLE);
				views.setImageViewBitmap(R.id.cover, cover);
			}

		}

		// Shows pause while FLAG_PLAYING is set, so a tap pauses, and play otherwise.
		int resId = (playbackState & PlaybackMusicService.FLAG_PLAYING) != 0 ? R.drawable.widget_pause
				: R.drawable.widget_play;
		views.setImageViewResource(R.id.play_pause, resId);

		ComponentName serviceName = new ComponentName(context,
				PlaybackMusicService.class);

		Intent intent = new Intent(context, SeltaLinMp3OfflineActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		// Tapping the cover or the text opens the main offline activity.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.cover, pi);
		views.setOnClickPendingIntent(R.id.text_layout, pi);

		// All service intents use request code 0; their different actions keep the PendingIntents
		// apart, so none replaces another.
		pi = PendingIntent.getService(
				context,
				0,
				new Intent("org.kreed.vanilla.action.TOGGLE_PLAYBACK")
						.setComponent(serviceName), 0);
		views.setOnClickPendingIntent(R.id.play_pause, pi);

		pi = PendingIntent.getService(
				context,
				0,
				new Intent("org.kreed.vanilla.action.NEXT_SONG")
						.setComponent(serviceName), 0);
		views.setOnClickPendingIntent(R.id.next, pi);
		
		pi = PendingIntent.getService(
				context,
				0,
				new Intent("org.kreed.vanilla.action.PREVIOUS_SONG")
						.setComponent(serviceName), 0);
		views.setOnClickPendingIntent(R.id.previous, pi);
		
		// Updating by component name pushes the same views to every placed instance, not only the
		// ids passed to onUpdate.
		appWidgetManager.updateAppWidget(new ComponentName(context,
				FourWhiteWidget.class), views);
	}

}
