package com.zoho.za.dae.threat.constants.creator;

/**
 * The built-in ("creator") threat feed files, one indicator a line; ThreatUtil.getFileType maps each name to its
 * tree kind (a name with "ip": IPs, with "sub": IP ranges, else URLs and domains).
 */
public final class CreatorConstants {
    public static final String[] FILE_NAME = {"malicious_ip.txt", "malicious_subnet.txt", "malicious_url.txt"};

    private CreatorConstants() {
    }
}
