/*
 * Checks the splash screen: both views animate, the app name is shown, back is ignored, and the
 * main screen opens exactly two seconds after creation. The test moves the main looper's clock
 * forward in two steps, to one millisecond short of two seconds and then one more millisecond, so
 * the launch time is pinned to the millisecond.
 */
package com.valmelix.dnschanger.activities;

import android.os.SystemClock;
import android.widget.TextView;

import com.valmelix.dnschanger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchAnimatesIgnoresBackAndOpensMainScreenAfterTwoSeconds() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        // The two seconds are measured from creation, so the clock is read right after create().
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = controller.get();
        assertNotNull(splash.findViewById(R.id.splash_comodo_icon).getAnimation());
        TextView name = splash.findViewById(R.id.splash_app_name_text);
        assertEquals(splash.getString(R.string.app_name), name.getText().toString());
        assertNotNull(name.getAnimation());
        controller.start().resume().visible();

        splash.onBackPressed();
        // Back does not finish the splash early.
        assertFalse(splash.isFinishing());
        // Idles to 1999 ms after creation; taking away the time already spent keeps the target
        // exact. For example, if 5 ms have passed, it idles for 1994 ms.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(created + 1999 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The last millisecond starts the main screen and finishes the splash.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ChangeDNSActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
