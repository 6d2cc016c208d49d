/*
 * SQLite store for favourites, playlists with their tracks, and search keys with their cached
 * results, kept in five tables created on first open. Callers get the shared helper through
 * getInstance. Most methods first call ensureOpen, which keeps one writable handle in a static
 * field that the later calls read. Result rows link to a search row by its _id, so findSearchId
 * resolves a key before any result lookup. Query methods hand back open cursors that the caller
 * must close, or null on failure; the count methods close their own.
 */
package seltalin.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import seltalin.com.mp3online.PlaylistItem;
import seltalin.com.mp3online.Track;

public class MusicDatabase extends SQLiteOpenHelper {
	/**
	 * Set by both getInstance and the constructor, so it always holds the most recently built
	 * helper.
	 */
	public static MusicDatabase instance;
	/**
	 * Projection used by hasFavor; unlike the other column arrays it has no _id entry.
	 */
	public static final String[] favorColumns = new String[] { "song_uri",
			"song_duration", "song_genre", "song_user", "art_work_url",
			"song_title", "song_id", "playback_count" };

	/**
	 * Synchronized so concurrent first calls build only one helper; later calls return the cached
	 * one whatever context is passed.
	 */
	public static synchronized MusicDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new MusicDatabase(context);
		}
		return instance;
	}

	public MusicDatabase(Context context) {
		// Database file name and schema version 1; SQLiteOpenHelper runs onCreate when the file
		// does not yet exist.
		super(context, "mxmusic_db", null, 1);
		instance = this;
	}

	/**
	 * The create statements and the insert and query methods name columns by index into these
	 * arrays, so reordering an array changes which column each index refers to.
	 */
	public static final String[] playlistColumns = new String[] { "_id",
			"playlist_name" };
	public static final String[] playlistDetailColumns = new String[] { "_id",
			"playlist_ID", "song_uri", "song_duration", "song_genre",
			"song_user", "art_work_url", "song_title", "song_id",
			"playback_count" };
	public static final String[] searchColumns = new String[] { "_id",
			"search_key", "time", "search_file_type" };
	public static final String[] searchResultColumns = new String[] { "_id",
			"search_key_id", "song_uri", "song_duration", "song_genre",
			"song_user", "art_work_url", "song_title", "song_id",
			"playback_count" };

	private static final String createPlaylistSql = "CREATE TABLE on_music_playlist("
			+ playlistColumns[0]
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ playlistColumns[1] + " TEXT" + ");";
	private static final String createPlaylistDetailSql = "CREATE TABLE on_music_playlist_detail("
			+ playlistDetailColumns[0]
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ playlistDetailColumns[1]
			+ " INT,"
			+ playlistDetailColumns[2]
			+ " TEXT,"
			+ playlistDetailColumns[3]
			+ " TEXT,"
			+ playlistDetailColumns[4]
			+ " TEXT,"
			+ playlistDetailColumns[5]
			+ " TEXT,"
			+ playlistDetailColumns[6]
			+ " TEXT,"
			+ playlistDetailColumns[7]
			+ " TEXT,"
			+ playlistDetailColumns[8]
			+ " TEXT,"
			+ playlistDetailColumns[9] + " TEXT" + ");";

	private static final String createSearchSql = "CREATE TABLE search_music_table("
			+ searchColumns[0] + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ searchColumns[1] + " TEXT," + searchColumns[2] + " TEXT,"
			+ searchColumns[3] + " INT" + ");";

	private static final String createSearchResultSql = "CREATE TABLE search_music_mp3_table_result("
			+ searchResultColumns[0] + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ searchResultColumns[1] + " INT," + searchResultColumns[2]
			+ " TEXT," + searchResultColumns[3] + " TEXT,"
			+ searchResultColumns[4] + " TEXT," + searchResultColumns[5]
			+ " TEXT," + searchResultColumns[6] + " TEXT,"
			+ searchResultColumns[7] + " TEXT," + searchResultColumns[8]
			+ " TEXT," + searchResultColumns[9] + " TEXT" + ");";

	/**
	 * Return codes of insertFavor: saved, already present, or failed.
	 */
	public static int resultSaved = 0;
	public static int resultExists = 1;
	public static int resultFailed = 2;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The favourites table is written out inline; its columns are favorColumns plus the _id
		// key, and playback_count is INT here while the detail and result tables declare it TEXT.
		String createFavor = "CREATE TABLE on_music_favor(_id INTEGER PRIMARY KEY AUTOINCREMENT,song_uri TEXT,song_duration TEXT,song_genre TEXT,song_user TEXT,art_work_url TEXT,song_title TEXT,song_id TEXT,playback_count INT"
				+ ");";
		db.execSQL(createFavor);
		db.execSQL(createPlaylistSql);
		db.execSQL(createPlaylistDetailSql);
		db.execSQL(createSearchSql);
		db.execSQL(createSearchResultSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public int insertFavor(Track track) {
		// The duplicate check runs first, so a matching favourite returns resultExists without any
		// write.
		if (!hasFavor(track)) {
			ContentValues cv = new ContentValues();
			cv.put("song_uri", track.getUri());
			cv.put("song_duration", track.getAlbum());
			cv.put("song_genre", track.getGenre());
			cv.put("song_title", track.getTitle());
			cv.put("song_user", track.getUser().getUsername());
			cv.put("art_work_url", track.getArtworkUrl());
			cv.put("song_id", track.getTrackId());
			// Writes through its own getWritableDatabase call rather than the shared static
			// handle.
			SQLiteDatabase db = getWritableDatabase();
			try {
				// song_genre is the null-column hack, which SQLite needs only for an empty cv; cv
				// always has seven entries here.
				db.insert("on_music_favor", "song_genre", cv);
				return resultSaved;
			} catch (Exception e) {
				e.printStackTrace();
				return resultFailed;
			}
		} else {
			return resultExists;
		}
	}

	/**
	 * Handle shared by all helper instances; apart from findSearchId, each method that uses it
	 * calls ensureOpen first.
	 */
	public static SQLiteDatabase database;

	/**
	 * Reopens when the handle was never set or has been closed, so methods still work after a
	 * close.
	 */
	public void ensureOpen() {
		if (database == null || !database.isOpen()) {
			database = getWritableDatabase();
		}
	}

	/**
	 * A favourite counts as present when uri, genre, artwork url and username all match. Title and
	 * song id are not compared. A null value matches a stored null or "".
	 */
	public boolean hasFavor(Track track) {
		ensureOpen();
		String whereClause = "ifnull(song_uri,'')=? and ifnull(song_genre,'')=? and ifnull(art_work_url,'')=? and ifnull(song_user,'')=?";
		String[] params = new String[] { track.getUri(), track.getGenre(),
				track.getArtworkUrl(), track.getUser().getUsername() };
		// Nulls become the same empty default that ifnull gives stored columns, so a missing value
		// on either side compares equal; Android's query binding rejects null arguments.
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null)
				params[i] = "";
		}
		Cursor cursor = database.query(true, "on_music_favor", favorColumns,
				whereClause, params, null, null, null, null);
		// Only existence matters: the first row is checked and the cursor closed before returning.
		boolean found = cursor != null && cursor.moveToFirst();
		if (cursor != null)
			cursor.close();
		return found;
	}

	/**
	 * Exact, case-sensitive match on the stored key; true when at least one row matches.
	 */
	public boolean hasSearchKey(String key) {
		ensureOpen();
		String whereClause = "search_key=?";
		String[] params = new String[] { key };
		Cursor cursor = database.query(true, "search_music_table", searchColumns,
				whereClause, params, null, null, null, null);
		boolean found = cursor != null && cursor.moveToFirst();
		if (cursor != null)
			cursor.close();
		return found;
	}

	public Cursor queryPlaylistDetail(int playlistId) {
		ensureOpen();
		Cursor cursor = null;
		// Tracks are filtered by the playlist's _id held in playlist_ID and sorted by their own
		// _id, which grows with each insert; null on error.
		String whereClause = playlistDetailColumns[1] + " =?";
		String[] params = new String[] { String.valueOf(playlistId) };
		try {
			cursor = database.query(true, "on_music_playlist_detail",
					playlistDetailColumns, whereClause, params, null, null,
					"_id", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public int insertPlaylist(PlaylistItem playlist) {
		ensureOpen();
		ContentValues contentValues = new ContentValues();
		contentValues.put(playlistColumns[1], playlist.getPlaylistName());
		try {
			database.insert("on_music_playlist", null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 0 is returned on every path; a failed insert shows only in the log.
		return 0;
	}

	public int insertSearch(String key, String time, int type) {
		ensureOpen();
		ContentValues contentValues = new ContentValues();
		contentValues.put(searchColumns[1], key);
		contentValues.put(searchColumns[2], time);
		contentValues.put(searchColumns[3], type);
		try {
			database.insert("search_music_table", null, contentValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * playlistId must be the _id of an on_music_playlist row for queryPlaylistDetail to find this
	 * track; it is not checked here.
	 */
	public int insertPlaylistTrack(Track track, int playlistId) {
		ensureOpen();
		ContentValues cv = new ContentValues();
		cv.put(playlistDetailColumns[1], playlistId);
		cv.put(playlistDetailColumns[2], track.getUri());
		cv.put(playlistDetailColumns[3], track.getAlbum());
		cv.put(playlistDetailColumns[4], track.getGenre());
		cv.put(playlistDetailColumns[5], track.getUser().getUsername());
		cv.put(playlistDetailColumns[6], track.getArtworkUrl());
		cv.put(playlistDetailColumns[7], track.getTitle());
		cv.put(playlistDetailColumns[8], track.getTrackId());
		cv.put(playlistDetailColumns[9], track.getPlaybackCount());
		try {
			database.insert("on_music_playlist_detail", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int insertSearchResult(Track track, int searchKeyId) {
		ensureOpen();
		ContentValues cv = new ContentValues();
		// Only the key id, uri, user, artwork and title are written; the other result columns stay
		// null.
		cv.put(searchResultColumns[1], searchKeyId);
		cv.put(searchResultColumns[2], track.getUri());
		cv.put(searchResultColumns[5], track.getUser().getUsername());
		cv.put(searchResultColumns[6], track.getArtworkUrl());
		cv.put(searchResultColumns[7], track.getTitle());
		try {
			database.insert("search_music_mp3_table_result", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public Cursor queryPlaylists() {
		ensureOpen();
		Cursor cursor = null;
		try {
			// Sorted by _id, so playlists come back in creation order.
			cursor = database.query("on_music_playlist", null, null, null,
					null, null, "_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public Cursor querySearches() {
		ensureOpen();
		Cursor cursor = null;
		try {
			cursor = database.query("search_music_table", null, null, null,
					null, null, "_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public Cursor queryFavors() {
		ensureOpen();
		Cursor cursor = null;
		try {
			// Unlike the other queries, rows are unsorted and an exception is dropped without
			// logging, leaving null.
			cursor = database.query("on_music_favor", null, null, null, null,
					null, null);
		} catch (Exception e) {
		}

		return cursor;
	}

	/**
	 * offset and pageSize go to SQLite's "LIMIT offset, count". With offset 2 and pageSize 20, it
	 * skips 2 rows and returns up to 20. Returns null when the key has no search row.
	 */
	public Cursor querySearchResultsPage(String search, int offset, int pageSize) {
		ensureOpen();
		Cursor cursor = null;
		int id = findSearchId(search);
		if (id >= 0) {
			String whereClause = searchResultColumns[1] + " =?";
			String[] params = new String[] { String.valueOf(id) };
			try {
				// Sorting by _id keeps pages stable: offset 0 then offset 20, each with pageSize
				// 20, give rows 1 to 20 and then 21 to 40.
				cursor = database.query(true, "search_music_mp3_table_result",
						searchResultColumns, whereClause, params, null, null,
						"_id", offset + ", " + pageSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}

	/**
	 * Returns the lowest matching _id, since rows are sorted by _id; rows 3 and 7 both holding
	 * "rock" give 3. It reads the shared handle without ensureOpen, so the caller must have opened
	 * it.
	 */
	public int findSearchId(String key) {
		String whereClause = searchColumns[1] + " =?";
		String[] params = new String[] { key };
		try {
			Cursor cursor = database.query(true, "search_music_table",
					searchColumns, whereClause, params, null, null, "_id",
					null);
			if (cursor != null) {
				// With no match, moveToFirst fails and getInt throws, and the catch turns that
				// into -1. The cursor is closed either way.
				try {
					cursor.moveToFirst();
					return cursor.getInt(cursor.getColumnIndex("_id"));
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return -1;
	}

	/**
	 * Same lookup as querySearchResultsPage without a LIMIT, returning every cached result for the
	 * key's first search row.
	 */
	public Cursor querySearchResults(String key) {
		ensureOpen();
		Cursor cursor = null;
		int id = findSearchId(key);
		if (id >= 0) {
			String whereClause = searchResultColumns[1] + " =?";
			String[] params = new String[] { String.valueOf(id) };
			try {
				cursor = database.query(true, "search_music_mp3_table_result",
						searchResultColumns, whereClause, params, null, null,
						"_id", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cursor;
	}

	/**
	 * Each count runs a full query, reads its row count and closes it. It is 0 when the query
	 * failed.
	 */
	public int getFavorCount() {
		Cursor cursor = queryFavors();
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null)
			cursor.close();
		return count;
	}

	public int getSearchCount() {
		Cursor cursor = querySearches();
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null)
			cursor.close();
		return count;
	}

	/**
	 * A key with no search row makes querySearchResults return null, which counts as 0.
	 */
	public int getSearchResultCount(String key) {
		Cursor cursor = querySearchResults(key);
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null)
			cursor.close();
		return count;
	}

	public int getPlaylistCount() {
		Cursor cursor = queryPlaylists();
		int count = cursor != null ? cursor.getCount() : 0;
		if (cursor != null)
			cursor.close();
		return count;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes whichever helper the static field holds, which may be a different object from the
		// one being finalized.
		if (instance != null) {
			instance.close();
		}
		super.finalize();
	}

}
