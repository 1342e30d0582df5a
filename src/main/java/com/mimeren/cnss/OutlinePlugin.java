/*
 * The two tunnel states that VpnTunnelStore persists by their names.
 */
package com.mimeren.cnss;

public class OutlinePlugin {

    public enum TunnelStatus {
        CONNECTED,
        DISCONNECTED,
    }
}
