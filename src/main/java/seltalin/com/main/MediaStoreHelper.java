/*
 * Runs small MediaStore queries for the main menu: the ids of all music rows, and the row counts
 * of the playlist, album and artist tables. Each query closes its cursor before returning, and a
 * null cursor gives null ids or a count of 0.
 */
package seltalin.com.main;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Reads what the main menu counts from MediaStore.
 */
public class MediaStoreHelper {

	/**
	 * The ids of the music in MediaStore, or null when the query gives none.
	 */
	public static long[] getSongIds(ContentResolver resolver) {
		// IS_MUSIC != 0 keeps out ringtones, alarms and other audio that is not music.
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.IS_MUSIC + "!=0", null, null);
		if (cursor == null)
			return null;
		try {
			// An empty result gives null rather than an empty array, so callers test for null
			// only.
			if (cursor.getCount() == 0)
				return null;
			long[] ids = new long[cursor.getCount()];
			// Fills the ids in cursor order; the array is sized from getCount, so the loop stops
			// together with the cursor.
			for (int i = 0; cursor.moveToNext(); i++)
				ids[i] = cursor.getLong(0);
			return ids;
		} finally {
			cursor.close();
		}
	}

	public static int getPlaylistCount(ContentResolver resolver) {
		return count(resolver, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
	}

	public static int getAlbumCount(ContentResolver resolver) {
		return count(resolver, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
	}

	public static int getArtistCount(ContentResolver resolver) {
		return count(resolver, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI);
	}

	/**
	 * The number of rows at uri, 0 when the query gives none.
	 */
	private static int count(ContentResolver resolver, Uri uri) {
		// Only _id is asked for, because only the number of rows is used.
		Cursor cursor = resolver.query(uri, new String[] { "_id" }, null, null, null);
		if (cursor == null)
			return 0;
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}
}
