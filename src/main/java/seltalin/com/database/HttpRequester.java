/*
 * Builds a query string from name–value pairs and fetches the address through
 * ZingMusicUtils.fetchUrl, returning the body as text.
 */
package seltalin.com.database;

import java.util.List;

import seltalin.com.main.ZingMusicUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Fetches a web address with the given parameters as its query string.
 */
public class HttpRequester {

	/**
	 * Sends params URL-encoded as the query string of url and returns the response body, or ""
	 * when the request fails. GET is the only method the callers pass.
	 */
	public String request(String url, String method, List<NameValuePair> params) {
		String query = URLEncodedUtils.format(params, "UTF-8");
		// With no pairs the formatted query is empty, so no bare "?" is appended; otherwise the
		// encoded pairs follow the url after "?".
		return ZingMusicUtils.fetchUrl(query.length() > 0 ? url + "?" + query : url);
	}
}
