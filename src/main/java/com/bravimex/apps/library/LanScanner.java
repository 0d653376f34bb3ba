package com.bravimex.apps.library;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This device's address on its local network.
 */
public class LanScanner {

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null. The system
     * property lanscanner.address, when set, is answered instead.
     */
    public static String getLocalIp() {
        String configured = System.getProperty("lanscanner.address");
        if (configured != null) {
            return configured;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
