/*
 * Process-wide holder for a track list that starts empty and a current position that starts at 0,
 * shared by whatever reads the Application object; setTracks stores the given list reference, and
 * setPosition takes any value without a bounds check.
 */
package seltalin.com.main;

import android.app.Application;
import android.widget.SeekBar;

import java.util.ArrayList;

import seltalin.com.mp3online.Track;

public class MyApplication extends Application {
	private SeekBar seekBar;
	private ArrayList<Track> tracks = new ArrayList<Track>();
	private int position = 0;

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public void setTracks(ArrayList<Track> tracks) {
		this.tracks = tracks;
	}

}
