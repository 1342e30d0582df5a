/*
 * Java handle for a native address list. The public constructor creates an empty list natively,
 * and appendAddr adds strings to it. The addresses stay native, so Java reads none of them.
 */
package cymetix;

import go.Seq;

public final class NetAddrs implements Seq.Proxy {
    static {
        Cymetix.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public NetAddrs() {
        refnum = __NewNetAddrs();
        Seq.trackGoRef(refnum, this);
    }

    NetAddrs(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Any two NetAddrs instances are equal, whatever addresses they hold.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof NetAddrs)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Hashing an empty array always gives 1.
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NetAddrs").append("{");
        return b.append("}").toString();
    }

    private static native int __NewNetAddrs();

    public native void appendAddr(String addr);
}
