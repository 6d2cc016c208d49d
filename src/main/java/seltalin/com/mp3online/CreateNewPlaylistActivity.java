/*
 * Shows a form for naming a new playlist. Pressing save with a non-empty name stores a playlist
 * with that name through the shared music database and closes the screen. An empty name keeps the
 * screen open and shows a long toast asking the user to retype.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import seltalin.com.database.MusicDatabase;
import seltalin.com.vn.R;

public class CreateNewPlaylistActivity extends Activity {
	
	MusicDatabase playlistDb;
	EditText nameEditText;
	Button saveButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_playlist_layout);
		saveButton = (Button)findViewById(R.id.save_new_playlist);
		nameEditText = (EditText)findViewById(R.id.edit_new_playlist_name);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String name = nameEditText.getText().toString();
				// Only the length check matters here: an empty field fails it and nothing is
				// written.
				if(name != null && name.length() > 0){
					playlistDb = MusicDatabase.getInstance(getApplicationContext());
					PlaylistItem item = new PlaylistItem(name);
					playlistDb.insertPlaylist(item);
					// Closing returns to the launching screen, which reloads its playlists when it
					// resumes and so shows the new entry.
					finish();
				}
				else{
					Toast.makeText(getApplicationContext(), "Name is empty: retyping", Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}

}
