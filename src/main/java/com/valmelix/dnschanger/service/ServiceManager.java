package com.valmelix.dnschanger.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.valmelix.dnschanger.DNSChanger;

/**
 * Starts and stops DNSService, and tells whether it is running.
 */
public class ServiceManager {

    /**
     * Set by DNSService: true from its start to its stop.
     */
    static boolean working;

    public static boolean isWorking() {
        return working;
    }

    /**
     * Asks for the user's VPN consent when Android needs it (START is pressed again after it is
     * given), else starts DNSService.
     */
    public static void start() {
        Context context = DNSChanger.getContext();
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(consent);
        } else {
            context.startService(new Intent(context, DNSService.class));
        }
    }

    public static void stop() {
        Context context = DNSChanger.getContext();
        context.stopService(new Intent(context, DNSService.class));
    }
}
