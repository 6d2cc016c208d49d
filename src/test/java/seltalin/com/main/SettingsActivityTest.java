/*
 * Robolectric test that opens SettingsActivity, picks a language from its spinner, and checks the
 * stored preference, the activity's locale and that the activity finishes. pick builds a fresh
 * activity for each choice, opens the chooser through the language banner, then selects a
 * position, idling the main looper after each step so the click and selection handlers run before
 * the next.
 */
package seltalin.com.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import seltalin.com.vn.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void storesThePickedLanguageAndSwitchesTheLocale() {
		SettingsActivity settings = pick(1);
		// Position 1 stores 1 and switches to Vietnamese; position 2 stores 2 and switches to
		// English.
		assertEquals(1, storedLanguage());
		assertEquals("vi", settings.getResources().getConfiguration().locale.getLanguage());
		assertTrue(settings.isFinishing());

		settings = pick(2);
		assertEquals(2, storedLanguage());
		assertEquals(Locale.ENGLISH, settings.getResources().getConfiguration().locale);
		assertTrue(settings.isFinishing());
	}

	private static SettingsActivity pick(int position) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.language_img_banner).performClick();
		shadowOf(getMainLooper()).idle();
		((Spinner) settings.findViewById(R.id.choose_language_spinner)).setSelection(position);
		shadowOf(getMainLooper()).idle();
		return settings;
	}

	private static int storedLanguage() {
		// Reads current_lang_code from the default shared preferences, giving -1 when nothing was
		// stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("current_lang_code", -1);
	}
}
