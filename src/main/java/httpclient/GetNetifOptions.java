/*
 * Java proxy for a native options record carrying a single data directory string, reached through
 * a refnum registered with go.Seq. The accessor pair is native, and equality, hashing and printing
 * all read the value back from native code on each call.
 */
package httpclient;

import go.Seq;

public final class GetNetifOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a refnum already held by native code and records this object against it, instead of
     * allocating a new native record.
     */
    GetNetifOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public GetNetifOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getDataDir();

    public final native void setDataDir(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GetNetifOptions)) {
            return false;
        }
        GetNetifOptions that = (GetNetifOptions)o;
        if (this.getDataDir() == null) {
            if (that.getDataDir() != null)
                return false;
        } else if (!this.getDataDir().equals(that.getDataDir()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {this.getDataDir()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("GetNetifOptions").append("{");
        b.append("DataDir:").append(this.getDataDir()).append(",");
        return b.append("}").toString();
    }
}
