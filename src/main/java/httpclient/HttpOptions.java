/*
 * Java proxy for a native record holding one long timeout, reached through a refnum registered
 * with go.Seq. The getter, the setter and the value-based equals, hashCode and toString all go
 * through native calls.
 */
package httpclient;

import go.Seq;

public final class HttpOptions implements Seq.Proxy {
    static {
        Httpclient.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    HttpOptions(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public HttpOptions() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getTimeout();

    public final native void setTimeout(long v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof HttpOptions)) {
            return false;
        }
        HttpOptions that = (HttpOptions)o;
        if (this.getTimeout() != that.getTimeout())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The long is autoboxed to Long, so the hash works out to 31 plus Long.hashCode of the
        // timeout.
        return java.util.Arrays.hashCode(new Object[] {this.getTimeout()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("HttpOptions").append("{");
        b.append("Timeout:").append(this.getTimeout()).append(",");
        return b.append("}").toString();
    }
}
