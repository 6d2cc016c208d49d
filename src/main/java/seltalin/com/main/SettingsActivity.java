/*
 * Settings screen where tapping the banner reveals a language panel. Picking Vietnamese or English
 * in the spinner switches the locale of the app resources, stores the spinner position in the
 * default shared preferences under "current_lang_code" and closes the screen. The banner handler
 * reads that stored position back to show the matching flag, and the exit label hides the panel.
 */
package seltalin.com.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import seltalin.com.vn.R;

public class SettingsActivity extends Activity implements View.OnClickListener{

	View langSettingLayout;
	TextView exitView;
	Spinner languageSpinner;
	ArrayAdapter<CharSequence> languageAdapter;
	ImageView flagView, bannerView;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		languageAdapter = ArrayAdapter.createFromResource(this,
	   			R.array.languages,
	   			android.R.layout.simple_spinner_item);
	   			languageAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		languageSpinner = (Spinner) findViewById(R.id.choose_language_spinner);
	   		languageSpinner.setAdapter(languageAdapter);
	   		
	   	 flagView = (ImageView) findViewById(R.id.language_img_view);
	   	 bannerView = (ImageView) findViewById(R.id.language_img_banner);
	   	 bannerView.setOnClickListener(this);
	   	langSettingLayout = findViewById(R.id.lang_setting_layout);
	   	langSettingLayout.setOnClickListener(this);
	   	exitView = (TextView) findViewById(R.id.exit_setting_layout);
	   	exitView.setOnClickListener(this);
	   		
	   	 languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	   		 
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					if(!parent.getItemAtPosition(position).toString().equals("Auto") || !parent.getItemAtPosition(position).toString().equals("Tự động"))
					{
						// Positions follow the languages array: 0 changes nothing, which also
						// keeps the selection the spinner reports on first layout from closing the
						// screen; 1 is Vietnamese and 2 is English.
						switch (position) {
						case 0:
							break;
						case 1:
							flagView.setImageDrawable(SettingsActivity.this.getResources().getDrawable(R.drawable.vietnam));
			  				// Works on a copy of the current configuration, then applies it to
			  				// this context's resources.
			  				Configuration config = new Configuration(getResources().getConfiguration());
			  				config.locale = new Locale("vi");
			  				getResources().updateConfiguration(config,
			  				getResources().getDisplayMetrics());
			  				prefsEditor = prefs.edit();
			  				// The position, not the locale, is saved; onClick maps the same
			  				// numbers 0, 1 and 2 back to flag images.
			  				prefsEditor.putInt("current_lang_code", position);
			  				prefsEditor.commit();
			  				finish();
							break;
						case 2:
							flagView.setImageDrawable(SettingsActivity.this.getResources().getDrawable(R.drawable.english));
			  				Configuration configs = new Configuration(getResources().getConfiguration());
			  				configs.locale = Locale.ENGLISH;
			  				getResources().updateConfiguration(configs,
			  				getResources().getDisplayMetrics());	
			  				prefsEditor = prefs.edit();
			  				prefsEditor.putInt("current_lang_code", position);
			  				prefsEditor.commit();
			  				finish();
							break;

						default:
							break;
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
	   	 
	   	// The selection listener writes through prefs, so prefs has to be set before any selection
	   	// reaches it.
	   	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	  
	}
	@Override
	public void onClick(View v) {
		if(v == bannerView)
		{
			langSettingLayout.setVisibility(View.VISIBLE);
			// -1 marks that nothing is saved, which leaves the flag image unchanged.
			int current_lang = prefs.getInt("current_lang_code", -1);
			if(current_lang >= 0)
			{
				// Codes above 2 also leave the flag unchanged.
				if(current_lang ==  0)
					flagView.setImageDrawable(SettingsActivity.this.getResources().getDrawable(R.drawable.language_icon));
				else
				if(current_lang ==  1)
					flagView.setImageDrawable(SettingsActivity.this.getResources().getDrawable(R.drawable.vietnam));
				else
				if(current_lang ==  2)
					flagView.setImageDrawable(SettingsActivity.this.getResources().getDrawable(R.drawable.english));
			}
		}
		else
		if(v == exitView)
		{
			// Exit hides the panel and makes the banner visible again.
			hideLanguageLayout();
			showBanner();
		}
	}
	public void hideLanguageLayout() {
		langSettingLayout.setVisibility(View.GONE);
	}
	public void showBanner() {
		bannerView.setVisibility(ImageView.VISIBLE);
	}

}
