/*
 * Holds a user's profile fields; only the username has a setter here. It starts as "Unknown", so
 * track rows show that name when none is set, and toString prints every field.
 */
package seltalin.com.mp3online;

public class User
{

    private int id = 0;
	private String kind = "";
	private String permalink = "";
	private String username = "Unknown";
	private String uri = "";
	private String permalinkUrl = "";
	private String avatarUrl = "";
    public String toString()
    {
        return "User [id=" + id + ", kind=" + kind + ", permalink=" + permalink + ", username=" + username + ", uri=" + uri + ", permalink_url=" + permalinkUrl + ", avatar_url=" + avatarUrl + "]";
    }
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getAvatarUrl() {
		return avatarUrl;
	}

}
