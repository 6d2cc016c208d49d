package seltalin.com.mp4off;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import seltalin.com.vn.R;

public class VideoPlayerActivity extends Activity {

	VideoView videoView;
	MediaController mediaController;
	String videoPath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		
		//lấy đường dẫn tới video đã truyền đến đây
		Bundle extras = getIntent().getExtras();
		// Without extras, videoPath stays empty and onResume skips playback. A missing key gives
		// null, which onResume also skips.
		if (extras != null){
			videoPath = extras.getString("video_path");			
		}
		
		videoView = (VideoView) findViewById(R.id.view_video);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		//gán đường dẫn cho video view
		//và, khởi tạo controller (thanh điều khiển phát video)
		
		if (videoPath!= null && videoPath.length() > 0){
			videoView.setClickable(true);
			videoView.setVideoURI(Uri.parse(videoPath));
			mediaController = new MediaController(this);
			// The controller is anchored to the video view before being attached to it.
			mediaController.setAnchorView(videoView);
			videoView.requestFocus();
			videoView.setMediaController(mediaController);
			videoView.start();
		}
	}
}
