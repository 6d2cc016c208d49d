/*
 * Lists the rows of one MediaStore table by name: artists, albums, songs or playlists, chosen by
 * type in the constructor. The library's loader runs loadFiles on its own thread with the current
 * filter and hands the resulting Rows to setFiles on the UI thread, which replaces what the list
 * shows. A tap on a row's title builds an intent with the row's type, id and name and passes it to
 * the activity, which plays it.
 */
package seltalin.com.mp3offline;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import seltalin.com.main.FileBrowser;
import seltalin.com.vn.R;

/**
 * Lists MediaStore's artists (0), albums (1), songs (2) or playlists (3) by name.
 */
public class MediaBrowserAdapter extends BaseAdapter implements View.OnClickListener, FileBrowser {
	private static final Pattern whitespacePattern = Pattern.compile("\\s+");

	private final SeltaLinMp3OfflineActivity activity;
	private final LayoutInflater inflater;
	private final int type;
	/**
	 * Table, name column and row filter are all fixed by type; the query, the filter and the built
	 * intents depend on them.
	 */
	private final Uri uri;
	private final String nameColumn;
	private final String selection;

	private String[] filterWords;
	/**
	 * Null before the first load finishes and after clearFiles; getCount then reports 0.
	 */
	private Rows rows;

	/**
	 * The ids and names of the rows shown, in the same order.
	 */
	private static class Rows {
		final ArrayList<Long> ids = new ArrayList<Long>();
		final ArrayList<String> names = new ArrayList<String>();
	}

	private static class ViewHolder {
		TextView title;
		/**
		 * The row this view shows now; it is reset on every getView, so a click on a recycled view
		 * maps to the right row.
		 */
		int position;
	}

	public MediaBrowserAdapter(SeltaLinMp3OfflineActivity activity, int type) {
		this.activity = activity;
		this.type = type;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (type) {
		case 0:
			uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			nameColumn = MediaStore.Audio.Artists.ARTIST;
			selection = null;
			break;
		case 1:
			uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			nameColumn = MediaStore.Audio.Albums.ALBUM;
			selection = null;
			break;
		case 2:
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			nameColumn = MediaStore.Audio.Media.TITLE;
			selection = MediaStore.Audio.Media.IS_MUSIC + "!=0";
			break;
		case 3:
			uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			nameColumn = MediaStore.Audio.Playlists.NAME;
			selection = null;
			break;
		default:
			// Only types 0 to 3 are accepted; any other type fails here, at construction.
			throw new IllegalArgumentException("media type " + type);
		}
	}

	/**
	 * Queries MediaStore and keeps the rows whose name holds every filter word.
	 */
	@Override
	public Object loadFiles() {
		Rows result = new Rows();
		Cursor cursor = activity.getContentResolver().query(uri,
				new String[] { "_id", nameColumn }, selection, null, nameColumn);
		if (cursor == null)
			return result;
		// The filter is read once, so a change made while this load runs applies only to the next
		// load.
		String[] words = filterWords;
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(1);
				// A row with a null name is kept under "" so ids and names stay the same length.
				if (name == null)
					name = "";
				boolean shown = true;
				if (words != null) {
					String lower = name.toLowerCase();
					// A name is shown only if it holds every word. Example: filter "love song"
					// keeps "Song of Love" but drops "Love Me".
					for (String word : words)
						shown &= lower.contains(word);
				}
				if (shown) {
					result.ids.add(cursor.getLong(0));
					result.names.add(name);
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	@Override
	public void setFiles(Object files) {
		rows = (Rows) files;
		notifyDataSetChanged();
	}

	@Override
	public void clearFiles() {
		rows = null;
		notifyDataSetInvalidated();
	}

	@Override
	public void setFilter(String filter) {
		// Splitting " rock" gives "" and "rock"; the empty word is contained in every name, so it
		// filters nothing out.
		filterWords = filter == null ? null : whitespacePattern.split(filter.toLowerCase());
	}

	/**
	 * The pages over MediaStore have no place of their own.
	 */
	@Override
	public LibraryLocation getLocation() {
		return null;
	}

	@Override
	public LibraryLocation locationAt(long id) {
		// Reads rows, so it needs a finished load.
		return new LibraryLocation(type, new String[] { rows.names.get((int) id) }, rows.ids.get((int) id));
	}

	@Override
	public int getMediaType() {
		return type;
	}

	@Override
	public Intent buildItemIntent(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		Intent intent = new Intent();
		intent.putExtra("type", type);
		// These extras are what PlaybackMusicService.setSongs reads to query the item's songs;
		// "expandable" false makes the activity play the item rather than open it.
		intent.putExtra("id", (long) rows.ids.get(holder.position));
		intent.putExtra("title", rows.names.get(holder.position));
		intent.putExtra("expandable", false);
		return intent;
	}

	@Override
	public void onClick(View view) {
		// The listener sits on the title, so its parent is the row view that carries the
		// ViewHolder tag.
		activity.onItemClicked(buildItemIntent((View) view.getParent()));
	}

	@Override
	public int getCount() {
		return rows == null ? 0 : rows.ids.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return rows.ids.get(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.row_library_expandable, null);
			holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.text);
			holder.title.setOnClickListener(this);
			// Only folders expand.
			((ImageView) view.findViewById(R.id.arrow)).setVisibility(View.GONE);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.position = position;
		holder.title.setText(rows.names.get(position));
		return view;
	}
}
