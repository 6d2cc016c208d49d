/*
 * Builds track list rows that show the title, uploader name, play count and artwork. Artwork is
 * fetched through a Volley ImageLoader backed by this adapter's own request queue and an in-memory
 * cache. Row views are recycled, and their child views are kept in a TrackViewHolder stored as the
 * view tag.
 */
package seltalin.com.mp3online;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import seltalin.com.vn.R;

public class TrackListAdapter extends BaseAdapter implements OnClickListener {

	Context context;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private ArrayList<Track> tracks;

	public TrackListAdapter(ArrayList<Track> trackList, Context context) {
		this.tracks = trackList;
		inflater = LayoutInflater.from(context);
		this.context = context;
		// Each adapter instance creates its own request queue, so images are not shared with other
		// adapters.
		requestQueue = Volley.newRequestQueue(context);
		imageLoader = new ImageLoader(requestQueue,
				new ImageLoader.ImageCache() {
					// With the default entry sizing, the cache holds up to 10 bitmaps keyed by URL
					// and evicts the least recently used.
					private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
							10);

					@Override
					public Bitmap getBitmap(String url) {
						return cache.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						cache.put(url, bitmap);
					}
				});
	}

	@Override
	public int getCount() {
		return tracks.size();
	}

	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Null or empty ids map to 0; otherwise the id text must be a decimal number, since
		// Long.parseLong throws NumberFormatException on anything else.
		if (tracks.get(position).getTrackId() != null
				&& tracks.get(position).getTrackId().length() > 0)
			return Long.parseLong(tracks.get(position).getTrackId());
		else
			return 0;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrackViewHolder holder = null;
		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.online_item_track_listview,
					null);
			holder = new TrackViewHolder();
			holder.artwork = (NetworkImageView) convertView.findViewById(R.id.item_track_iView);
			holder.trackName = (TextView) convertView.findViewById(R.id.item_track_name_track);
			holder.userName = (TextView) convertView.findViewById(R.id.item_track_name_user);
			holder.playCount = (TextView) convertView.findViewById(R.id.animal_name);
			convertView.setTag(holder);
		} else {
			holder = (TrackViewHolder) convertView.getTag();
		}
		
		// The list is read again on every call, so changes to the shared list show after the next
		// refresh.
		if (tracks != null && tracks.size() > 0) {
			holder.trackName.setText(tracks.get(position).getTitle());
			holder.userName.setText(tracks.get(position).getUser().getUsername());
			// The count is turned into text by appending an empty string, since setText with an
			// int would be taken as a resource id.
			holder.playCount.setText(tracks.get(position).getPlaybackCount()+"");
			Log.i("data.get(position).getArtwork_url()", tracks.get(position).getArtworkUrl());
			// Only URLs starting with "http" are passed to the loader, which covers https as well.
			// Any other clears the image a recycled row may still show.
			if (tracks.get(position).getArtworkUrl().startsWith("http"))
				holder.artwork.setImageUrl(
						tracks.get(position).getArtworkUrl(), imageLoader);
			else
				holder.artwork.setImageUrl(null, imageLoader);
		}
		
		return convertView;
	}

	
	@Override
	public void onClick(View view) {
	}

	public class TrackViewHolder {
		TextView trackName;
		TextView userName;
		TextView playCount;
		public NetworkImageView artwork;

	}
}
