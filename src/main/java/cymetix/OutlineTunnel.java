package cymetix;

/**
 * A tunnel made by Cymetix.connectShadowsocksTunnel; backed natively through
 * Cymetix.proxyOutlineTunnel.
 */
public interface OutlineTunnel {
    boolean isConnected();

    long write(byte[] p0) throws Exception;

    void disconnect();

    boolean updateUDPSupport();
}
