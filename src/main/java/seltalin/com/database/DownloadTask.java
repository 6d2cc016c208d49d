/*
 * Downloads one file over HTTP into the music directory on a background thread, then shows a toast
 * on the UI thread. doInBackground streams the response body into the file and passes its absolute
 * path, or null on any failure, to onPostExecute, which picks the message from that value alone.
 * The caller must pass the url first and the file name second.
 */
package seltalin.com.database;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import seltalin.com.main.ZingMusicUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a file into the music directory in the background and tells the user the result.
 * Executed with the file's url and the file name.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {
	/**
	 * Used only in onPostExecute, to show the toast.
	 */
	private final Context context;

	public DownloadTask(Context context) {
		this.context = context;
	}

	/**
	 * Returns the path of the saved file, or null when there is no music directory (storage not
	 * mounted) or the download fails.
	 */
	@Override
	protected String doInBackground(String... params) {
		String directory = ZingMusicUtils.getMusicDirectory();
		if (directory.length() == 0) {
			return null;
		}
		// The File is only a path here; nothing is written to disk until the status check passes.
		File file = new File(directory, params[1]);
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
			// Any status other than 200 gives null before a file is opened, so no empty file is
			// left behind.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8192-byte chunks until read returns -1 at the end of the body; count
				// can be smaller than the buffer, so only that many bytes are written.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// Removes whatever part of the file was written before the failure, so a broken
			// download never stays in the music directory.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		String message = path != null ? "Downloaded to " + path : "Download failed";
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
