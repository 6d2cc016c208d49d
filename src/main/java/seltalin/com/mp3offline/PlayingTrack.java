/*
 * Holds one queued song and how to find its cover. Built either from a MediaStore row read with
 * COLUMNS, or from a file path whose tags are read directly. The album art is read the first time
 * getCover asks for it and kept after that.
 */
package seltalin.com.mp3offline;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import seltalin.com.main.MetadataReader;

/**
 * One song of the offline queue: a MediaStore row or a file from the file browser.
 */
public class PlayingTrack {
	/**
	 * Album ids are appended to this base to reach each album's art.
	 */
	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	/**
	 * MediaStore columns read by the row constructor, in this order.
	 */
	public static final String[] COLUMNS = { "_id", "_data", "title", "artist", "album", "album_id" };

	/**
	 * MediaStore id, -1 for a file.
	 */
	public final long id;
	public final String path;
	public final String title;
	public final String artist;
	public final String album;
	/**
	 * MediaStore album id (whose art is the cover), -1 for a file.
	 */
	private final long albumId;

	private Bitmap cover;
	/**
	 * Set after the first getCover call, even when no art was found, so a failed read is not tried
	 * again.
	 */
	private boolean coverRead;

	/**
	 * From a row with the COLUMNS.
	 */
	public PlayingTrack(Cursor cursor) {
		id = cursor.getLong(0);
		path = cursor.getString(1);
		title = cursor.getString(2);
		artist = cursor.getString(3);
		album = cursor.getString(4);
		albumId = cursor.getLong(5);
	}

	/**
	 * From a file, with the tags MetadataReader finds. The file name stands in for a missing
	 * title.
	 */
	public PlayingTrack(String path) {
		String title = null;
		String artist = null;
		String album = null;
		try {
			MetadataReader reader = new MetadataReader(path);
			title = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			reader.release();
		} catch (RuntimeException | IOException e) {
			// The retriever rejects files it cannot read (the song then has only its name); a
			// failed release loses nothing read before it.
		}
		// -1 keeps getCover from looking up album art for a file.
		this.id = -1;
		this.path = path;
		// Example: a file "/music/a.mp3" with no title tag gets the title "a.mp3".
		this.title = title == null ? new File(path).getName() : title;
		this.artist = artist;
		this.album = album;
		this.albumId = -1;
	}

	/**
	 * The album art, read once; null when there is none.
	 */
	public Bitmap getCover(Context context) {
		// Only MediaStore songs have an album id of 0 or more; files skip the lookup and keep a
		// null cover.
		if (!coverRead && albumId >= 0) {
			try {
				InputStream in = context.getContentResolver().openInputStream(
						ContentUris.withAppendedId(ALBUM_ART, albumId));
				// decodeStream gives null for data it cannot decode, so such an album also has no
				// cover.
				cover = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				// No art for this album.
			}
		}
		coverRead = true;
		return cover;
	}
}
