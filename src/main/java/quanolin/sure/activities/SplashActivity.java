/*
 * Starts the app either by playing the splash GIF or, when the settings turn the splash off, by
 * going straight to the forms list. The GIF ends through its finish listener or a tap, and both
 * routes go through openFormsList.
 */
package quanolin.sure.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import quanolin.sure.app.Sure;
import quanolin.sure.pro.R;
import quanolin.sure.utils.GifImageView;
import quanolin.sure.utils.ViewClickListener;

public class SplashActivity extends Activity {

    private GifImageView splashView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (Sure.getAppSettings().isShowSplash()) {
            setContentView(R.layout.splash);
            splashView = (GifImageView) findViewById(R.id.splashImageView);
            startSplashAnimation();
        }
        else {
            openFormsList();
        }
	}

    private void openFormsList() {
        // Stops every GIF animation before switching screens, and finish removes the splash so
        // Back from the list does not return to it.
        GifImageView.stopAll();
        startActivity(new Intent(SplashActivity.this,SureFormsList.class));
        finish();
    }

    public void startSplashAnimation() {
        splashView.setAnimationFinishListener(new GifImageView.AnimationFinishListener() {
            @Override
            public void onAnimationFinished() {
                openFormsList();
            }
        });
        splashView.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                openFormsList();
            }
        });
        splashView.setFile(Sure.getAppResources().openRawResource(R.raw.splash_screen));
        splashView.setSpeed(1.0f);
        splashView.startAnimation();
    }

}
