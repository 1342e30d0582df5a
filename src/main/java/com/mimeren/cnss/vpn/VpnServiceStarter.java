/*
 * Restarts the VPN tunnel service on any broadcast, but only when the stored tunnel status is
 * CONNECTED; the received intent itself is not read.
 */
package com.mimeren.cnss.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mimeren.cnss.OutlinePlugin;

public class VpnServiceStarter extends BroadcastReceiver {

    public static final String AUTOSTART_EXTRA = "autostart";

    @Override
    public void onReceive(final Context context, final Intent ignored) {
        VpnTunnelStore vpnTunnelStore = new VpnTunnelStore(context);
        if (!OutlinePlugin.TunnelStatus.CONNECTED.equals(vpnTunnelStore.getTunnelStatus())) {
            return;
        }

        Intent vpnServiceIntent = new Intent(context, VpnTunnelService.class);
        vpnServiceIntent.putExtra(AUTOSTART_EXTRA, true);
        // From Android O, background starts need startForegroundService, after which the service
        // must promptly call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(vpnServiceIntent);
        } else {
            context.startService(vpnServiceIntent);
        }
    }
}
