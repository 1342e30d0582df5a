/*
 * Java proxy for a native record of three longs named memory, core and GC percent, reached through
 * a refnum registered with go.Seq. Each getter and setter is a native call, so equality, hashing
 * and printing reflect the native values at the moment of the call.
 */
package httpclient;

import go.Seq;

public final class SetGCOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    SetGCOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native record through __New and registers this proxy under the returned
     * refnum.
     */
    public SetGCOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getMemory();

    public final native void setMemory(long v);

    public final native long getCore();

    public final native void setCore(long v);

    public final native long getGCPercent();

    public final native void setGCPercent(long v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SetGCOptions)) {
            return false;
        }
        SetGCOptions that = (SetGCOptions)o;
        // Equality needs all three longs to match, and the comparison stops at the first one that
        // differs.
        if (this.getMemory() != that.getMemory())
            return false;
        if (this.getCore() != that.getCore())
            return false;
        if (this.getGCPercent() != that.getGCPercent())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The three longs are boxed and hashed in order through Arrays.hashCode, so objects that
        // are equal under equals get matching hashes.
        return java.util.Arrays.hashCode(new Object[] {this.getMemory(), this.getCore(), this.getGCPercent()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SetGCOptions").append("{");
        b.append("Memory:").append(this.getMemory()).append(",");
        b.append("Core:").append(this.getCore()).append(",");
        b.append("GCPercent:").append(this.getGCPercent()).append(",");
        return b.append("}").toString();
    }
}
