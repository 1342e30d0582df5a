/*
 * Java handle for a native shadowsocks client built from a Config. It is passed to
 * Cymetix.connectShadowsocksTunnel and to the Shadowsocks checks.
 */
package shadowsocks;

import go.Seq;

public final class Client implements Seq.Proxy {
    static {
        Shadowsocks.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * This constructor declares no checked exception; Shadowsocks.newClient is the variant that
     * can throw.
     */
    public Client(Config config) {
        refnum = __NewClient(config);
        Seq.trackGoRef(refnum, this);
    }

    Client(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * All Client instances compare equal and hash to 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Client)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }

    private static native int __NewClient(Config config);

    public native void close() throws Exception;
    public native String getDataDir();
}
