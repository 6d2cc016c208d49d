/*
 * Answers MediaStore audio queries from fixed in-memory rows, so tests see a known library. query
 * resolves the URI path to a table of rows, filters it by the selection and sorts it by sortOrder.
 * It then copies the projected columns into a MatrixCursor. Each row is a LinkedHashMap, so its
 * column order follows insertion order and sets the column list for a null projection. Every call
 * builds its rows anew, so nothing a caller does to one result carries over to the next.
 */
package seltalin.com;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test stand-in for the device's MediaStore (authority "media"); not the real provider. Shared
 * test helper: {@code FakeMediaStore.install(dir)} registers it and returns it.
 *
 * Contents: three songs on two albums by two artists, one playlist.
 * <pre>
 *  song _id 1 "Morning Light"  artist 10 "Anna Blue"  album 20 "Sunrise"  _data dir/morning_light.mp3
 *  song _id 2 "Evening Rain"   artist 10 "Anna Blue"  album 20 "Sunrise"  _data dir/evening_rain.mp3
 *  song _id 3 "Night Drive"    artist 11 "Ben Stone"  album 21 "Highway"  _data dir/night_drive.mp3
 *  playlist _id 30 "Road Trip": members song 3 then song 1 (play_order 0, 1)
 * </pre>
 * The files are not created; a test creates those it needs. install also gives Robolectric's
 * MediaPlayer each song's _data path, with its duration, as the device's player would play it.
 *
 * URIs (any volume name): .../audio/media[/ID], .../audio/albums[/ID], .../audio/artists[/ID],
 * .../audio/playlists[/ID], .../audio/playlists/ID/members (rows: song columns plus audio_id,
 * playlist_id, play_order; _id is the member row's own id). Other URIs throw.
 * Song columns: _id, title, artist, artist_id, album, album_id, _data, is_music, duration, track.
 * Album columns: _id, album, artist, numsongs, album_art (null). Artist columns: _id, artist,
 * number_of_albums, number_of_tracks. Playlist columns: _id, name, _data.
 * A projected column a table lacks comes back null; a null projection gives every column.
 *
 * Selections understood: clauses joined by AND, each {@code COL=?}, {@code COL!=?}, {@code COL=N}
 * or {@code COL!=N} (N a number); values compare as strings. Anything else throws.
 * Sort order: comma-separated {@code COL [ASC|DESC]}, case-insensitive for text; unknown columns
 * leave the order as listed above. Read-only: insert/update/delete change nothing.
 */
public class FakeMediaStore extends ContentProvider
{
	public static final long ARTIST_ANNA = 10, ARTIST_BEN = 11;
	public static final long ALBUM_SUNRISE = 20, ALBUM_HIGHWAY = 21;
	public static final long PLAYLIST_ROAD_TRIP = 30;

	/**
	 * Groups: 1 is the column name, 2 the operator, 3 either ? or a signed integer. Spaces and one
	 * optional pair of parentheses around a clause are allowed: "(album_id = 20)" gives album_id,
	 * =, 20.
	 */
	private static final Pattern compare = Pattern.compile("\\(?\\s*(\\w+)\\s*(=|!=)\\s*(\\?|-?\\d+)\\s*\\)?");

	/**
	 * Default song directory until install replaces it; path builds every _data value from it.
	 */
	private File dir = new File("/sdcard/Music");

	/** Registers a FakeMediaStore for authority "media" whose song files lie in dir, playable by MediaPlayer. */
	public static FakeMediaStore install(File dir)
	{
		FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		store.dir = dir;
		// Each player duration is 180000 + id * 1000 ms, the same as the duration column: song 2
		// plays for 182000 ms. The second MediaInfo argument, 0, means no preparation delay.
		for(long id = 1; id <= 3; id++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(store.path(id)), new ShadowMediaPlayer.MediaInfo(180000 + (int)id * 1000, 0));
		return store;
	}

	/** The _data path of a song, 1 to 3. */
	public String path(long songId)
	{
		// songId indexes the name array from 1: id 3 gives night_drive.mp3. An id of 0 or above 3
		// throws ArrayIndexOutOfBoundsException.
		return new File(dir, new String[] { "morning_light.mp3", "evening_rain.mp3", "night_drive.mp3" }[(int)songId - 1]).getPath();
	}

	private List<Map<String, Object>> songs()
	{
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(song(1, "Morning Light", ARTIST_ANNA, "Anna Blue", ALBUM_SUNRISE, "Sunrise", 1));
		rows.add(song(2, "Evening Rain", ARTIST_ANNA, "Anna Blue", ALBUM_SUNRISE, "Sunrise", 2));
		rows.add(song(3, "Night Drive", ARTIST_BEN, "Ben Stone", ALBUM_HIGHWAY, "Highway", 1));
		return rows;
	}

	private Map<String, Object> song(long id, String title, long artistId, String artist, long albumId, String album, int track)
	{
		// duration is a long, so a sort compares it as a number. is_music is the int 1, which a
		// selection matches as the text "1".
		return row("_id", id, "title", title, "artist", artist, "artist_id", artistId, "album", album,
				"album_id", albumId, "_data", path(id), "is_music", 1, "duration", 180000L + id * 1000, "track", track);
	}

	private List<Map<String, Object>> table(List<String> path)
	{
		// Only the segments after "audio" count, so any volume name before it is ignored. For
		// example, [external, audio, albums, 21] gives kind albums and rest [21]. A path with no
		// "audio", or with nothing after it, throws.
		int audio = path.indexOf("audio");
		if(audio < 0 || audio + 1 >= path.size())
			throw new IllegalArgumentException("FakeMediaStore: unknown uri " + path);
		String kind = path.get(audio + 1);
		List<String> rest = path.subList(audio + 2, path.size());
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if(kind.equals("media"))
		{
			rows = songs();
		}
		else if(kind.equals("albums"))
		{
			rows.add(row("_id", ALBUM_SUNRISE, "album", "Sunrise", "artist", "Anna Blue", "numsongs", 2, "album_art", null));
			rows.add(row("_id", ALBUM_HIGHWAY, "album", "Highway", "artist", "Ben Stone", "numsongs", 1, "album_art", null));
		}
		else if(kind.equals("artists"))
		{
			rows.add(row("_id", ARTIST_ANNA, "artist", "Anna Blue", "number_of_albums", 1, "number_of_tracks", 2));
			rows.add(row("_id", ARTIST_BEN, "artist", "Ben Stone", "number_of_albums", 1, "number_of_tracks", 1));
		}
		else if(kind.equals("playlists"))
		{
			// Members are handled before the id filter at the end, because rest has two segments
			// here, which that check would reject.
			if(rest.size() == 2 && rest.get(1).equals("members"))
			{
				// A non-numeric playlist id throws NumberFormatException. Any numeric id other
				// than 30 gives an empty table.
				if(Long.parseLong(rest.get(0)) != PLAYLIST_ROAD_TRIP)
					return rows;
				List<Map<String, Object>> songs = songs();
				long[] members = { 3, 1 };
				for(int i = 0; i < members.length; i++)
				{
					// Each member copies its song row, then sets _id to 100 + index, so the song's
					// own id survives only as audio_id. Song 3 becomes member _id 100 with
					// play_order 0, and song 1 becomes _id 101 with play_order 1.
					Map<String, Object> member = new LinkedHashMap<String, Object>(songs.get((int)members[i] - 1));
					member.put("_id", 100L + i);
					member.put("audio_id", members[i]);
					member.put("playlist_id", PLAYLIST_ROAD_TRIP);
					member.put("play_order", i);
					rows.add(member);
				}
				return rows;
			}
			rows.add(row("_id", PLAYLIST_ROAD_TRIP, "name", "Road Trip", "_data", null));
		}
		else
		{
			throw new IllegalArgumentException("FakeMediaStore: unknown uri " + path);
		}
		// One trailing segment narrows the table to that _id through select, comparing as text.
		// For example, albums/21 keeps only the row whose _id prints as 21.
		if(rest.size() == 1)
			rows = select(rows, "_id=?", new String[] { rest.get(0) });
		else if(!rest.isEmpty())
			throw new IllegalArgumentException("FakeMediaStore: unknown uri " + path);
		return rows;
	}

	/**
	 * pairs alternates key and value. An odd count throws ArrayIndexOutOfBoundsException at the
	 * last key.
	 */
	private static Map<String, Object> row(Object... pairs)
	{
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for(int i = 0; i < pairs.length; i += 2)
			row.put((String)pairs[i], pairs[i + 1]);
		return row;
	}

	private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String selection, String[] args)
	{
		// A null or blank selection returns the same list object. query then sorts that list in
		// place, which touches nothing shared because each table list is newly built.
		if(selection == null || selection.trim().isEmpty())
			return rows;
		int arg = 0;
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(rows);
		// AND splits clauses only where whitespace surrounds it, in any case. OR or nested
		// parentheses fail the match below and throw.
		for(String clause: selection.trim().split("(?i)\\s+AND\\s+"))
		{
			Matcher c = compare.matcher(clause.trim());
			if(!c.matches())
				throw new IllegalArgumentException("FakeMediaStore: selection not understood: " + clause);
			// Each ? takes the next selection argument in order. Too few arguments throws
			// ArrayIndexOutOfBoundsException, and a null args array with a ? throws
			// NullPointerException.
			String value = c.group(3).equals("?") ? args[arg++] : c.group(3);
			boolean equal = c.group(2).equals("=");
			// Walks backward, so removing an index does not shift rows that are still to be
			// checked. Each clause narrows what the previous ones kept.
			for(int i = result.size() - 1; i >= 0; i--)
			{
				// Values compare as text: is_music=1 matches because String.valueOf(1) is "1". A
				// column the row lacks compares as the text "null".
				if(value.equals(String.valueOf(result.get(i).get(c.group(1)))) != equal)
					result.remove(i);
			}
		}
		return result;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		List<Map<String, Object>> all = table(uri.getPathSegments());
		List<Map<String, Object>> rows = select(all, selection, selectionArgs);
		if(sortOrder != null && !sortOrder.trim().isEmpty())
		{
			// The sort keys are tried in turn until one differs. A null on either side counts as
			// equal, so the next key decides. Collections.sort is stable, so rows that tie on
			// every key keep table order.
			final String[] keys = sortOrder.split(",");
			Collections.sort(rows, new Comparator<Map<String, Object>>()
			{
				@Override
				public int compare(Map<String, Object> a, Map<String, Object> b)
				{
					for(String key: keys)
					{
						String[] words = key.trim().split("\\s+");
						Object x = a.get(words[0]), y = b.get(words[0]);
						// Numbers compare by value, anything else as case-insensitive text. For
						// "track DESC, title", tracks 1, 2, 1 put song 2 first, then song 1 ahead
						// of song 3 by title.
						int order = x == null || y == null ? 0
								: x instanceof Number && y instanceof Number
										? Double.compare(((Number)x).doubleValue(), ((Number)y).doubleValue())
										: String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
						if(order != 0)
							return words[words.length - 1].equalsIgnoreCase("DESC") ? -order : order;
					}
					return 0;
				}
			});
		}
		String[] columns = projection;
		if(columns == null)
			columns = (all.isEmpty() ? row() : all.get(0)).keySet().toArray(new String[0]);
		MatrixCursor cursor = new MatrixCursor(columns);
		for(Map<String, Object> row: rows)
		{
			Object[] values = new Object[columns.length];
			for(int i = 0; i < columns.length; i++)
				values[i] = row.get(columns[i]);
			cursor.addRow(Arrays.asList(values));
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
