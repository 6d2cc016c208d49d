/*
 * Stores a video file path and the file name taken from it.
 */
package seltalin.com.mp4off;

import java.io.File;

public class VideoItem {
	String path = "";
	String fileName = "";
	
	public VideoItem(String path){
		this.path = path;
		parseFileName(path);
	}
	
	public void parseFileName(String path){
		// Takes the text after the last separator, e.g. "/sdcard/clips/a.mp4" gives "a.mp4".
		String[] paths = path.split(File.separator);
		fileName = paths[paths.length-1];
	}
	
	public String getPath(){
		return path;
	}
	
	public String getFileName(){
		return fileName;
	}
}
