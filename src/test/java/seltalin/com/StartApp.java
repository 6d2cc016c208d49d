/*
 * Boots the launcher activity against the local web server and an in-memory music library. It
 * waits until the online playlist count has loaded, then draws the activity's window into a bitmap
 * and saves it as a PNG under buildDir.
 */
package seltalin.com;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import seltalin.com.vn.R;

/**
 * The start program (README: mvn -q -Pstart test): boots the app's launcher activity with the web
 * stand-in and a device music library, and writes a picture of the main menu to
 * target/main-menu.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("web stand-in: " + Host.web());
		// The music directory under buildDir supplies each song's _data path; the files themselves
		// are not created.
		FakeMediaStore.install(new File(System.getProperty("buildDir", "target"), "music"));

		// The launcher is looked up from the package manager rather than named, so the program
		// follows whichever activity the app declares as its entry.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		final TextView lastCount = (TextView) activity.findViewById(R.id.playlist_online_music_num);
		// The wait ends once the count text is no longer "-", or fails after 15 s.
		Host.idleUntil(() -> !"-".equals(lastCount.getText().toString()));

		View decor = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw produce real pixels. The qualifiers set a 411 by 891 dp
		// screen at xhdpi, twice the base density, so 822 by 1782 pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", "target"), "main-menu.png").getAbsoluteFile();
		// mkdirs creates buildDir if it is missing, so the output stream can open.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main menu picture: " + png.getPath());
	}
}
