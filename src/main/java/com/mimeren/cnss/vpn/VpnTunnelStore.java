/*
 * VpnTunnelService writes the status on every connect and teardown, and VpnTest shows a stored
 * CONNECTED makes a boot broadcast start the service again. The config is kept as JSON text for
 * that autostart. Both values live in one private preferences file, so any VpnTunnelStore built on
 * the same Context sees the same values.
 */
package com.mimeren.cnss.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import com.mimeren.cnss.OutlinePlugin;

// Keeps the tunnel's status and its server config in the app's SharedPreferences.
public class VpnTunnelStore {

    private static final String PREFERENCES = "VpnTunnelStore";
    private static final String TUNNEL_STATUS_KEY = "tunnelStatus";
    private static final String TUNNEL_CONFIG_KEY = "tunnelConfig";

    private final SharedPreferences preferences;

    public VpnTunnelStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Gives DISCONNECTED when nothing is stored; a stored name outside the enum makes valueOf
     * throw IllegalArgumentException.
     */
    public OutlinePlugin.TunnelStatus getTunnelStatus() {
        return OutlinePlugin.TunnelStatus.valueOf(
                preferences.getString(TUNNEL_STATUS_KEY, OutlinePlugin.TunnelStatus.DISCONNECTED.name()));
    }

    public void setTunnelStatus(OutlinePlugin.TunnelStatus status) {
        // apply writes to disk in the background, but a read in this process sees the new value at
        // once.
        preferences.edit().putString(TUNNEL_STATUS_KEY, status.name()).apply();
    }

    public void save(JSONObject config) {
        // Replaces any previously saved config as one JSON string.
        preferences.edit().putString(TUNNEL_CONFIG_KEY, config.toString()).apply();
    }

    // Returns null when no config is saved.
    public JSONObject load() throws JSONException {
        // Stored text that is not valid JSON makes the JSONObject constructor throw JSONException.
        String config = preferences.getString(TUNNEL_CONFIG_KEY, null);
        return config == null ? null : new JSONObject(config);
    }
}
