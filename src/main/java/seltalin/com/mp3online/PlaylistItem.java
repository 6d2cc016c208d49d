/*
 * Holds a playlist name, which the playlist list adapter shows as each row's text.
 */
package seltalin.com.mp3online;

/**
 * Represents a playlist by its name.
 *
 */
public class PlaylistItem {
	private String playlistName = "";
	@SuppressWarnings("unused")
	private int trackCount = 0;

	public PlaylistItem(String playlistName) {
		this.playlistName = playlistName;
	}

	public String getPlaylistName() {
		return playlistName;
	}
}
