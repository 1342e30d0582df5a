/*
 * Static entry point of the package: its class initializer touches go.Seq and runs native _init
 * once, and other classes call touch to trigger that load. Requests go through httpReq, which
 * takes a HttpReqCallback, or through httpReqSync, which returns a string.
 */
package httpclient;

import go.Seq;

public abstract class Httpclient {
    static {
        Seq.touch();
        _init();
    }
    
    private Httpclient() {}
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {}
    
    private static native void _init();
    
    public static native void clearDnsCache();
    
    public static native void httpReq(String opt, HttpReqCallback callback);
    
    public static native String httpReqSync(String opt);

    /**
     * Lets Java code invoke a callback object that lives on the native side, identified by its
     * refnum.
     */
    private static final class proxyHttpReqCallback implements Seq.Proxy, HttpReqCallback {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyHttpReqCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        @Override
        public native void onResult(String result);
    }
}
