/*
 * Reports the device's network state to the Cymetix native layer through the NativeNetDriver
 * callbacks. activeDns reads the active network's DNS servers from ConnectivityManager. interfaces
 * walks every java.net network interface and copies its hardware address, index, MTU, name, flags
 * and prefixed addresses into Cymetix containers. The Context from the constructor is read only by
 * activeDns, so activeDns has to run before onDestroy clears it.
 */
package com.mimeren.cnss.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import cymetix.NativeNetDriver;
import cymetix.NetAddrs;
import cymetix.NetInterface;
import cymetix.NetInterfaces;
import cymetix.Cymetix;

public class NetDriver implements NativeNetDriver {

    /**
     * Held only for the ConnectivityManager lookup in activeDns, and null after onDestroy.
     */
    private Context context;

    public NetDriver(Context context){
        this.context = context;
    }

    public void onDestroy(){
        context = null;
    }

    @Override
    public NetAddrs activeDns() throws Exception{
        NetAddrs dns = Cymetix.newNetAddrs();
        // Older platforms have no API for the active network's DNS servers
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
            // No active network (offline) gives no link properties and so no DNS servers
            if (linkProperties != null) {
                for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                    dns.appendAddr(inetAddress.getHostAddress());
                }
            }
        }
        return dns;
    }

    @Override
    public NetInterfaces interfaces() throws Exception {
        NetInterfaces interfaces = new NetInterfaces();
        for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())){
            NetInterface netInterface = new NetInterface();

            // getHardwareAddress can throw, for example a SocketException; the failure is dropped
            // so the interface is still reported with its other fields.
            try {
                netInterface.copyHardwareAddr(nif.getHardwareAddress());
            }catch (Exception ignore){}

            netInterface.setIndex(nif.getIndex());
            netInterface.setMTU(nif.getMTU());
            netInterface.setName(nif.getName());

            // Each flag is sent as its NetFlag ordinal, so the enum's declaration order defines
            // the numbers the native side receives.
            if(nif.isLoopback()){
                netInterface.addFlag(NetFlag.NetFlagLoopback.ordinal());
            }
            if(nif.isPointToPoint()){
                netInterface.addFlag(NetFlag.NetFlagPointToPoint.ordinal());
            }
            if(nif.isUp()){
                netInterface.addFlag(NetFlag.NetFlagUp.ordinal());
            }
            if(nif.supportsMulticast()){
                netInterface.addFlag(NetFlag.NetFlagMulticast.ordinal());
            }

            NetAddrs addrs = Cymetix.newNetAddrs();

            for(InterfaceAddress interfaceAddress : nif.getInterfaceAddresses()){
                String addr = interfaceAddress.getAddress().getHostAddress() + "/" + interfaceAddress.getNetworkPrefixLength();
                addrs.appendAddr(addr);
            }

            netInterface.setAddrs(addrs);

            interfaces.append(netInterface);
        }

        return interfaces;
    }

    public enum NetFlag {
        NetFlagUp, // interface is up
        NetFlagBroadcast, // interface supports broadcast access capability
        NetFlagLoopback, // interface is a loopback interface
        NetFlagPointToPoint, // interface belongs to a point-to-point link
        NetFlagMulticast, // interface supports multicast access capability
    }
}
