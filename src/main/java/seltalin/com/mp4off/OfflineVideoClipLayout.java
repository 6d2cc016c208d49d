package seltalin.com.mp4off;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import seltalin.com.vn.R;

/**
 * Lists video files found on external storage. Tapping one opens VideoPlayerActivity with that
 * file's path.
 */
public class OfflineVideoClipLayout  extends Activity {
	
	VideoView videoView;
	ArrayList<VideoItem> videos = null;
	ListView listView = null;
	VideoListAdapter adapter = null;
	/**
	 * Pending directories for the depth-first scan. Last pushed is walked first.
	 */
	Stack<String> directoryStack = new Stack<String>();
	
	OnItemClickListener itemClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try{
				Intent intent = new Intent(OfflineVideoClipLayout.this.getApplicationContext(),VideoPlayerActivity.class);
				// The key must match the one VideoPlayerActivity reads.
				intent.putExtra("video_path", videos.get(position).getPath());
				startActivity(intent);
			}catch (IllegalArgumentException e){
				e.printStackTrace();
			}catch (SecurityException e){
				e.printStackTrace();
			}catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.offline_videos_layout);
		videos = new ArrayList<VideoItem>();
		listView = (ListView) findViewById(R.id.listSongsOffline);
		videoView = (VideoView) findViewById(R.id.view_video);
		// The scan's UI callbacks are posted to this thread, so they run after onCreate returns
		// and the adapter below exists by then.
		new VideoScanTask(this).execute();
		listView.setOnItemClickListener(itemClickListener);
		// Wraps the same list the scan appends to, so notifyDataSetChanged shows each new file.
		adapter = new VideoListAdapter(getApplicationContext(),R.layout.menu_item_inlist,videos);	
		listView.setAdapter(adapter);
	}	
	
	private class VideoScanTask extends AsyncTask<Void,VideoItem, Void> {

		
		private Activity activity;
		private ProgressDialog progressDialog;
		private Context context;

		
		public VideoScanTask(Activity context) {
			activity = context;
			this.context = context;
			progressDialog = new ProgressDialog(this.context);
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog.setCancelable(false);
	        progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params){
			String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Scans only when external storage is mounted.
			if (sdRoot != null) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					directoryStack.push(sdRoot);
					while (!directoryStack.isEmpty()) {
						String currentDir = directoryStack.pop();
						try {
							// An unreadable directory yields null. The exception it causes is
							// caught below, and only that directory is skipped.
							File[] files = new File(currentDir).listFiles();
							for (File f : files) {
								if (f.isFile()) {
									// Matching is case-sensitive, so ".MP4" is not listed.
									if ((f.getAbsolutePath().endsWith(".mp4")
											|| f.getAbsolutePath().endsWith(".flv") || f
											.getAbsolutePath().endsWith(".3gp")
											|| f.getAbsolutePath()
													.endsWith(".avi"))) {
										// Hands each match to the UI thread one at a time.
										this.publishProgress(new VideoItem(f.getAbsolutePath()));
									}

								} else if (f.isDirectory()) {
									directoryStack.push(f.getAbsolutePath());
								}
							}
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(VideoItem... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call carries exactly one item.
			videos.add(values[0]);
			adapter.notifyDataSetChanged();
			progressDialog.dismiss();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// the dialog is otherwise only closed when a video is found
			progressDialog.dismiss();
			// Logs how many videos were found.
			Log.e("NUMBER", String.valueOf(videos.size()));
		}
	}
	
	/**
	 * Holds the row's name view so binding skips findViewById.
	 */
	private class VideoViewHolder {
		TextView nameView = null;
		
		public VideoViewHolder(View rootView) {
			nameView = (TextView) rootView.findViewById(R.id.textViewInMenuItem);
		}
		
		//cập nhật nội dung của view holder
		public void bind(VideoItem item) {
			nameView.setText(item.getFileName());
		}
	}
	
	//cần một bộ chuyển đổi (adapter) để điền dữ liệu vào ListView
	//ArrayAdapter là bộ chuyển đổi có sẵn hỗ  trợ danh sách dữ liệu kiểu cơ bản 
	private class VideoListAdapter extends ArrayAdapter<VideoItem> {
		   
		/**
		 * Khởi tạo bộ chuyển đổi (adapter)
		 * @param context chiều cảnh trình diễn
		 * @param resource giao diễn mà bộ chuyển đổi sử dụng
		 * @param list một danh sách các đối tượng (VideoItem là kiểu đối tượng, 
		 * array list là một danh sách, 
		 * và  cùng nhau array list  chứa các đối tượng là VideoItem)
		 */
		public VideoListAdapter(Context context, int resource,ArrayList<VideoItem> list) {
			super(context,resource,list);
		}

		@Override
		/**
		 * getView nhận vào một view 
		 * và vị trí phần tử kiểu VideoItem trong danh sách
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
		    if(convertView==null){ //kiểm tra xem có view không
		    	//nếu chưa có view (do mới tạo), tạo mới view và gán nó cho mảng tag
		        LayoutInflater inf = getLayoutInflater();
		        convertView = inf.inflate(R.layout.menu_item_inlist,null);
		        //gọi constructor của VideoViewHolder để tạo view holder 
		        convertView.setTag(new VideoViewHolder(convertView)); 
		    }
		    //lấy view holder , cập nhật nội dung
		    VideoViewHolder holder = (VideoViewHolder) convertView.getTag();
		    // Reads from videos, the same list the ArrayAdapter wraps.
		    holder.bind(videos.get(position));
		    return convertView;
		}
	}

}
