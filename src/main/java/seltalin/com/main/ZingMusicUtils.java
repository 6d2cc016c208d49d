/*
 * Scrapes a mobile music website over blocking HTTP. searchTracks turns a search page's song links
 * into TrackInfo entries holding a page path, title and artist. fetchTrack opens that path under
 * baseUrl and reads each player element's xml address; extractSourceUrl downloads JSON from it
 * through fetchUrl to get the stream URL, and fetchTrack also picks up cover art. I/O and JSON
 * failures are printed or swallowed, so callers get empty strings, empty lists or partly filled
 * tracks. Two helpers check connectivity and prepare a music folder on external storage.
 */
package seltalin.com.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import seltalin.com.mp3online.Track;
import seltalin.com.mp3online.TrackInfo;
import seltalin.com.mp3online.User;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ZingMusicUtils {
	
	/**
	 * Public and mutable; every page path from searchTracks is appended to it, so it must not end
	 * with a slash, as those paths start with one.
	 */
	public static String baseUrl = "http://m.mp3.zing.vn";
	
	/**
	 * The song page is the result's relative page path joined to baseUrl.
	 */
	public static Track fetchTrack(TrackInfo trackInfo)
	{
		Track track = new Track();
		try {
			track.setTitle(trackInfo.getTitle());
			User user = new User();
			user.setUsername(trackInfo.getArtist());
			track.setUser(user);
			String location = baseUrl + trackInfo.getPath();
			Document doc = Jsoup.connect(location).get();
			// Each player element's xml attribute is resolved in turn and the last one wins; with
			// no match the URI stays unset.
			Elements links = doc.select("div[id][loop][xml][class]");
			for(Element link: links)
			{
				String sUrl = extractSourceUrl(link.attr("xml"));
				track.setUri(sUrl);
			}
			Elements imageLinks = doc.select("img[width][height][src][alt][class]");
			// The last image whose src lacks "default" becomes the artwork.
			for(Element imageLink : imageLinks)
			{
				String image = imageLink.attr("src");
				if(image != null && !image.contains("default"))
					track.setArtworkUrl(image);
			}
			
		} catch (IOException e) {
			// A failed page load returns the track with only title and artist filled.
			e.printStackTrace();
		}
		return track;
	}
	
	public static String extractSourceUrl(String url)
	{
		String source = "";
		try {
			String fetchFromUrl = fetchUrl(url);
			// fetchUrl yields "" on failure, which JSONObject rejects, so the catch below returns
			// "".
			JSONObject object = new JSONObject(fetchFromUrl);
			String data = object.getString("data");
			// Stripping brackets turns a one-element array into an object: [{"source":"x"}]
			// becomes {"source":"x"}. Brackets inside the values are removed too.
			data = data.replace("[", "").replace("]", "");
			JSONObject object2 = new JSONObject(data);
			source = object2.getString("source");
			if(source.contains("\\/\\/"))
			{
				source = source.replace("\\/\\/", "//");
			}
			if(source.contains("\\/"))
			{
				source = source.replace("\\/", "/");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return source;
	}

	/**
	 * Only links of the search page whose href starts with "/bai-hat/" become results.
	 */
	public static ArrayList<TrackInfo> searchTracks(String searchUrl, Context context)
	{
		ArrayList<TrackInfo> results = new ArrayList<TrackInfo>();
		boolean isVietNam = false;
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The network country code decides below whether entities are decoded; an empty code, as
		// when no network is registered, means no decoding.
		String countryIso = manager.getNetworkCountryIso();
		if(countryIso.contains("vn") || countryIso.contains("VN"))
			isVietNam = true;
		try {
			Document doc = Jsoup.connect(searchUrl).get();
			Elements elements = doc.select("a[href]");
			for(Element link: elements)
			{
				String path = link.attr("href");
				// Only song paths are kept; their relative form is what fetchTrack appends to
				// baseUrl.
				if(path.startsWith("/bai-hat/"))
				{
					TrackInfo info = new TrackInfo();
					info.setPath(path);
					// Elements.toString gives outer HTML, so tags are removed by plain text
					// replacement; every "HQ" in the text is removed too, title words included.
					String titleTrack = link.select("h4").toString();
					titleTrack = titleTrack.replace("<span>", "");
					titleTrack = titleTrack.replace("HQ", "");
					titleTrack = titleTrack.replace("</span>", "");
					titleTrack = titleTrack.replace("</h4>", "");
					titleTrack = titleTrack.replace("<h4>", "");
					
					String artistNames = link.select("h3").toString();
					artistNames = artistNames.replace("<h3>", "");
					
					artistNames = artistNames.replace("</h3>", "");
					
					// Encodes to UTF-8 bytes and decodes them with the platform default charset.
					titleTrack = new String(titleTrack.getBytes("UTF-8"));
					// Entities are decoded only for a Vietnamese network country; elsewhere their
					// raw text stays.
					if(isVietNam)
						titleTrack = decodeHtmlEntities(titleTrack);
					info.setTitle(titleTrack);
					artistNames = new String(artistNames.getBytes("UTF-8"));
					if(isVietNam)
						artistNames = decodeHtmlEntities(artistNames);
					info.setArtist(artistNames);
					results.add(info);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return results;
	}

	/**
	 * Both arrays are parallel: entity i becomes asciiArray[i], so they must stay aligned.
	 * Replacement runs in array order, so "&amp;eacute;" first becomes "&eacute;" and then "é".
	 * Greek entities map to Latin look-alike letters. Unlisted entities stay.
	 */
	public static String decodeHtmlEntities(String webpage)
	{
		String htmlEntitiesArray[] = { "&Aacute;", "&aacute;", "&Acirc;", "&acirc;",
				"&Agrave;","&agrave;", "&Alpha;", "&alpha;", "&amp;",
				"&Beta;","&beta;", "&Chi;", "&chi;","&cup;","&Eacute;",
				"&eacute;", "&Ecirc;","&ecirc;", "&Egrave;", "&egrave;","&Epsilon;",
				"&epsilon;", "&Eta;", "&ETH;", "&eth;","&fnof;", "&gamma;",
				"&hellip;","&Iacute;", "&iacute;", "&iexcl;", "&Igrave;",
				"&igrave;", "&Iota;", "&iota;", "&Kappa;", "&kappa;", "&ldquo;",
				"&lowast;", "&lsquo;", "&minus;","&Mu;", "&mu;", "&ndash;", "&Nu;",
				"&nu;", "&Oacute;", "&oacute;", "&Ocirc;", "&ocirc;","&Ograve;",
				"&ograve;", "&Omicron;", "&omicron;", "&or;","&ordf;", "&ordm;",
				"&Otilde;", "&otilde;", "&Prime;", "&prime;", "&quot;", "&rdquo;",
				"&Rho;", "&rho;", "&rsquo;", "&sbquo;", "&sdot;", "&shy;","&sim;",
				"&Tau;", "&tau;", "&tilde;", "&Uacute;", "&uacute;","&Ugrave;",
				"&ugrave;","&Upsilon;", "&upsilon;", "&Yacute;", "&yacute;", 
				"&Zeta;", "&zeta;" };
		String asciiArray[] = new String[] { "Á", "á", "Â", "â", "À",
				"à", "A", "a", "&", "B", "b", "X", "x", "U", "É", "é", "Ê", "ê",
				"È", "è", "E", "e", "H", "Đ", "đ", "f", "Y", "...", "Í", "í",
				"i", "Ì", "ì", "L", "l", "K", "k", "\"", "*", "'", "-", "M", "m",
				"_", "N", "n", "Ó", "ó", "Ô", "ô","Ò", "ò", "O", "o", "V", 
				"A", "0", "Õ","õ", "\"", "'", "\"", "\"", "P", "p", "'", ",", ".",
				"-", "~", "T", "t", "~", "Ú", "ú", "Ù", "ù", "Y", "y", "Ý", "ý",
				"Z", "z" };
		for(int i = 0; i < htmlEntitiesArray.length; i++)
		{
			// replace swaps every occurrence; the contains check only skips absent entities.
			if(webpage.contains(htmlEntitiesArray[i]))
			{
				webpage = webpage.replace(htmlEntitiesArray[i],asciiArray[i]);	
			}
		}	
		return webpage;
	}
	
	/**
	 * Any exception returns "", never partial text. Lines are joined without newlines. The
	 * client's connections are shut down either way.
	 */
	public static String fetchUrl(String downloadUrl)
	{
		String data = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try{
		       HttpGet request = new HttpGet(downloadUrl);
		       HttpResponse response = client.execute(request);
		       InputStream inputStream = response.getEntity().getContent();
		       BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		       StringBuilder stringBuilder = new StringBuilder();
		       String line = "";
		       // readLine drops line breaks, and the reader decodes with the platform default
		       // charset.
		       while( (line = bufferedReader.readLine()) != null ){
		           stringBuilder.append(line);
		       }
		       data = stringBuilder.toString();
		   }catch(Exception e){

		    }finally{
		       client.getConnectionManager().shutdown();
		    }
		return data;
	}
	
	public static boolean isNetworkAvailable(Context mContext) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		if (activeNetwork != null && activeNetwork.isConnected())
			return true;
		else
			return false;
	}
	
	public static String getMusicDirectory()
	{
		String directory = "";	
		// Returns "" when external storage is not mounted, so callers must handle an empty path.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			String default_folder = Environment.getExternalStorageDirectory().getAbsolutePath();
			 default_folder = default_folder + File.separator + "MX_MusicBox";
			 File musicDirectory = new File(default_folder);
			 // The folder is created on demand; its path is returned whether or not mkdirs
			 // succeeds.
			 if(!musicDirectory.exists())
				 musicDirectory.mkdirs();
			 directory = musicDirectory.getAbsolutePath();
		}
			return directory;
	}
}
