/*
 * Drives the real ChangeDNSActivity. setUp swaps in a proxy for the VPN system service that
 * records each VpnConfig and hands back a real file descriptor. Each test then opens a fresh
 * screen. The start and stop helpers act as the system does: they run the service that the screen
 * asked for, or destroy it, so a button click is always followed by one of these helpers before
 * the results are checked.
 */
package com.valmelix.dnschanger.activities;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.IVpnManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;
import com.google.android.gms.ads.InterstitialAd;
import com.valmelix.dnschanger.R;
import com.valmelix.dnschanger.service.DNSService;
import com.valmelix.dnschanger.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app joins it: its own layout, DNSChanger, PreferenceManager,
 * ServiceManager and DNSService. The tests play only the system's part: VPN consent, running the
 * service that the app asked for, and the VPN system service that receives its configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeDNSActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the configurations in the order DNSService established them; index 0 is the first
     * start.
     */
    private final List<VpnConfig> established = new ArrayList<>();
    /**
     * The same descriptor is returned for every start; the stop test checks that DNSService closed
     * it.
     */
    private ParcelFileDescriptor vpnInterface;
    private ActivityController<ChangeDNSActivity> controller;
    /**
     * Set only by runRequestedService, so it is null in tests that never start the service.
     */
    private ServiceController<DNSService> service;
    private ChangeDNSActivity activity;
    private Spinner spinner;
    private EditText dns1;
    private EditText dns2;
    private Button button;
    private TextView state;

    @Before
    public void setUp() throws Exception {
        // A read-only temp file is used only to get a valid descriptor that DNSService can later
        // close.
        File file = File.createTempFile("vpn", null);
        file.deleteOnExit();
        vpnInterface = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Only establishVpn gets an answer; every other method called on the proxy returns null.
        IVpnManager vpnManager = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                new Class<?>[]{IVpnManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("establishVpn")) {
                        established.add((VpnConfig) args[0]);
                        return vpnInterface;
                    }
                    return null;
                });
        // Registered under VPN_MANAGEMENT_SERVICE, so the establish call in DNSService reaches
        // this proxy instead of a real VPN.
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager.class, vpnManager);
        open();
    }

    @After
    public void tearDown() {
        // After stop() or service.destroy(), isWorking is false, so this does not destroy a
        // service twice or touch a null one.
        if (ServiceManager.isWorking()) {
            service.destroy();
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(ChangeDNSActivity.class).setup();
        activity = controller.get();
        // Runs tasks the screen posted during setup before its views are read.
        idle();
        spinner = activity.findViewById(R.id.spinner);
        dns1 = activity.findViewById(R.id.dns1_edittext);
        dns2 = activity.findViewById(R.id.dns2_edittext);
        button = activity.findViewById(R.id.start_stop_button);
        state = activity.findViewById(R.id.state_text);
    }

    private void reopen() {
        // The full teardown and a new controller make the next screen load its state from saved
        // preferences, not from the old instance.
        controller.pause().stop().destroy();
        open();
    }

    private void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    private void select(int position) {
        spinner.setSelection(position);
        // The spinner's selection listener runs through the main looper, so fields change only
        // after this idle.
        idle();
    }

    /** Types one character at a time, as the keyboard does. */
    private String type(EditText field, String text) {
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
        return field.getText().toString();
    }

    /** Presses START with the user's VPN consent given, and runs the service it asks for. */
    private void start() {
        ShadowVpnService.setPrepareResult(null);
        button.performClick();
        runRequestedService();
    }

    private void runRequestedService() {
        // Rebuilds the service from the intent the app passed to startService; startCommand(0, 1)
        // runs onStartCommand, which establishes the VPN through the proxy.
        service = Robolectric.buildService(DNSService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle();
    }

    /** Presses STOP and stops the service, as the system does. */
    private void stop() {
        // The click only records a stop request, so destroy() is what runs DNSService.onDestroy.
        button.performClick();
        service.destroy();
        idle();
    }

    /**
     * Preset 1 gives valid addresses. Two full start and stop cycles come before the final press,
     * which is therefore the third START press that the rating tests below rely on.
     */
    private void pressStartAfterTwoStarts() {
        select(1);
        start();
        stop();
        start();
        stop();
        button.performClick();
    }

    private String text(int resource) {
        return activity.getString(resource);
    }

    /**
     * The running look and the stopped look differ in state text, button label, whether the
     * address fields are enabled, and the layout's background colour.
     */
    private void assertLook(int stateText, int label, boolean fieldsEnabled, int color) {
        assertEquals(text(stateText), state.getText().toString());
        assertEquals(text(label), button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(fieldsEnabled, dns1.isEnabled());
        assertEquals(fieldsEnabled, dns2.isEnabled());
        assertEquals(activity.getResources().getColor(color),
                ((ColorDrawable) activity.findViewById(R.id.dnschanger_linear_layout).getBackground()).getColor());
    }

    @Test
    public void presetFillsBothAddressesAndLocksKeyboardWhileCustomUnlocksIt() {
        // Row i of this table is spinner position i + 1; position 0 is the custom choice.
        String[][] presets = {{"8.8.8.8", "8.8.4.4"}, {"208.67.222.222", "208.67.220.220"},
                {"77.88.8.8", "77.88.8.1"}, {"209.244.0.3", "209.244.0.4"}};
        for (int i = 0; i < presets.length; i++) {
            select(i + 1);
            assertEquals(presets[i][0], dns1.getText().toString());
            assertEquals(presets[i][1], dns2.getText().toString());
            // TYPE_NULL means no keyboard opens, so a preset's addresses cannot be typed over.
            assertEquals(InputType.TYPE_NULL, dns1.getInputType());
            assertEquals(InputType.TYPE_NULL, dns2.getInputType());
        }
        select(0);
        assertEquals(InputType.TYPE_CLASS_PHONE, dns1.getInputType());
        assertEquals(InputType.TYPE_CLASS_PHONE, dns2.getInputType());
    }

    @Test
    public void addressFilterKeepsDottedQuadPrefixesAndDeletions() {
        assertEquals("192.168.", type(dns1, "192.168."));
        dns1.setText("");
        // Worked cases: the second dot in "1..2" is dropped, the fourth digit of "1234" is
        // dropped, and the last 0 of "10.300" is dropped because 300 is above 255.
        assertEquals("1.2", type(dns1, "1..2"));
        dns1.setText("");
        assertEquals("123", type(dns1, "1234"));
        dns1.setText("");
        assertEquals("10.30", type(dns1, "10.300"));
        dns1.setText("255.1");
        // Deleting the dot from "255.1" leaves "2551", which is not a dotted-quad prefix, so
        // deletions pass the filter unchecked.
        dns1.getText().delete(3, 4);
        assertEquals("2551", dns1.getText().toString());
    }

    @Test
    public void startSetsBothAddressesAsVpnDnsServersAndShowsRunningLook() {
        type(dns1, "1.1.1.1");
        type(dns2, "1.0.0.1");
        ShadowVpnService.setPrepareResult(null);
        button.performClick();
        // Between the click and the service actually running, the screen shows "connecting" and
        // disables the button.
        assertEquals(text(R.string.connecting), state.getText().toString());
        assertFalse(button.isEnabled());
        runRequestedService();
        // The DNS servers appear in field order, first address first.
        assertEquals(Arrays.asList("1.1.1.1", "1.0.0.1"), established.get(0).dnsServers);
        assertEquals(text(R.string.app_name), established.get(0).session);
        assertTrue(ServiceManager.isWorking());
        assertLook(R.string.connected, R.string.STOP, false, R.color.stopLightColor);
    }

    @Test
    public void invalidAddressMarksItsFieldAndStartsNothing() {
        // Only three octets here, so only the first field gets the error.
        type(dns1, "1.1.1");
        type(dns2, "1.1.1.1");
        button.performClick();
        assertEquals(text(R.string.dns_not_valid_message), dns1.getError().toString());
        assertNull(dns2.getError());
        dns1.setText("1.1.1.1");
        dns2.setText("1.1");
        button.performClick();
        assertEquals(text(R.string.dns_not_valid_message), dns2.getError().toString());
        dns1.setText("");
        // Clearing the error first means the next assert sees an error set by the next press, not
        // an old one.
        dns1.setError(null);
        // "1.2.3." passes the typing filter as a prefix, yet START still rejects it.
        assertEquals("1.2.3.", type(dns1, "1.2.3."));
        dns2.setText("1.1.1.1");
        button.performClick();
        assertEquals(text(R.string.dns_not_valid_message), dns1.getError().toString());
        // None of the three presses above asked for the service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(text(R.string.not_connected), state.getText().toString());
    }

    @Test
    public void startWithoutConsentOpensConsentScreenAndNoService() {
        // The prepare result is not set to null here, and the asserts expect the consent screen to
        // open and no service to start.
        select(1);
        button.performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopTearsVpnDownAndShowsStoppedLook() {
        select(1);
        start();
        button.performClick();
        assertEquals(DNSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(text(R.string.disconnecting), state.getText().toString());
        service.destroy();
        idle();
        // Invalid here means DNSService.onDestroy closed the descriptor that the proxy handed out.
        assertFalse(vpnInterface.getFileDescriptor().valid());
        assertFalse(ServiceManager.isWorking());
        assertLook(R.string.not_connected, R.string.START, true, R.color.colorPrimary);
    }

    @Test
    public void presetIsLockedWhileRunning() {
        select(1);
        start();
        select(2);
        // A new selection made while running is reverted, and the fields keep the preset that was
        // running.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("8.8.8.8", dns1.getText().toString());
    }

    @Test
    public void thirdStartAsksForRatingAndRateNowOpensStoreThenStarts() {
        pressStartAfterTwoStarts();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // On the third press, the prompt appears in place of starting the service.
        assertNull(shadowOf(app).getNextStartedService());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.valmelix.dnschanger"),
                shadowOf(activity).getNextStartedActivity().getData());
        // After the store page has opened, the next press starts the service without prompting
        // again.
        button.performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void noThanksClosesPromptAndItComesBackOnNextPress() {
        pressStartAfterTwoStarts();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(first.isShowing());
        button.performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog object shows that the prompt is built again on each press after "no
        // thanks".
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rateUsShowsToastAndOpensStorePageWhenAStoreIsInstalled() {
        activity.findViewById(R.id.rate_us_button).performClick();
        assertEquals(text(R.string.give_us_stars), ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.valmelix.dnschanger"), intent.getData());
        // From here on, an intent that nothing can handle is not started, so the second press
        // opens nothing because no store app resolves.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rate_us_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likeOpensFacebookAppWhenOneCanElseWebPage() {
        activity.findViewById(R.id.like_facebook_buttons).performClick();
        assertEquals("https", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.example.facebook";
        facebook.activityInfo.name = "Page";
        // Registering a handler for the fb: intent makes it resolvable, and the button then
        // chooses the app link over the https page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")), facebook);
        activity.findViewById(R.id.like_facebook_buttons).performClick();
        assertEquals("fb", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void shareSendsShareText() {
        // This calls the screen's menu handler for the share item directly.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text(R.string.share_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void presetAndAddressesAreRestoredWhenScreenOpensAgain() {
        type(dns1, "1.1.1.1");
        type(dns2, "1.0.0.1");
        reopen();
        // Custom addresses were typed at position 0; after the reopen, both the position and the
        // typed text come back.
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("1.1.1.1", dns1.getText().toString());
        assertEquals("1.0.0.1", dns2.getText().toString());

        select(3);
        reopen();
        // The reopened screen restores preset 3 and fills the fields from that preset.
        assertEquals(3, spinner.getSelectedItemPosition());
        assertEquals("77.88.8.8", dns1.getText().toString());
    }

    @Test
    public void shortcutIsBroadcastOnlyOnce() {
        // An extra pause and resume, then a second creation, give the screen several chances to
        // send the shortcut; the count across all of them must stay 1.
        controller.pause().resume();
        reopen();
        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                sent++;
            }
        }
        assertEquals(1, sent);
    }

    @Test
    public void interstitialIsRequestedAtStartAndAfterEachClose() {
        // The ad object is read by reflection from a private field of the screen.
        InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
        assertTrue(ad.isLoading());
        // Ad requests are counted through the "Ads" log tag, so a new log line after a close
        // counts as a new request.
        int requests = ShadowLog.getLogsForTag("Ads").size();
        ad.getAdListener().onAdClosed();
        assertTrue(ShadowLog.getLogsForTag("Ads").size() > requests);
    }
}
