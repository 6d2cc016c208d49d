/*
 * Genre menu: each of fifteen image tiles opens OnlineTopMusicOneGenerActivity with a "gene" extra
 * taken from that activity's GENRE_KEYS array. onClick finds the tapped tile by comparing the view
 * with the stored fields, so each tile maps to one fixed array index. A StartAppAd is created in
 * onCreate, shows an ad straight away, and has the activity's resume and pause forwarded to it.
 * Pressing back shows the ad's back-press behaviour on a random one in four presses before the
 * activity closes.
 */
package seltalin.com.mp3online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.startapp.android.publish.StartAppAd;

import java.util.Random;

import seltalin.com.vn.R;

public class OnlineTopMusicActivity extends Activity implements OnClickListener {
	/**
	 * One field per genre tile; each is matched by reference in onClick and tied to one GENRE_KEYS
	 * index from 0 to 14.
	 */
	ImageView rockButton;
	ImageView rbButton;
	ImageView popButton;
	ImageView discoButton;
	ImageView danceButton;
	ImageView rapButton;
	ImageView classicalButton;
	ImageView electroButton;
	ImageView jazzButton;
	ImageView alternativeButton;
	ImageView ambientButton;
	ImageView reggaeButton;
	ImageView punkButton;
	ImageView folkButton;
	ImageView singerButton;
	/**
	 * Created in onCreate, so every later lifecycle method that uses it runs after it exists.
	 */
	private StartAppAd startAppAd;
	/**
	 * Used only to decide whether a back press shows an ad.
	 */
	Random random;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_topmusic_broadcash_layout);
		// The layout must hold all fifteen ids; a missing one makes findViewById return null and
		// the following setOnClickListener throw NullPointerException.
		rockButton = (ImageView) findViewById(R.id.rock_btn);
		rockButton.setOnClickListener(this);
		rbButton = (ImageView) findViewById(R.id.rb_btn);
		rbButton.setOnClickListener(this);
		popButton = (ImageView) findViewById(R.id.pop_btn);
		popButton.setOnClickListener(this);
		discoButton = (ImageView) findViewById(R.id.disco_btn);
		discoButton.setOnClickListener(this);
		danceButton = (ImageView) findViewById(R.id.dance_btn);
		danceButton.setOnClickListener(this);
		rapButton = (ImageView) findViewById(R.id.rap_btn);
		rapButton.setOnClickListener(this);
		classicalButton = (ImageView) findViewById(R.id.classical_btn);
		classicalButton.setOnClickListener(this);
		electroButton = (ImageView) findViewById(R.id.electro_btn);
		electroButton.setOnClickListener(this);
		jazzButton = (ImageView) findViewById(R.id.jazz_btn);
		jazzButton.setOnClickListener(this);
		alternativeButton = (ImageView) findViewById(R.id.alternative_btn);
		alternativeButton.setOnClickListener(this);
		ambientButton = (ImageView) findViewById(R.id.ambient_btn);
		ambientButton.setOnClickListener(this);
		reggaeButton = (ImageView) findViewById(R.id.reggae_btn);
		reggaeButton.setOnClickListener(this);
		punkButton = (ImageView) findViewById(R.id.punk_btn);
		punkButton.setOnClickListener(this);
		folkButton = (ImageView) findViewById(R.id.folk_btn);
		folkButton.setOnClickListener(this);
		singerButton = (ImageView) findViewById(R.id.singer_btn);
		singerButton.setOnClickListener(this);
		startAppAd = new StartAppAd(this);
		random = new Random();
		// The ad is shown as soon as the screen is created, then loadAd is called.
		startAppAd.showAd();
		startAppAd.loadAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Errors from the ad library are only printed, so they never stop the activity's own
		// resume or pause.
		try {
			startAppAd.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			startAppAd.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// nextInt(4) gives 0 to 3 with equal chance, so only a draw of 2 shows the ad; draws
			// of 0, 1 or 3 skip it.
			int rad = random.nextInt(4);
			if (rad == 2) {
				startAppAd.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the activity still closes when the ad call throws.
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each branch builds a new explicit intent and starts the genre screen; a click from any
		// view that is not one of the fifteen fields matches no branch and does nothing.
		if (v == rockButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			// Indexes do not follow button order: rock is 1, R&B 2 and pop 0, then disco through
			// singer take 3 to 14 in field order.
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[1]);
			startActivity(intent);
		} else if (v == rbButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[2]);
			startActivity(intent);
		} else if (v == popButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[0]);
			startActivity(intent);
		} else if (v == discoButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[3]);
			startActivity(intent);
		} else if (v == danceButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[4]);
			startActivity(intent);
		} else if (v == rapButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[5]);
			startActivity(intent);
		} else if (v == classicalButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[6]);
			startActivity(intent);
		} else if (v == electroButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[7]);
			startActivity(intent);
		} else if (v == jazzButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[8]);
			startActivity(intent);
		} else if (v == alternativeButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[9]);
			startActivity(intent);
		} else if (v == ambientButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[10]);
			startActivity(intent);
		} else if (v == reggaeButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[11]);
			startActivity(intent);
		} else if (v == punkButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[12]);
			startActivity(intent);
		} else if (v == folkButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[13]);
			startActivity(intent);
		} else if (v == singerButton) {
			Intent intent = new Intent(getApplicationContext(),
					OnlineTopMusicOneGenerActivity.class);
			// The highest index used is 14, so GENRE_KEYS needs at least fifteen entries or this
			// branch throws ArrayIndexOutOfBoundsException.
			intent.putExtra("gene", OnlineTopMusicOneGenerActivity.GENRE_KEYS[14]);
			startActivity(intent);
		}
	}
}
