/*
 * Exposes this package's native networking functions to Java. Loading the class loads the native
 * library, initializes the shadowsocks package, then runs native setup. Callers register a
 * NativeNetDriver and an ISocketOPT through the setters. They open a tunnel on a file descriptor
 * with a Client and get back an OutlineTunnel. Native objects returned to Java arrive wrapped in
 * the private proxy classes, each holding a reference number tracked by the Seq runtime.
 */
package cymetix;

import go.Seq;

import shadowsocks.Client;
import shadowsocks.Shadowsocks;

public abstract class Cymetix {
    static {
        Seq.touch(); // for loading the native library
        // Shadowsocks is initialized before _init because functions here take a
        // shadowsocks.Client.
        Shadowsocks.touch();
        _init();
    }

    private Cymetix() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    /**
     * Flag codes 0 to 4, each a distinct long.
     */
    public static final long NetFlagUp = 0L;
    public static final long NetFlagBroadcast = 1L;
    public static final long NetFlagLoopback = 2L;
    public static final long NetFlagPointToPoint = 3L;
    public static final long NetFlagMulticast = 4L;

    public static native NetAddrs newNetAddrs();

    public static native OutlineTunnel connectShadowsocksTunnel(long fd, Client client, boolean isUDPEnabled) throws Exception;

    public static native void setNetDriver(NativeNetDriver driver);

    public static native void setSocketOPT(ISocketOPT socketOPT);

    /**
     * Wraps an ISocketOPT that lives on the native side; calls to protect are forwarded by its
     * reference number.
     */
    private static final class proxyISocketOPT implements Seq.Proxy, ISocketOPT {
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Adds one reference to the tracked object before handing its number out, so the
            // native object is kept while the new holder uses it.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyISocketOPT(int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq so the native object is released only when the
            // wrapper is no longer tracked.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void protect(long socket);
    }

    /**
     * Wraps a native NativeNetDriver; both queries cross into native code and may throw.
     */
    private static final class proxyNativeNetDriver implements Seq.Proxy, NativeNetDriver {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyNativeNetDriver(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native NetAddrs activeDns() throws Exception;
        @Override
        public native NetInterfaces interfaces() throws Exception;
    }

    /**
     * Wraps the native tunnel returned by connectShadowsocksTunnel; write returns a long from
     * native code.
     */
    private static final class proxyOutlineTunnel implements Seq.Proxy, OutlineTunnel {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyOutlineTunnel(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native boolean isConnected();
        @Override
        public native long write(byte[] data) throws Exception;
        @Override
        public native void disconnect();
        @Override
        public native boolean updateUDPSupport();
    }
}
