/*
 * Keeps the app's saved settings in one private SharedPreferences file named "dnschanger", read
 * through the application context that DNSChanger holds. Each getter returns a fixed default when
 * its key was never written: an empty string for the addresses, 0 for the preset index and the
 * start count, and false for the two flags. Each setter writes a single key with apply.
 */
package com.valmelix.dnschanger.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.dnschanger.DNSChanger;

/**
 * What the app remembers across restarts: the two addresses, the preset index, the count of
 * successful starts, and the rating and shortcut flags.
 */
public class PreferenceManager {

    /**
     * These key strings are what is stored on the device, so renaming one leaves earlier saved
     * values unread.
     */
    private static final String DNS1 = "dns1";
    private static final String DNS2 = "dns2";
    private static final String SPINNER = "spinner";
    private static final String START_COUNT = "start_count";
    private static final String RATE_COMPLETED = "rate_completed";
    private static final String SHORTCUT_ADDED = "shortcut_added";

    /**
     * Looked up again on every call, so it works only after DNSChanger.onCreate has set the
     * instance; before that, getContext returns null.
     */
    private static SharedPreferences preferences() {
        return DNSChanger.getContext().getSharedPreferences("dnschanger", Context.MODE_PRIVATE);
    }

    public static String getDNS1() {
        // The empty default fails DNSService.parseIPv4, because splitting "" gives one part, not
        // four.
        return preferences().getString(DNS1, "");
    }

    public static void setDNS1(String dns) {
        preferences().edit().putString(DNS1, dns).apply();
    }

    public static String getDNS2() {
        return preferences().getString(DNS2, "");
    }

    public static void setDNS2(String dns) {
        preferences().edit().putString(DNS2, dns).apply();
    }

    public static int getSpinner() {
        return preferences().getInt(SPINNER, 0);
    }

    public static void setSpinner(int position) {
        preferences().edit().putInt(SPINNER, position).apply();
    }

    public static int getStartCount() {
        return preferences().getInt(START_COUNT, 0);
    }

    /**
     * Reads the stored count and writes it back one higher: for example, a stored 2 becomes 3.
     */
    public static void increaseStartCount() {
        preferences().edit().putInt(START_COUNT, getStartCount() + 1).apply();
    }

    public static boolean getRateCompleted() {
        return preferences().getBoolean(RATE_COMPLETED, false);
    }

    /**
     * There is no setter that writes false here, so once set, the flag stays true until the app's
     * data is cleared.
     */
    public static void setRateCompleted() {
        preferences().edit().putBoolean(RATE_COMPLETED, true).apply();
    }

    public static boolean getShortcutAdded() {
        return preferences().getBoolean(SHORTCUT_ADDED, false);
    }

    public static void setShortcutCompleted() {
        preferences().edit().putBoolean(SHORTCUT_ADDED, true).apply();
    }
}
