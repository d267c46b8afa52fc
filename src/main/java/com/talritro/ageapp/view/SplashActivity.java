/*
 * Splash screen that applies the theme, shows a layout, and after a 3000 ms delay opens the wizard
 * with HomeActivity named as its launch target, then finishes itself. The delayed launch is posted
 * in onResume and removed in onPause, so leaving early cancels it and returning starts the full
 * delay again.
 */
package com.talritro.ageapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.talritro.ageapp.R;

import theme.ThemeHelper;

public class SplashActivity extends AppCompatActivity {
 
	private Handler splashHandler;

	private Runnable launchWizardTask;
	
	private final int splashDelayMs = 3000;
	
	public void onCreate( Bundle savedInstanceState) {		
		// The theme is applied before super.onCreate and before the layout is inflated.
		ThemeHelper.apply( this);
		super.onCreate( savedInstanceState);
		setContentView( R.layout.splash_layout);
		getWindow().setNavigationBarColor(getColor(R.color.colorPrimaryDark));
		
		splashHandler = new Handler();
		launchWizardTask = new Runnable() {

			public void run() {
				Bundle launcherInfo = new Bundle();
				launcherInfo.putString( WizardActivity.LAUNCH_CLASS_STRING, HomeActivity.class.getName());
				Intent intent = new Intent(SplashActivity.this, WizardActivity.class);
				intent.putExtras(launcherInfo);
				startActivity(intent);
				overridePendingTransition( R.anim.activity_fade_in, android.R.anim.fade_out);
				finish();
			}
		};
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        
        splashHandler.removeCallbacks( launchWizardTask);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        splashHandler.postDelayed( launchWizardTask, splashDelayMs);
    }
         
}
