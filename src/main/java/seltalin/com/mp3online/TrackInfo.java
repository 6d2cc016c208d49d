/*
 * Plain holder for a track's path, title, id and artist. Each field starts as "", so a getter
 * returns null only after a null is set.
 */
package seltalin.com.mp3online;

public class TrackInfo {
	String path="", title="", id="", artist="";

	public TrackInfo() {
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

}
