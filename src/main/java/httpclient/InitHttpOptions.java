/*
 * Java proxy for a native initialization record with a web API root string, a data directory
 * string and a long timeout, reached through a refnum registered with go.Seq. All three fields
 * stay in native memory, each accessor is a native call, and equals, hashCode and toString read
 * the fields afresh every time.
 */
package httpclient;

import go.Seq;

public final class InitHttpOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    InitHttpOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native record through __New and registers this proxy for its refnum.
     */
    public InitHttpOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getWebApiRoot();

    public final native void setWebApiRoot(String v);

    public final native String getDataDir();

    public final native void setDataDir(String v);

    public final native long getTimeout();

    public final native void setTimeout(long v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof InitHttpOptions)) {
            return false;
        }
        InitHttpOptions that = (InitHttpOptions)o;
        // The strings compare null-safely, field by field, and the timeout compares by value; the
        // first mismatch returns false.
        if (this.getWebApiRoot() == null) {
            if (that.getWebApiRoot() != null)
                return false;
        } else if (!this.getWebApiRoot().equals(that.getWebApiRoot()))
            return false;
        if (this.getDataDir() == null) {
            if (that.getDataDir() != null)
                return false;
        } else if (!this.getDataDir().equals(that.getDataDir()))
            return false;
        if (this.getTimeout() != that.getTimeout())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Field order in the array matters: swapping the web root and data directory values
        // changes the hash.
        return java.util.Arrays.hashCode(new Object[] {this.getWebApiRoot(), this.getDataDir(), this.getTimeout()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("InitHttpOptions").append("{");
        b.append("WebApiRoot:").append(this.getWebApiRoot()).append(",");
        b.append("DataDir:").append(this.getDataDir()).append(",");
        b.append("Timeout:").append(this.getTimeout()).append(",");
        return b.append("}").toString();
    }
}
