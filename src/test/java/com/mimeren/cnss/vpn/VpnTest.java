/*
 * Robolectric tests of the VPN service, its store and NetDriver against the core, covering boot
 * broadcasts, starts with extras or autostart, and the driver's DNS and interface reads. Two
 * shadows record what the service does: ProtectRecorder keeps the sockets passed to protect, and
 * ForegroundStartRecorder keeps foreground-start intents, both in static lists. The
 * ShadowVpnServiceBuilder stub lets establish give a descriptor, so connect reaches the core's
 * connectivity check against a local ServerSocket. The test's VpnTunnelStore shares the app's
 * preferences with the service, so assertions read the status the service wrote.
 */
package com.mimeren.cnss.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

import com.mimeren.cnss.OutlinePlugin.TunnelStatus;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnTest.ProtectRecorder.class, VpnTest.ForegroundStartRecorder.class})
public class VpnTest {

    // Replaces VpnService.protect: it only records the descriptor and reports success.
    @Implements(VpnService.class)
    public static class ProtectRecorder extends ShadowVpnService {
        static final List<Integer> sockets = new ArrayList<>();

        @Implementation
        protected boolean protect(int socket) {
            sockets.add(socket);
            return true;
        }
    }

    // Shadows ContextImpl so every startForegroundService call is recorded, then passed on to the
    // superclass so the service still starts.
    @Implements(className = "android.app.ContextImpl")
    public static class ForegroundStartRecorder extends ShadowContextImpl {
        static final List<Intent> intents = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            intents.add(service);
            return super.startForegroundService(service);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnTunnelStore store = new VpnTunnelStore(app);

    // Runs onCreate, then onStartCommand with flags 0 and start id 1, synchronously, so assertions
    // run after the service has finished connecting or failing.
    private ServiceController<VpnTunnelService> start(Intent intent) {
        return Robolectric.buildService(VpnTunnelService.class, intent).create().startCommand(0, 1);
    }

    // Idling the main looper delivers the broadcast to its receivers before the test asserts.
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceInTheForegroundOnlyWhenConnected() {
        // With no stored status, which reads as DISCONNECTED, boot starts nothing.
        boot();
        assertTrue(ForegroundStartRecorder.intents.isEmpty());

        store.setTunnelStatus(TunnelStatus.CONNECTED);
        boot();
        // The first recorded intent must name the service and carry the autostart flag.
        Intent started = ForegroundStartRecorder.intents.get(0);
        assertEquals(VpnTunnelService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(VpnServiceStarter.AUTOSTART_EXTRA, false));
    }

    @Test
    public void serviceConnectsToTheServerAndDisconnectsOnDestroy() throws Exception {
        ProtectRecorder.sockets.clear();
        // Port 0 with backlog 1 on loopback gives a free port that accepts TCP connections without
        // ever calling accept, enough for the core's connectivity check.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServiceController<VpnTunnelService> service = start(new Intent()
                    .putExtra(VpnTunnelService.HOST_EXTRA, "127.0.0.1")
                    .putExtra(VpnTunnelService.PORT_EXTRA, server.getLocalPort())
                    .putExtra(VpnTunnelService.PASSWORD_EXTRA, "secret")
                    .putExtra(VpnTunnelService.METHOD_EXTRA, "chacha20-ietf-poly1305"));
            // CONNECTED is written only after connect returns, so this proves the whole connect
            // path ran.
            assertEquals(TunnelStatus.CONNECTED, store.getTunnelStatus());
            assertNotNull(((ShadowService) shadowOf(service.get())).getLastForegroundNotification());
            // The core called protect through the SocketOPT callback the service registered.
            assertFalse(ProtectRecorder.sockets.isEmpty());

            // destroy runs onDestroy, whose disconnect writes DISCONNECTED.
            service.destroy();
            assertEquals(TunnelStatus.DISCONNECTED, store.getTunnelStatus());
        }
    }

    @Test
    public void autostartReconnectsToTheSavedServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // No password or method is saved, so connect falls back to empty strings through
            // optString.
            store.save(new JSONObject()
                    .put(VpnTunnelService.HOST_EXTRA, "127.0.0.1")
                    .put(VpnTunnelService.PORT_EXTRA, server.getLocalPort()));
            // Only the autostart flag is sent, so the host and port must come from the store.
            start(new Intent().putExtra(VpnServiceStarter.AUTOSTART_EXTRA, true));
            assertEquals(TunnelStatus.CONNECTED, store.getTunnelStatus());
        }
    }

    @Test
    public void autostartWithNothingSavedStops() {
        // Set to CONNECTED first, so the assertion below shows the failure path rewrote it.
        store.setTunnelStatus(TunnelStatus.CONNECTED);
        VpnTunnelService service = start(new Intent().putExtra(VpnServiceStarter.AUTOSTART_EXTRA, true)).get();
        assertEquals(TunnelStatus.DISCONNECTED, store.getTunnelStatus());
        // Set by the stopSelf call in the catch of onStartCommand.
        assertTrue(((ShadowService) shadowOf(service)).isStoppedBySelf());
    }

    @Test
    public void netDriverReadsTheActiveNetworksDns() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        // Gives the shadowed active network a DNS server for the driver to read.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);
        assertNotNull(new NetDriver(app).activeDns());

        // With no active network the driver must still give a non-null result.
        shadowOf(cm).setActiveNetworkInfo(null); // offline
        assertNotNull(new NetDriver(app).activeDns());
    }

    @Test
    public void netDriverListsTheMachinesInterfaces() throws Exception {
        assertNotNull(new NetDriver(app).interfaces());
    }
}
