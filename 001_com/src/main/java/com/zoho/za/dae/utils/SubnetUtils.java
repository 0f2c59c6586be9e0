package com.zoho.za.dae.utils;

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
        String[] octets = address.trim().split("\\.");
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + address);
        }
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + address);
            }
            value = (value << 8) | part;
        }
        return value;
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
            return format(low());
        }

        public String getHighAddress() {
            return format(high());
        }

        public long asInteger(String address) {
            return toInteger(address);
        }

        private String format(long value) {
            return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
        }
    }
}
