package com.zoho.za.dae.utils;

import com.zoho.za.dae.threat.util.IPtoCIDR;

/**
 * IPv4 CIDR arithmetic for the threat stores, in the form of commons-net's SubnetUtils but with numbers as long
 * (the stores key their IP range trees by Long) and a public {@link #toInteger(String)}.
 */
public class SubnetUtils {
    private final long network;
    private final long broadcast;
    private boolean inclusiveHostCount;

    /** @param cidrNotation an address and a prefix length, as 192.168.0.1/24 */
    public SubnetUtils(String cidrNotation) {
        int slash = cidrNotation.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidrNotation);
        }
        int prefix = Integer.parseInt(cidrNotation.substring(slash + 1).trim());
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("Not a CIDR notation: " + cidrNotation);
        }
        long netmask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        long address = toInteger(cidrNotation.substring(0, slash));
        network = address & netmask;
        broadcast = network | (~netmask & 0xFFFFFFFFL);
    }

    /** Whether the network and broadcast addresses count as hosts (the low and high address). */
    public void setInclusiveHostCount(boolean inclusiveHostCount) {
        this.inclusiveHostCount = inclusiveHostCount;
    }

    public long toInteger(String address) {
        return IPtoCIDR.ip2long(address); // a NumberFormatException (an IllegalArgumentException) for no IPv4 address
    }

    public SubnetInfo getInfo() {
        return new SubnetInfo();
    }

    public final class SubnetInfo {
        private SubnetInfo() {
        }

        private long low() {
            return inclusiveHostCount ? network : broadcast - network > 1 ? network + 1 : 0;
        }

        private long high() {
            return inclusiveHostCount ? broadcast : broadcast - network > 1 ? broadcast - 1 : 0;
        }

        public String getLowAddress() {
            return IPtoCIDR.long2ip(low());
        }

        public String getHighAddress() {
            return IPtoCIDR.long2ip(high());
        }

        public long asInteger(String address) {
            return toInteger(address);
        }
    }
}
