/*
 * Java handle for a native list of NetInterface records. The list is created empty by the public
 * constructor and grown with append. A NativeNetDriver returns one from interfaces(), and its
 * entries stay native.
 */
package cymetix;

import go.Seq;

public final class NetInterfaces implements Seq.Proxy {
    static {
        Cymetix.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    NetInterfaces(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public NetInterfaces() {
        refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Every NetInterfaces equals every other one, since no contents are compared.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof NetInterfaces)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashing an empty array always gives 1, the same for every list.
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NetInterfaces").append("{");
        return b.append("}").toString();
    }

    private static native int __New();

    public native void append(NetInterface iface);
}
