/*
 * Handle to a running core tunnel; CoreTest shows write returns the byte count and throws after
 * disconnect.
 */
package cymetix;

/**
 * A tunnel made by Cymetix.connectShadowsocksTunnel; backed natively through
 * Cymetix.proxyOutlineTunnel.
 */
public interface OutlineTunnel {
    boolean isConnected();

    long write(byte[] data) throws Exception;

    void disconnect();

    boolean updateUDPSupport();
}
