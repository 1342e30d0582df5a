package cymetix;

// NativeNetDriver will allow go to collect the network status information:
// the current network interfaces and the active DNS server addresses.
public interface NativeNetDriver {

    /**
     * Also backed natively by Cymetix.proxyNativeNetDriver. Both queries may throw.
     */
    NetAddrs activeDns() throws Exception;

    NetInterfaces interfaces() throws Exception;

}
