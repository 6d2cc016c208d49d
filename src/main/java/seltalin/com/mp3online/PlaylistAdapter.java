/*
 * Supplies rows for a list of playlists from a shared ArrayList that the adapter reads but does
 * not copy. Each row inflates the playlist row layout once and keeps its name TextView in a holder
 * stored as the view tag, so recycled rows skip the lookup and only get new text.
 */
package seltalin.com.mp3online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import seltalin.com.vn.R;

public class PlaylistAdapter extends BaseAdapter {

	ArrayList<PlaylistItem> playlists;
	LayoutInflater inflater;
	Context context;

	public PlaylistAdapter(ArrayList<PlaylistItem> playlistItems, Context context) {
		this.playlists = playlistItems;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new PlaylistViewHolder();
			convertView = inflater.inflate(R.layout.online_playlist_row, null);
			viewHolder.playlistNameView = (TextView) convertView
					.findViewById(R.id.playlist_name_tv);
			convertView.setTag(viewHolder);
		}

		// Both new and recycled rows reach this point, so the holder is always read back from the
		// tag here.
		viewHolder = (PlaylistViewHolder) convertView.getTag();
		viewHolder.playlistNameView.setText(playlists.get(position)
				.getPlaylistName());
		return convertView;
	}

	@Override
	public int getCount() {
		return playlists.size();
	}

	@Override
	public Object getItem(int arg) {
		return playlists.get(arg);
	}

	@Override
	public long getItemId(int arg) {
		// Every row reports id 0, so ids cannot tell playlists apart.
		return 0;
	}

	private class PlaylistViewHolder {
		TextView playlistNameView;
	}

}
