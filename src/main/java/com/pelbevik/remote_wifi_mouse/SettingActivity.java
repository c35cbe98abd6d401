/*
 * Shows a mouse sensitivity slider and saves its value in preferences under "msent". The slider's
 * 0–99 position is displayed as 1–100. MouseActivity reads "msent" in onResume and turns it into a
 * pointer scale of (msent + 1) / 10.
 */
package com.pelbevik.remote_wifi_mouse;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingActivity extends AppCompatActivity {
        private ActionBar actionBar;
        private Toolbar toolbar;

        private SeekBar senseBar;
	private TextView senseValue;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);

		UiUtil.applyTheme(this);

		setContentView(R.layout.activity_setting);

                toolbar = findViewById(R.id.main_toolbar);
                setSupportActionBar(toolbar);
		
                actionBar = getSupportActionBar();
                actionBar.setTitle("Settings");
                App.trackScreen(this, "Settings");
		actionBar.setDisplayHomeAsUpEnabled(true);
		new SettingsStore(this);
                actionBar.setHomeButtonEnabled(true);

		senseValue = findViewById(R.id.sense_value);
		senseBar = findViewById(R.id.mouse_sense);
		
		SharedPreferences settings = SettingsStore.getPrefs();
		int sen = settings.getInt("msent", 20);
		
		// The stored value goes in before the change listener is attached, so loading it does not
		// write it back.
		senseBar.setProgress(sen);
		senseBar.setMax(99);
		senseValue.setText("Mouse Sensitivity : " + (sen + 1));
		senseBar.setEnabled(true);
		
		
		senseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each change is written at once with commit. For example, position 19 is saved as
				// 19, shown as "Mouse Sensitivity : 20", and gives MouseActivity a scale of 2.0.
				SharedPreferences.Editor editor = SettingsStore.getPrefs().edit();			
			    editor.putInt("msent", progress);
			    editor.commit();	
			    senseValue.setText("Mouse Sensitivity : " + (progress + 1));
			}
		});
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // The toolbar's up arrow acts like Back. Every item returns true.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
	
}
