/*
 * Runs a full-text search against the video feed at feedUrl through one shared GData
 * YouTubeService and returns the matching VideoFeed.
 */
package seltalin.com.mp4on;

import com.google.gdata.client.youtube.YouTubeQuery;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.youtube.VideoFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * Searches the GData YouTube video feed.
 */
public class YouTubeFeedService {

	/**
	 * Address of the video feed. Tests and the start point it at the local web stand-in.
	 */
	public static String feedUrl = "http://gdata.youtube.com/feeds/api/videos";

	private YouTubeService service = new YouTubeService("musibox");

	/**
	 * Videos of the feed matching the text.
	 */
	public VideoFeed searchVideos(String text) throws IOException, ServiceException {
		// feedUrl is read on every call, so Host.web can repoint it after this object exists. A
		// malformed address throws MalformedURLException, which is an IOException.
		YouTubeQuery query = new YouTubeQuery(new URL(feedUrl));
		query.setFullTextQuery(text);
		return service.query(query, VideoFeed.class);
	}
}
