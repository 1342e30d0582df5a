// Stand-in for the bindings' runtime class, which no registry serves. It loads the stand-in core
// (stubs/gojni.c) and keeps the core's reference counts in step with the Java proxies.
package go;

import java.lang.ref.Cleaner;

public abstract class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Cleaner cleaner = Cleaner.create();

    private Seq() {}

    // touch is called from the bound packages to load the native library
    public static void touch() {}

    /** A Java object standing for a native one. */
    public interface Proxy {
        int incRefnum();
    }

    /** Counts one more reference to the native object behind refnum. */
    public static native void incGoRef(int refnum, Proxy p);

    /** Gives back one reference to the native object once p is collected. */
    public static void trackGoRef(int refnum, Proxy p) {
        cleaner.register(p, () -> decGoRef(refnum));
    }

    private static native void decGoRef(int refnum);
}
