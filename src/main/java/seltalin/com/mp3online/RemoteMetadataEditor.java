/*
 * Wraps the platform RemoteControlClient so callers can set the playback state and push metadata
 * through one object. The client is created once in the constructor and shared by every edit.
 * beginEdit opens a platform metadata editor on it, putValue stores each value under the method
 * that matches its runtime type, and apply commits the edit. getRemoteControlClientClass loads the
 * platform class by name through the given class loader.
 */
package seltalin.com.mp3online;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

/**
 * Wraps a RemoteControlClient that sends media buttons to the given PendingIntent.
 */
public class RemoteMetadataEditor {
	private RemoteControlClient remoteControlClient;

	public RemoteMetadataEditor(PendingIntent mediaButtonIntent) {
		remoteControlClient = new RemoteControlClient(mediaButtonIntent);
	}

	public static Class<?> getRemoteControlClientClass(ClassLoader classLoader)
			throws ClassNotFoundException {
		return classLoader.loadClass("android.media.RemoteControlClient");
	}

	public RemoteControlClient getRemoteControlClient() {
		return remoteControlClient;
	}

	public void setPlaybackState(int state) {
		remoteControlClient.setPlaybackState(state);
	}

	/**
	 * Stores the duration, as given, under METADATA_KEY_DURATION.
	 */
	public void setDuration(int duration) {
		// startEmpty is false, so keys already set are kept and only the duration is replaced. The
		// int reaches the platform as a long through putValue's Number branch.
		beginEdit(false).putValue(MediaMetadataRetriever.METADATA_KEY_DURATION, duration).apply();
	}

	public MetadataEditor beginEdit(boolean startEmpty) {
		return new MetadataEditor(remoteControlClient.editMetadata(startEmpty));
	}

	public class MetadataEditor {
		private RemoteControlClient.MetadataEditor editor;

		MetadataEditor(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		/**
		 * A Bitmap, a number (as a long) or else a String, by the type of value.
		 */
		public MetadataEditor putValue(int key, Object value) {
			// A value that is not a Bitmap, Number or String makes the String cast throw
			// ClassCastException. A null value passes the cast and goes to putString.
			if (value instanceof Bitmap)
				editor.putBitmap(key, (Bitmap) value);
			else if (value instanceof Number)
				editor.putLong(key, ((Number) value).longValue());
			else
				editor.putString(key, (String) value);
			return this;
		}

		public void apply() {
			editor.apply();
		}
	}
}
