/*
 * Java proxy for a native config object. Each getter and setter is a native call on the object
 * named by refnum, so the Java instance keeps no field values of its own. The public constructor
 * allocates a new native object through __New; the package-private one wraps an existing refnum.
 * Both register the refnum with Seq.trackGoRef. equals, hashCode and toString read all five fields
 * through the natives, so proxies for two different native objects compare equal when their fields
 * match.
 */
package shadowsocks;

import go.Seq;

/**
 * The server a Client connects to, and the data directory it uses.
 */
public final class Config implements Seq.Proxy {
    static {
        // Runs Shadowsocks.touch when the class loads, before the first native call on this class.
        Shadowsocks.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        // Counts one more reference on the native side and returns the handle for passing to
        // native code.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a native object that already exists instead of allocating a new one.
     */
    Config(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Config() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getHost();

    public final native void setHost(String v);

    /**
     * The port is a long, so VpnTunnelService's int widens on the way in; CoreTest shows 65536 is
     * refused by the Client, not by this setter.
     */
    public final native long getPort();

    public final native void setPort(long v);

    public final native String getPassword();

    public final native void setPassword(String v);

    public final native String getMethod();

    public final native void setMethod(String v);

    public final native String getDataDir();

    public final native void setDataDir(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        // Fields are compared null-aware: two null hosts are equal, while null against a value is
        // not.
        if (this.getHost() == null) {
            if (that.getHost() != null)
                return false;
        } else if (!this.getHost().equals(that.getHost()))
            return false;
        if (this.getPort() != that.getPort())
            return false;
        if (this.getPassword() == null) {
            if (that.getPassword() != null)
                return false;
        } else if (!this.getPassword().equals(that.getPassword()))
            return false;
        if (this.getMethod() == null) {
            if (that.getMethod() != null)
                return false;
        } else if (!this.getMethod().equals(that.getMethod()))
            return false;
        if (this.getDataDir() == null) {
            if (that.getDataDir() != null)
                return false;
        } else if (!this.getDataDir().equals(that.getDataDir()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal configs hash alike.
        return java.util.Arrays.hashCode(new Object[] {this.getHost(), this.getPort(), this.getPassword(), this.getMethod(), this.getDataDir()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Every field is followed by a comma, the last one included, the same shape BindingsTest
        // checks for NetInterface.
        b.append("Config").append("{");
        b.append("Host:").append(this.getHost()).append(",");
        b.append("Port:").append(this.getPort()).append(",");
        b.append("Password:").append(this.getPassword()).append(",");
        b.append("Method:").append(this.getMethod()).append(",");
        b.append("DataDir:").append(this.getDataDir()).append(",");
        return b.append("}").toString();
    }
}
