/*
 * Checks the storage browser of the offline library activity against a temporary folder set as
 * external storage. It covers the listing order, the hiding of dot-names, word filtering, opening
 * folders and picking up a newly created file. openStoragePage builds the tree and writes the
 * library_page preference as 5 before the activity is built, so the value is in place when the
 * activity is created.
 */
package seltalin.com.main;

import static seltalin.com.mp3offline.LibraryTest.assertRows;
import static seltalin.com.mp3offline.LibraryTest.row;

import android.widget.EditText;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import seltalin.com.mp3offline.SeltaLinMp3OfflineActivity;
import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private SeltaLinMp3OfflineActivity page;

	@Before
	public void openStoragePage() throws Exception {
		root = tmp.getRoot();
		// .hidden and .secret.mp3 exist so the listing can be checked to leave them out.
		for (String dir : new String[] { "Music/live", "zeta", ".hidden" })
			new File(root, dir).mkdirs();
		for (String file : new String[] { "Music/live/concert.mp3", "Music/track.mp3", ".secret.mp3", "b_song.mp3", "A_notes.txt" })
			new File(root, file).createNewFile();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		PlaybackMusicService.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("library_page", 5).commit();
		page = Robolectric.buildActivity(SeltaLinMp3OfflineActivity.class).setup().get();
	}

	@Test
	public void foldersComeFirstHiddenFilesAreLeftOutAndFilterWordsAllMatch() {
		// Folders come first, then files; the .hidden folder and .secret.mp3 are absent.
		assertRows(page, "Music", "zeta", "A_notes.txt", "b_song.mp3");
		EditText filter = (EditText) page.findViewById(R.id.library_filter);
		// Every word must match, in any order and case. "SONG b" keeps b_song.mp3 and drops
		// A_notes.txt, which contains neither word.
		filter.setText("SONG b");
		assertRows(page, "b_song.mp3");
		// Clearing the filter brings back the full listing.
		filter.setText("");
		assertRows(page, "Music", "zeta", "A_notes.txt", "b_song.mp3");
	}

	@Test
	public void foldersOpenFromNameOrArrowAndReloadWhenTheyChange() throws Exception {
		assertRows(page, "Music", "zeta", "A_notes.txt", "b_song.mp3");
		// Tapping a folder's name opens it; below, tapping the arrow on live does the same.
		row(page, "Music").findViewById(R.id.text).performClick();
		assertRows(page, "live", "track.mp3");
		row(page, "live").findViewById(R.id.arrow).performClick();
		assertRows(page, "concert.mp3");
		// The new file must show up in assertRows without any further action on the page.
		new File(root, "Music/live/encore.mp3").createNewFile();
		assertRows(page, "concert.mp3", "encore.mp3");
	}
}
