/*
 * Shows a splash screen that slides in an icon and the app name, then opens ChangeDNSActivity
 * after 2000 ms and finishes itself, so back does not return to it. The delayed start sits on a
 * handler whose queue onDestroy clears, so a splash destroyed early opens nothing. onResume
 * records a screen view with the application's tracker.
 */
package com.valmelix.dnschanger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelix.dnschanger.DNSChanger;
import com.valmelix.dnschanger.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SplashActivity extends AppCompatActivity {

    private Animation animSlideUp;
    private Animation animSlideDownLogoText;
    private Tracker mTracker;
    private Animation animSlideDown;
    private ImageView mComodoIcon;
    private TextView mAppName;
    /**
     * Holds the single delayed launch runnable. Clearing its queue in onDestroy cancels the switch
     * to the main screen.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DNSChanger application = (DNSChanger) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_splash);
        hideActionBar();
        initViews();
        initAnims();
        playAnims();
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void initViews() {
        mComodoIcon = findViewById(R.id.splash_comodo_icon);
        mAppName = findViewById(R.id.splash_app_name_text);
    }

    private void startChangeDNSActivity() {
        Intent intent = new Intent(this, ChangeDNSActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        finish();
    }

    /**
     * The empty body disables back, so the user cannot leave before the delayed start runs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Both animations start together. The 2000 ms delay is fixed and independent of their lengths,
     * so the switch does not wait for them to finish.
     */
    private void playAnims() {
        mComodoIcon.startAnimation(animSlideDown);
        mAppName.startAnimation(animSlideDownLogoText);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startChangeDNSActivity();
            }
        }, 2000);
    }

    private void initAnims() {
        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
        animSlideDownLogoText = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_logo_text);
        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.setScreenName("SPLASH SCREEN");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
}
