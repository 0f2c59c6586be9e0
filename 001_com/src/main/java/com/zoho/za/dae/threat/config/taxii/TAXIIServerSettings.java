package com.zoho.za.dae.threat.config.taxii;

import java.net.MalformedURLException;
import java.net.URL;

/** Connection settings of one TAXII server (a row of ThreatServers, or a URL being tried from the settings page). */
public class TAXIIServerSettings {
    public final Long serverId;
    public final String serverName;
    public final URL serverURL;
    public final String username;
    public final String password;

    public TAXIIServerSettings(String url, String username, String password) throws MalformedURLException {
        this(null, url, url, username, password);
    }

    public TAXIIServerSettings(Long serverId, String serverName, String url, String username, String password) throws MalformedURLException {
        this.serverId = serverId;
        this.serverName = serverName;
        this.serverURL = new URL(url);
        this.username = username;
        this.password = password;
    }
}
