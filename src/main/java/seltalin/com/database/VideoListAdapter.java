/*
 * Fills a list of track rows from video search results. Each row shows the entry's title, and its
 * thumbnail comes from the url at the same index of thumbnailUrls, loaded through Volley. Loaded
 * bitmaps sit in a small in-memory cache keyed on their url, so scrolling back to a row reuses its
 * thumbnail instead of fetching it again. videos and thumbnailUrls must stay the same length, or
 * getView fails on the shorter list.
 */
package seltalin.com.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.gdata.data.youtube.VideoEntry;

import java.util.ArrayList;
import java.util.List;

import seltalin.com.vn.R;

/**
 * Binds each video of a search to a track row: its title and its thumbnail. thumbnailUrls holds
 * one url per entry, at the entry's index.
 */
public class VideoListAdapter extends BaseAdapter {

	private List<VideoEntry> videos;
	private ArrayList<String> thumbnailUrls;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	public VideoListAdapter(List<VideoEntry> videos, ArrayList<String> thumbnailUrls, Context context) {
		this.videos = videos;
		this.thumbnailUrls = thumbnailUrls;
		inflater = LayoutInflater.from(context);
		// Each adapter gets its own request queue and its own cache, so thumbnails are not shared
		// between adapters.
		imageLoader = new ImageLoader(Volley.newRequestQueue(context), new ThumbnailCache());
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are; every field is set again below, so nothing from
		// the row's earlier item stays on screen.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.online_item_track_listview, null);
		}
		((TextView) convertView.findViewById(R.id.item_track_name_track)).setText(videos.get(position).getTitle().getPlainText());
		((TextView) convertView.findViewById(R.id.item_track_name_user)).setText("");
		((TextView) convertView.findViewById(R.id.animal_name)).setText("");
		((NetworkImageView) convertView.findViewById(R.id.item_track_iView)).setImageUrl(thumbnailUrls.get(position), imageLoader);
		// The user and animal_name fields are cleared rather than left alone, because a recycled
		// row could still hold text from another list.
		return convertView;
	}

	/**
	 * Keeps the last thumbnails loaded, keyed on their url.
	 */
	private static class ThumbnailCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		/**
		 * sizeOf is not overridden, so the limit of 10 counts bitmaps, not bytes; the eleventh
		 * thumbnail pushes out the one used least recently.
		 */
		ThumbnailCache() {
			super(10);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
