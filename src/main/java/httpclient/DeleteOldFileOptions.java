/*
 * Java proxy for a native options record with one string field, a data directory, reached through
 * a refnum registered with go.Seq. The getter and setter are native calls, and equals, hashCode
 * and toString all read that live value.
 */
package httpclient;

import go.Seq;

public final class DeleteOldFileOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DeleteOldFileOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DeleteOldFileOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getDataDir();

    public final native void setDataDir(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DeleteOldFileOptions)) {
            return false;
        }
        DeleteOldFileOptions that = (DeleteOldFileOptions)o;
        // Two instances are equal when both data directories are null or both are equal strings; a
        // null on only one side makes them differ.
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
        b.append("DeleteOldFileOptions").append("{");
        b.append("DataDir:").append(this.getDataDir()).append(",");
        // The output keeps a trailing comma before the brace, e.g.
        // DeleteOldFileOptions{DataDir:/tmp,}.
        return b.append("}").toString();
    }
}
