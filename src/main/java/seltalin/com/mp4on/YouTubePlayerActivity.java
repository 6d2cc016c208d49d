/*
 * Shows one video in a WebView that is the activity's whole content view, loaded from embedUrl
 * plus the id in the "data" extra. The activity's pause, resume and destroy are passed on to that
 * view.
 */
package seltalin.com.mp4on;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays the video whose id comes in the "data" extra, in the video site's embedded player page.
 */
public class YouTubePlayerActivity extends Activity {

	/**
	 * Address of the embedded player; the video id is appended. Tests and the start point it at
	 * the local web stand-in.
	 */
	public static String embedUrl = "http://www.youtube.com/embed/";

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		// The embedded player runs on JavaScript; links it opens stay in this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		// embedUrl is read here, so it must be set before the activity is created. A missing extra
		// appends the text "null" to the address.
		webView.loadUrl(embedUrl + getIntent().getStringExtra("data"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.onPause and onResume follow the activity, so the page is told when it is hidden
		// and when it is shown again.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Destroying the view releases its page and player, and this happens before
		// super.onDestroy runs.
		webView.destroy();
		super.onDestroy();
	}
}
