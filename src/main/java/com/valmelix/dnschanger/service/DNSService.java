package com.valmelix.dnschanger.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.valmelix.dnschanger.R;
import com.valmelix.dnschanger.preferences.PreferenceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Sets the phone's DNS servers: a VPN whose DNS servers are the two stored addresses. It has no
 * routes, so no packets pass through it. Reports DNS_CHANGER_STARTED and DNS_CHANGER_STOPPED.
 */
public class DNSService extends VpnService {

    private ParcelFileDescriptor mInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            mInterface = new Builder()
                    .setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 2}), 32)
                    .addDnsServer(parseIPv4(PreferenceManager.getDNS1()))
                    .addDnsServer(parseIPv4(PreferenceManager.getDNS2()))
                    .establish();
        } catch (UnknownHostException e) {
            // onDestroy then reports the stop, so the screen does not wait for a start.
            stopSelf();
            return START_NOT_STICKY;
        }
        ServiceManager.working = true;
        sendBroadcast(new Intent("DNS_CHANGER_STARTED"));
        return START_STICKY;
    }

    /**
     * Also reached when the system revokes the VPN: VpnService.onRevoke stops the service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (IOException ignored) {
            }
            mInterface = null;
        }
        ServiceManager.working = false;
        sendBroadcast(new Intent("DNS_CHANGER_STOPPED"));
    }

    /**
     * Parses a dotted quad without a name lookup.
     */
    private static InetAddress parseIPv4(String text) throws UnknownHostException {
        String[] octets = text.split("\\.", -1);
        if (octets.length != 4) {
            throw new UnknownHostException(text);
        }
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!octets[i].matches("\\d{1,3}") || Integer.parseInt(octets[i]) > 255) {
                throw new UnknownHostException(text);
            }
            address[i] = (byte) Integer.parseInt(octets[i]);
        }
        return InetAddress.getByAddress(address);
    }
}
