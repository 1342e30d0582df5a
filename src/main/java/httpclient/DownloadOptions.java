/*
 * Java proxy for a native download-options record holding a save path string and a force flag,
 * reached through a refnum registered with go.Seq. Both fields live on the native side, so every
 * accessor, equals, hashCode and toString crosses into native code and sees the current values.
 */
package httpclient;

import go.Seq;

public final class DownloadOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    DownloadOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public DownloadOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getSavePath();

    public final native void setSavePath(String v);

    public final native boolean getForceDownload();

    public final native void setForceDownload(boolean v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DownloadOptions)) {
            return false;
        }
        DownloadOptions that = (DownloadOptions)o;
        // Save paths compare null-safely: null equals only null, and otherwise String.equals
        // decides.
        if (this.getSavePath() == null) {
            if (that.getSavePath() != null)
                return false;
        } else if (!this.getSavePath().equals(that.getSavePath()))
            return false;
        if (this.getForceDownload() != that.getForceDownload())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Both fields are boxed into an array so that Arrays.hashCode mixes them in order; objects
        // equal under equals get equal hashes.
        return java.util.Arrays.hashCode(new Object[] {this.getSavePath(), this.getForceDownload()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DownloadOptions").append("{");
        b.append("SavePath:").append(this.getSavePath()).append(",");
        b.append("ForceDownload:").append(this.getForceDownload()).append(",");
        return b.append("}").toString();
    }
}
