package cymetix;

/**
 * Can be implemented in Java or backed natively through Cymetix.proxyISocketOPT.
 */
public interface ISocketOPT {
    void protect(long socket);
}
