package seltalin.com.mp3online;

/**
 * All fields start as "", so getters return non-null until a setter stores null. id has no
 * accessor.
 */
public class TrackInfo {
	String name="", url="", id="", imageUrl="";

	public TrackInfo() {
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

}
