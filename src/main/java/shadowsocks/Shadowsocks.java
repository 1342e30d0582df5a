/*
 * Loads the native library, runs native setup, and exposes client creation together with
 * connectivity and reachability checks. The long constants are status codes. checkConnectivity
 * returns a long, while newClient and checkServerReachable throw on failure.
 */
package shadowsocks;

import go.Seq;

public abstract class Shadowsocks {
    static {
        Seq.touch(); // for loading the native library
        _init();
    }

    private Shadowsocks() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    /**
     * NoError is 0 and is declared last; the others run from 1 to 12.
     */
    public static final long Unexpected = 1L;
    public static final long NoVPNPermissions = 2L;
    public static final long AuthenticationFailure = 3L;
    public static final long UDPConnectivity = 4L;
    public static final long Unreachable = 5L;
    public static final long VpnStartFailure = 6L;
    public static final long IllegalConfiguration = 7L;
    public static final long ShadowsocksStartFailure = 8L;
    public static final long ConfigureSystemProxyFailure = 9L;
    public static final long NoAdminPermissions = 10L;
    public static final long UnsupportedRoutingTable = 11L;
    public static final long SystemMisconfigured = 12L;
    public static final long NoError = 0L;

    /**
     * Takes an existing Client and returns an int, not one of the long codes above.
     */
    public static native int onNetworkChanged(Client cli);

    public static native Client newClient(Config config) throws Exception;
    public static native long checkConnectivity(Client cli) throws Exception;
    public static native void checkServerReachable(String ipaddr, long port) throws Exception;
}
