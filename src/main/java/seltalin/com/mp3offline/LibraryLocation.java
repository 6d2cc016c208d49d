/*
 * Holds one place in the library: its media type, the names along its path, and the object it
 * stands for.
 */
package seltalin.com.mp3offline;

/**
 * A place in the library: its media type, the names of its path and what it stands for (a File
 * for the file browser).
 */
public class LibraryLocation {
	public final int type;
	public final String[] names;
	public final Object data;

	public LibraryLocation(int type, String[] names, Object data) {
		this.type = type;
		this.names = names;
		this.data = data;
	}
}
