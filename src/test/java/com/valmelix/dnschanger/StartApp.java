/*
 * Creates the splash screen and advances its main looper by two seconds, so the splash starts the
 * main screen. It then builds ChangeDNSActivity from the intent the splash started and prints the
 * state text, button label, both addresses and the selected preset. The test asserts nothing, so
 * it passes whenever the app starts without throwing.
 */
package com.valmelix.dnschanger;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmelix.dnschanger.activities.ChangeDNSActivity;
import com.valmelix.dnschanger.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, under Robolectric as its host, and prints the main screen
 * that follows the splash. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Building from the intent the splash actually started means any extras it set reach the
        // main screen.
        ActivityController<ChangeDNSActivity> main = Robolectric.buildActivity(ChangeDNSActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // Runs whatever the new screen posted to the main looper, so the printed views show their
        // settled values.
        shadowOf(splash.getMainLooper()).idle();
        ChangeDNSActivity screen = main.get();
        System.out.println("State:  " + ((TextView) screen.findViewById(R.id.state_text)).getText());
        System.out.println("Button: " + ((Button) screen.findViewById(R.id.start_stop_button)).getText());
        System.out.println("DNS 1:  " + ((EditText) screen.findViewById(R.id.dns1_edittext)).getText());
        System.out.println("DNS 2:  " + ((EditText) screen.findViewById(R.id.dns2_edittext)).getText());
        // Prints the selected spinner item through its toString.
        System.out.println("Preset: " + ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem());
    }
}
