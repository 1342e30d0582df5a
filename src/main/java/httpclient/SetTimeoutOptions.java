/*
 * Java proxy for a native record of two longs, a dial timeout and a DNS query timeout, reached
 * through a refnum registered with go.Seq. The accessors are native calls, and equals, hashCode
 * and toString read both values back from native code each time.
 */
package httpclient;

import go.Seq;

public final class SetTimeoutOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    SetTimeoutOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native record through __New and registers this proxy under the returned
     * refnum.
     */
    public SetTimeoutOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getDialTimeout();

    public final native void setDialTimeout(long v);

    public final native long getDNSQueryTimeout();

    public final native void setDNSQueryTimeout(long v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SetTimeoutOptions)) {
            return false;
        }
        SetTimeoutOptions that = (SetTimeoutOptions)o;
        // Both timeouts must match for equality; either mismatch returns false at once.
        if (this.getDialTimeout() != that.getDialTimeout())
            return false;
        if (this.getDNSQueryTimeout() != that.getDNSQueryTimeout())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {this.getDialTimeout(), this.getDNSQueryTimeout()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SetTimeoutOptions").append("{");
        b.append("DialTimeout:").append(this.getDialTimeout()).append(",");
        b.append("DNSQueryTimeout:").append(this.getDNSQueryTimeout()).append(",");
        // The output keeps a trailing comma, e.g.
        // SetTimeoutOptions{DialTimeout:5,DNSQueryTimeout:3,}.
        return b.append("}").toString();
    }
}
