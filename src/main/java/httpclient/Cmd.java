/*
 * Java proxy for a native record holding a numeric command and an options string, reached through
 * an integer refnum registered with go.Seq. Each getter and setter is a native call, so equals,
 * hashCode and toString read the current native values rather than Java fields. The public
 * constructor allocates a fresh native object through __New, while the package-private one wraps a
 * refnum received from native code.
 */
package httpclient;

import go.Seq;

public final class Cmd implements Seq.Proxy {
    static {
        // Loads Httpclient first so that its native _init has run before any native call in this
        // class.
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Cmd(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Cmd() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getCmd();

    public final native void setCmd(long v);

    public final native String getOptions();

    public final native void setOptions(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Cmd)) {
            return false;
        }
        Cmd that = (Cmd)o;
        if (this.getCmd() != that.getCmd())
            return false;
        if (this.getOptions() == null) {
            if (that.getOptions() != null)
                return false;
        } else if (!this.getOptions().equals(that.getOptions()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {this.getCmd(), this.getOptions()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Cmd").append("{");
        b.append("Cmd:").append(this.getCmd()).append(",");
        b.append("Options:").append(this.getOptions()).append(",");
        return b.append("}").toString();
    }
}
