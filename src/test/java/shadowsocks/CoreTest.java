/*
 * Tests the core through its Java bindings with local servers: creating and closing a Client,
 * reachability and connectivity checks with socket protection, the network-change callback into a
 * NativeNetDriver, the tunnel lifecycle and the HTTP client. Tests register a driver or a socket
 * callback in Cymetix's process-wide state, so unregister clears both after every test to keep one
 * test's callbacks out of the next. A loopback ServerSocket that is never accepted gives a port
 * that takes TCP connections, and closing it makes the same port refuse them.
 */
package shadowsocks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

import cymetix.Cymetix;
import cymetix.NativeNetDriver;
import cymetix.NetAddrs;
import cymetix.NetInterfaces;
import cymetix.OutlineTunnel;
import httpclient.Httpclient;

public class CoreTest {

    /**
     * Password and method are left unset; port 8388 has no listener unless a test opens one.
     */
    private static Config config(long port) {
        Config config = new Config();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setDataDir("/data/files");
        return config;
    }

    /**
     * Port 0 picks a free port; with backlog 1 the socket takes connections without accept being
     * called.
     */
    private static ServerSocket listen() throws Exception {
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void unregister() {
        Cymetix.setNetDriver(null);
        Cymetix.setSocketOPT(null);
    }

    @Test
    public void clientsRefuseIllegalConfigsAndCloseOnce() throws Exception {
        Config noHost = config(8388);
        // An empty host is refused by newClient, and port 65536, one past the 16-bit range, by the
        // Client constructor.
        noHost.setHost("");
        assertThrows(Exception.class, () -> Shadowsocks.newClient(noHost));
        assertThrows(Exception.class, () -> new Client(config(65536)));

        Client client = new Client(config(8388));
        assertEquals("/data/files", client.getDataDir());
        client.close();
        // A second close throws, so callers must not close a Client twice.
        assertThrows(Exception.class, client::close);
    }

    @Test
    public void checksProtectTheirSocketAndReportARefusedPort() throws Exception {
        List<Long> protectedSockets = new ArrayList<>();
        // The SocketOPT callback receives each socket as a long, collected here for counting.
        Cymetix.setSocketOPT(protectedSockets::add);
        Client client;
        int port;
        try (ServerSocket server = listen()) {
            port = server.getLocalPort();
            Shadowsocks.checkServerReachable("127.0.0.1", port);
            // One reachability check protects exactly one socket.
            assertEquals(1, protectedSockets.size());
            client = Shadowsocks.newClient(config(port));
            assertEquals(Shadowsocks.NoError, Shadowsocks.checkConnectivity(client));
        }
        // The try block closed the server, so the same port now refuses and the error message says
        // so.
        Exception refused = assertThrows(Exception.class, () -> Shadowsocks.checkServerReachable("127.0.0.1", port));
        assertTrue(refused.getMessage(), refused.getMessage().contains("refused"));
        // checkConnectivity reports a refused server as Unreachable instead of throwing.
        assertEquals(Shadowsocks.Unreachable, Shadowsocks.checkConnectivity(client));
    }

    @Test
    public void networkChangeAsksTheDriverFirst() throws Exception {
        List<String> calls = new ArrayList<>();
        // Each call is recorded; activeDns throws once the list holds more than two entries.
        Cymetix.setNetDriver(new NativeNetDriver() {
            @Override
            public NetAddrs activeDns() throws Exception {
                calls.add("activeDns");
                if (calls.size() > 2) {
                    throw new Exception("no network");
                }
                return Cymetix.newNetAddrs();
            }

            @Override
            public NetInterfaces interfaces() {
                calls.add("interfaces");
                return new NetInterfaces();
            }
        });
        try (ServerSocket server = listen()) {
            Client client = Shadowsocks.newClient(config(server.getLocalPort()));
            assertEquals(Shadowsocks.NoError, Shadowsocks.onNetworkChanged(client));
            // The first change adds interfaces, then activeDns, leaving two entries, so it returns
            // normally. The second adds interfaces (3) and activeDns (4), and 4 > 2 makes it
            // throw.
            assertEquals(List.of("interfaces", "activeDns"), calls);
            Exception e = assertThrows(Exception.class, () -> Shadowsocks.onNetworkChanged(client));
            // The driver's exception message reaches the Java caller unchanged.
            assertEquals("no network", e.getMessage());
        }
    }

    @Test
    public void tunnelTakesPacketsUntilDisconnected() throws Exception {
        Client client = Shadowsocks.newClient(config(8388));
        // The tunnel is built on descriptor 0 with no server listening on 8388, so creating it
        // does not contact the server.
        OutlineTunnel tunnel = Cymetix.connectShadowsocksTunnel(0, client, true);
        assertTrue(tunnel.isConnected());
        assertTrue(tunnel.updateUDPSupport());
        // write reports all 3 bytes taken.
        assertEquals(3, tunnel.write(new byte[3]));
        tunnel.disconnect();
        assertFalse(tunnel.isConnected());
        assertThrows(Exception.class, () -> tunnel.write(new byte[3]));

        client.close();
        // A closed Client cannot back a new tunnel.
        assertThrows(Exception.class, () -> Cymetix.connectShadowsocksTunnel(0, client, false));
    }

    @Test
    public void httpRequestsGiveTheBodyOrAnError() throws Exception {
        // Port 0 picks a free loopback port; backlog 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "hello".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
        try {
            assertEquals("hello", Httpclient.httpReqSync(url));
            BlockingQueue<String> results = new LinkedBlockingQueue<>();
            // The async form delivers the body to the callback; poll returns null after 10 seconds
            // with no result, which fails the assertion.
            Httpclient.httpReq(url, results::add);
            assertEquals("hello", results.poll(10, SECONDS));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the synchronous call returns an error string instead of
        // throwing.
        assertTrue(Httpclient.httpReqSync(url).startsWith("error: "));
    }
}
