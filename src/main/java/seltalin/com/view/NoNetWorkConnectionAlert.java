/*
 * Shows the no-network layout and registers itself as the close button's listener, so a tap on
 * that button finishes the activity and returns to whatever started it.
 */
package seltalin.com.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import seltalin.com.vn.R;

/**
 * Tells the user there is no network connection; its button closes it.
 */
public class NoNetWorkConnectionAlert extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_network_connection_alert);
		findViewById(R.id.no_network_close_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
