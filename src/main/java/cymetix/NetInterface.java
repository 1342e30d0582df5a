/*
 * Java handle for a native network interface record holding index, MTU, name and an address list.
 * Each field is read and written through native getters and setters. Records are appended to
 * NetInterfaces. equals, hashCode and toString read every field through native calls, so each of
 * them crosses into native code several times.
 */
package cymetix;

import go.Seq;

public final class NetInterface implements Seq.Proxy {
    static {
        Cymetix.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    NetInterface(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public NetInterface() {
        refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof NetInterface)) {
            return false;
        }
        NetInterface that = (NetInterface)o;
        // Fields are compared in order: index, MTU, name, then addresses, stopping at the first
        // difference.
        if (this.getIndex() != that.getIndex()) {
            return false;
        }
        if (this.getMTU() != that.getMTU()) {
            return false;
        }
        String thisName = this.getName();
        String thatName = that.getName();
        // A null Name matches only another null Name.
        if (thisName == null) {
            if (thatName != null) {
                return false;
            }
        } else if (!thisName.equals(thatName)) {
            return false;
        }
        NetAddrs thisAddrs = this.getAddrs();
        NetAddrs thatAddrs = that.getAddrs();
        // NetAddrs.equals returns true for any non-null NetAddrs, so this check only tells whether
        // both address lists are null or both are set.
        if (thisAddrs == null) {
            if (thatAddrs != null) {
                return false;
            }
        } else if (!thisAddrs.equals(thatAddrs)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        // Built from the same four fields that equals compares, so equal interfaces hash alike.
        return java.util.Arrays.hashCode(new Object[] {this.getIndex(), this.getMTU(), this.getName(), this.getAddrs()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("NetInterface").append("{");
        b.append("Index:").append(this.getIndex()).append(",");
        b.append("MTU:").append(this.getMTU()).append(",");
        b.append("Name:").append(this.getName()).append(",");
        b.append("Addrs:").append(this.getAddrs()).append(",");
        // The trailing comma is kept; for example, index 2, MTU 1500, name wlan0 with addresses
        // set gives NetInterface{Index:2,MTU:1500,Name:wlan0,Addrs:NetAddrs{},}.
        return b.append("}").toString();
    }

    private static native int __New();

    public final native long getIndex();

    public final native void setIndex(long v);

    public final native long getMTU();

    public final native void setMTU(long v);

    public final native String getName();

    public final native void setName(String v);

    public final native NetAddrs getAddrs();

    public final native void setAddrs(NetAddrs v);

    public native void copyHardwareAddr(byte[] addr);

    /**
     * Fails with an exception when the native side rejects the flag.
     */
    public native void addFlag(long flag) throws Exception;
}
