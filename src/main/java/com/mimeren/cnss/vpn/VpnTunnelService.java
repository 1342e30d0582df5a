/*
 * Runs the VPN as a foreground service. onStartCommand takes a server config either from the
 * Intent extras, saving it, or from VpnTunnelStore. connect then builds a core Client from that
 * config, registers a NetDriver and a socket protector with Cymetix, opens the TUN interface,
 * checks connectivity and hands the descriptor to the core's tunnel. The five fields hold what
 * connect builds, and disconnect releases each one and nulls it, so a second call (onRevoke, then
 * onDestroy) only rewrites the status. The store is marked CONNECTED only after connect returns,
 * and DISCONNECTED on any failure or teardown.
 */
package com.mimeren.cnss.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;

import com.mimeren.cnss.OutlinePlugin;

import cymetix.Cymetix;
import cymetix.OutlineTunnel;
import shadowsocks.Client;
import shadowsocks.Config;
import shadowsocks.Shadowsocks;

// Connects the VPN through the core: started with a server in its extras, or with
// VpnServiceStarter.AUTOSTART_EXTRA to reconnect to the saved one.
public class VpnTunnelService extends VpnService {

    /**
     * These extra names double as the keys of the saved JSON config, so autostart reads back
     * exactly what a normal start stored.
     */
    public static final String HOST_EXTRA = "host";
    public static final String PORT_EXTRA = "port";
    public static final String PASSWORD_EXTRA = "password";
    public static final String METHOD_EXTRA = "method";

    private static final String TAG = "VpnTunnelService";
    private static final String CHANNEL_ID = "vpn";
    private static final int NOTIFICATION_ID = 1;
    private static final String VPN_ADDRESS = "10.111.222.1";

    private VpnTunnelStore store;
    private Client client;
    private NetDriver netDriver;
    private ParcelFileDescriptor tunFd;
    private OutlineTunnel tunnel;

    @Override
    public void onCreate() {
        super.onCreate();
        store = new VpnTunnelStore(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before anything can fail, so the foreground start that VpnTest shows at boot is
        // always answered, even when connecting then fails.
        startForeground(NOTIFICATION_ID, notification());
        try {
            JSONObject config;
            if (intent.getBooleanExtra(VpnServiceStarter.AUTOSTART_EXTRA, false)) {
                config = store.load();
                if (config == null) {
                    throw new IllegalStateException("No saved tunnel config");
                }
            } else {
                // A missing port becomes 0, and a missing string puts null, which org.json treats
                // as removing the key; a missing host then makes getString in connect throw, which
                // ends in the catch below.
                config = new JSONObject()
                        .put(HOST_EXTRA, intent.getStringExtra(HOST_EXTRA))
                        .put(PORT_EXTRA, intent.getIntExtra(PORT_EXTRA, 0))
                        .put(PASSWORD_EXTRA, intent.getStringExtra(PASSWORD_EXTRA))
                        .put(METHOD_EXTRA, intent.getStringExtra(METHOD_EXTRA));
                // Saved before connecting, so a config that fails is still the one a later
                // autostart reuses.
                store.save(config);
            }
            connect(config);
            store.setTunnelStatus(OutlinePlugin.TunnelStatus.CONNECTED);
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect the tunnel", e);
            store.setTunnelStatus(OutlinePlugin.TunnelStatus.DISCONNECTED);
            stopSelf();
        }
        // The system does not restart this service after a kill; a restart comes only through a
        // new start such as the autostart extra.
        return START_NOT_STICKY;
    }

    private void connect(JSONObject json) throws Exception {
        Config config = new Config();
        // Host and port are required (getString and getInt throw when absent), while password and
        // method fall back to an empty string through optString.
        config.setHost(json.getString(HOST_EXTRA));
        config.setPort(json.getInt(PORT_EXTRA));
        config.setPassword(json.optString(PASSWORD_EXTRA));
        config.setMethod(json.optString(METHOD_EXTRA));
        config.setDataDir(getFilesDir().getAbsolutePath());
        client = Shadowsocks.newClient(config);

        netDriver = new NetDriver(this);
        // Registered before establish and the connectivity check, because the core calls protect
        // on its own sockets so they bypass the VPN; VpnTest checks that at least one socket is
        // protected.
        Cymetix.setNetDriver(netDriver);
        Cymetix.setSocketOPT(socket -> protect((int) socket));

        // establish returns null when the VPN was not prepared or was revoked, which the check
        // below turns into a failure.
        tunFd = new Builder()
                .addAddress(InetAddress.getByName(VPN_ADDRESS), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .establish();
        if (tunFd == null) {
            throw new IllegalStateException("The VPN is not prepared");
        }

        // Only NoError and UDPConnectivity are accepted; the tunnel's last argument is true only
        // for NoError, so UDPConnectivity connects with it false.
        long connectivity = Shadowsocks.checkConnectivity(client);
        if (connectivity != Shadowsocks.NoError && connectivity != Shadowsocks.UDPConnectivity) {
            throw new IllegalStateException("Connectivity check failed: " + connectivity);
        }
        tunnel = Cymetix.connectShadowsocksTunnel(tunFd.getFd(), client, connectivity == Shadowsocks.NoError);
    }

    @Override
    public void onRevoke() {
        // Tears down before the superclass handles the revoke, so the status reads DISCONNECTED
        // once the system takes the VPN away.
        disconnect();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * The tunnel, built from client and tunFd, goes first; a failing close is only logged, so the
     * later resources are still released and the status is still written.
     */
    private void disconnect() {
        if (tunnel != null) {
            tunnel.disconnect();
            tunnel = null;
        }
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                Log.w(TAG, "Failed to close the client", e);
            }
            client = null;
        }
        if (netDriver != null) {
            // The core's hooks are cleared before the driver is destroyed, so the core keeps no
            // reference to a destroyed driver.
            Cymetix.setNetDriver(null);
            Cymetix.setSocketOPT(null);
            netDriver.onDestroy();
            netDriver = null;
        }
        if (tunFd != null) {
            try {
                tunFd.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close the VPN interface", e);
            }
            tunFd = null;
        }
        store.setTunnelStatus(OutlinePlugin.TunnelStatus.DISCONNECTED);
    }

    private Notification notification() {
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating the same channel again on every
        // start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // A small icon is required for a foreground notification; a system icon is used here.
        return builder.setSmallIcon(android.R.drawable.ic_dialog_info).build();
    }
}
