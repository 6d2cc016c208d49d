/*
 * Tests that the offline video screen scans external storage through nested folders and lists
 * exactly the files with a video extension, each row showing the file's name. A tap on a row must
 * open VideoPlayerActivity on that path with its VideoView started. The files are created empty
 * under the emulated storage root, alongside non-video names and a folder that should be ignored.
 */
package seltalin.com.mp4off;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import seltalin.com.Host;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class OfflineVideosTest {

	@Test
	public void listsExactlyTheVideoFilesOfTheStorageTreeAndATapPlaysOne() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		TreeSet<String> videos = new TreeSet<String>();
		// Four videos at depths zero to three, with mp4, flv, 3gp and avi extensions. Their
		// absolute paths form the expected set.
		for (String name : Arrays.asList("a.mp4", "Movies/b.flv", "Movies/Trips/2014/c.3gp", "Camera/d.avi")) {
			videos.add(touch(new File(root, name)));
		}
		// Other file types, plus names where a video extension is not the final one.
		for (String name : Arrays.asList("song.mp3", "Movies/notes.txt", "Movies/e.mp4.part", "Camera/f.avi.jpg")) {
			touch(new File(root, name));
		}
		// A directory named like a video must not be listed.
		new File(root, "Movies/folder.mp4").mkdirs();

		OfflineVideoClipLayout offline = Robolectric.buildActivity(OfflineVideoClipLayout.class).setup().get();
		// the scan logs its count when it ends
		Host.idleUntil(() -> !ShadowLog.getLogsForTag("NUMBER").isEmpty());
		ListView list = (ListView) offline.findViewById(R.id.listSongsOffline);
		TreeSet<String> listed = new TreeSet<String>();
		for (int i = 0; i < list.getCount(); i++) {
			String path = ((VideoItem) list.getItemAtPosition(i)).getPath();
			// Each row's text is the file's name without its folders.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewInMenuItem);
			assertEquals(new File(path).getName(), row.getText().toString());
			listed.add(path);
		}
		// TreeSets make the comparison independent of list order.
		assertEquals(videos, listed);

		String path = new File(root, "Movies/Trips/2014/c.3gp").getAbsolutePath();
		// Finds the position of the deepest video, since the test does not fix the list order.
		int deep = 0;
		while (!((VideoItem) list.getItemAtPosition(deep)).getPath().equals(path)) deep++;
		// the rows are laid out on screen, and the tap is on the row itself
		Host.idleUntil(() -> list.getChildCount() == videos.size());
		list.performItemClick(list.getChildAt(deep), deep, 0);
		VideoPlayerActivity player = Host.next(VideoPlayerActivity.class);
		// The path arrives as the video_path extra, becomes the VideoView's URI, and the view is
		// started.
		assertEquals(path, player.getIntent().getStringExtra("video_path"));
		assertEquals(path, shadowOf(player.videoView).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
	}

	/**
	 * Creates parent folders and an empty file, and returns the absolute path in the form the list
	 * reports it.
	 */
	private static String touch(File file) throws IOException {
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file.getAbsolutePath();
	}
}
