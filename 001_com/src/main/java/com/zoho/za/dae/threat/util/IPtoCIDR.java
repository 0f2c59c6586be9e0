/*
 * Converts between dotted IPv4 text and its 32-bit number held in a long, and splits an address
 * range into CIDR blocks using those numbers.
 */
package com.zoho.za.dae.threat.util;

import java.util.ArrayList;

/** IPv4 addresses as numbers, and IPv4 ranges as the fewest CIDR blocks that cover them. */
public final class IPtoCIDR {
    private IPtoCIDR() {
    }

    public static Long ip2long(String ip) {
        String[] octets = ip.trim().split("\\.");
        if (octets.length != 4) {
            throw new NumberFormatException("Not an IPv4 address: " + ip);
        }
        long value = 0;
        for (String octet : octets) {
            int part = Integer.parseInt(octet);
            if (part < 0 || part > 255) {
                throw new NumberFormatException("Not an IPv4 address: " + ip);
            }
            value = (value << 8) | part;
        }
        return value;
    }

    public static String long2ip(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static ArrayList<String> ipRange2cidr(String startIp, String endIp) {
        long start = ip2long(startIp);
        long end = ip2long(endIp);
        ArrayList<String> cidrs = new ArrayList<>();
        while (start <= end) {
            // the largest block aligned at start that does not pass end
            int prefix = 32;
            while (prefix > 0) {
                // size is the block of the next shorter prefix; the prefix shrinks while that
                // block starts at start and ends at or before end.
                long size = 1L << (33 - prefix);
                if ((start & (size - 1)) != 0 || start + size - 1 > end) {
                    break;
                }
                prefix--;
            }
            cidrs.add(long2ip(start) + "/" + prefix);
            start += 1L << (32 - prefix);
        }
        return cidrs;
    }
}
