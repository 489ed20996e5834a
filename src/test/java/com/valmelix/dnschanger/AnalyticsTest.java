/*
 * Checks that opening the main screen and pressing START each produce an analytics hit. Dry-run
 * mode logs hits instead of sending them, and hitSent searches those log lines for the expected
 * hit type and value. The permissions and dry run are set before the activity is created, so they
 * are in place when the screen first uses the tracker.
 */
package com.valmelix.dnschanger;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valmelix.dnschanger.activities.ChangeDNSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Analytics is a process-wide singleton that switches itself off when it starts without network
 * permissions, so this runs in a JVM of its own (reuseForks=false). Dry run logs each hit.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screenViewsAndButtonEventsReachTheTracker() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Dry run makes the library write a "Would have sent hit" line under the GAv4 tag instead
        // of sending anything.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        ChangeDNSActivity activity = Robolectric.setupActivity(ChangeDNSActivity.class);
        ((EditText) activity.findViewById(R.id.dns1_edittext)).setText("1.1.1.1");
        ((EditText) activity.findViewById(R.id.dns2_edittext)).setText("1.0.0.1");
        // A null prepare result means VPN consent is already given, so START takes the path that
        // starts the service rather than the one that opens the consent screen.
        ShadowVpnService.setPrepareResult(null);
        activity.findViewById(R.id.start_stop_button).performClick();

        assertTrue(hitSent("t=screenview", "cd=CHANGE DNS ACTIVITY"));
        assertTrue(hitSent("t=event", "ea=Start button pressed"));
    }

    /**
     * Retries up to 50 times with 100 ms sleeps, about 5 seconds in all, because a hit can appear
     * in the log some time after the click.
     */
    private static boolean hitSent(String type, String value) throws InterruptedException {
        for (int tries = 0; tries < 50; tries++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // The marker, the hit type and the value must all occur in the same log message
                // for it to count.
                if (item.msg.contains("Would have sent hit") && item.msg.contains(type) && item.msg.contains(value)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }
}
