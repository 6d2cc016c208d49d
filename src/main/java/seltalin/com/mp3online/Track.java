/*
 * Holds one track's fields and carries them between screens as a Parcelable. The parcel form is a
 * single array of 21 strings in a fixed order: writeToParcel writes it and Track(Parcel) reads it
 * back by index, so both must change together. Booleans and playbackCount travel as strings. Only
 * the username of the user is carried, and waveformUrl and favorite are not in the array.
 */
package seltalin.com.mp3online;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class Track implements Parcelable {
	private String trackId;
	private String permalink;
	private String uri; // url
	private String artist;
	private String album;
	private Boolean streamable;
	private String description;
	private String license;
	private String downloadUrl;
	private Boolean downloadable;
	private String created;
	private String lyrics;
	private String country;
	private String title;
	private String artistUrl;
	private String tags;
	private String genre;
	private String label;
	private String artworkUrl;
	private int playbackCount;
	private boolean favorite = false;
	private String waveformUrl;
	private User user;

	/**
	 * Empty strings let callers such as PlayerFragment call startsWith on artworkUrl without a
	 * null check. artist and waveformUrl are left null.
	 */
	public Track() {
		trackId = "";
		permalink = "";
		album = "";
		streamable = false;
		artistUrl = "";
		uri = "";
		created = "";
		country = "";
		title = "";
		label = "";
		downloadUrl = "";
		description = "";
		downloadable = false;
		tags = "";
		lyrics = "";
		license = "";
		genre = "";
		playbackCount = 0;
		artworkUrl = "";
		user = new User();
	}

	public Track(Parcel in) {
		// The size must match the 21 entries written. Indexes 4 and 10 hold streamable and
		// downloadable, and this constructor skips both.
		String[] data = new String[21];
		in.readStringArray(data);
		trackId = data[0];
		permalink = data[1];
		artist = data[2];
		album = data[3];
		description = data[5];
		license = data[6];
		downloadUrl = data[7];
		label = data[8];
		tags = data[9];
		created = data[11];
		lyrics = data[12];
		country = data[13];
		title = data[14];
		artistUrl = data[15];
		uri = data[16];
		genre = data[17];
		artworkUrl = data[18];
		// Index 19 is written with String.valueOf(int), so it parses back to the same count.
		playbackCount = Integer.parseInt(data[19]);

		user = new User();
		// A null username in the parcel becomes "".
		if (data[20] != null) {
			user.setUsername(data[20]);
		} else {
			user.setUsername("");
		}
	}

	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};

	public String getWaveformUrl() {
		return waveformUrl;
	}

	public void setWaveformUrl(String waveformUrl) {
		this.waveformUrl = waveformUrl;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public int getPlaybackCount() {
		return playbackCount;
	}

	public void setPlaybackCount(int playbackCount) {
		this.playbackCount = playbackCount;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void markFavorite(boolean value) {
		favorite = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Track(Parcel) reads this order by index. A null streamable or downloadable would be
		// written as "null".
		dest.writeStringArray(new String[] { trackId, permalink, artist, album,
				String.valueOf(streamable), description, license, downloadUrl,
				label, tags, String.valueOf(downloadable), created, lyrics,
				country, title, artistUrl, uri, genre, artworkUrl,
				String.valueOf(playbackCount), user.getUsername() });
	}

}
