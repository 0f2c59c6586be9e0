// Stand-in for the maker's product framework (ADSyncHandler): no registry serves it.
package com.manageengine.ads.fw.adsync;

import com.manageengine.ads.fw.discovery.ad.domain.DomainNativeImpl;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the objects of a domain from Active Directory over LDAP (JNDI, paged search below the domain's
 * DEFAULT_NAMING_CONTEXT) and hands them to an {@link ADSyncInterface}. Object types: user, group, groupMember (groups
 * with their members), computer; any other type is searched as that object class. Each object is delivered as
 * attribute name to an ArrayList of text values: objectGUID as a GUID string, objectSid as an S-1-.. string,
 * whenCreated / whenChanged (or createTimestamp / modifyTimestamp) as epoch milliseconds, isDeleted TRUE as "1",
 * distinguishedName and name always present, and for groupMember the members under "member;range=1-1". Full and
 * incremental syncs both read every object of the type.
 */
public final class ADSyncHandler {
    private static final Logger LOGGER = Logger.getLogger(ADSyncHandler.class.getName());
    private static final int PAGE_SIZE = 500;
    private static final String MEMBERS = "member;range=1-1";

    private ADSyncHandler() {
    }

    /**
     * Synchronises the object types of the domain (settings as DomainNativeImpl reads them, with DOMAIN_NAME and
     * DEFAULT_NAMING_CONTEXT) into the receiver; with {@code inNewThread} in a thread of its own.
     */
    public static void synchronizeData(Properties domain, String[] objectTypes, boolean inNewThread, boolean isFullSync, ADSyncInterface receiver) {
        Runnable run = () -> synchronize(domain, objectTypes, isFullSync, receiver);
        if (inNewThread) {
            new Thread(run, "ADSync-" + domain.getProperty("DOMAIN_NAME")).start();
        } else {
            run.run();
        }
    }

    private static void synchronize(Properties domain, String[] objectTypes, boolean isFullSync, ADSyncInterface receiver) {
        String domainName = domain.getProperty("DOMAIN_NAME");
        receiver.initialize(domainName, new ArrayList<>(Arrays.asList(objectTypes)), isFullSync);
        LdapContext ctx = null;
        try {
            ctx = DomainNativeImpl.connect(domain);
            String base = domain.getProperty("DEFAULT_NAMING_CONTEXT");
            if (base == null || base.isEmpty()) {
                Attribute dnc = ctx.getAttributes("", new String[]{"defaultNamingContext"}).get("defaultNamingContext");
                base = dnc != null ? dnc.get().toString() : DomainNativeImpl.dnsToDn(domainName);
            }
            for (String type : objectTypes) {
                if (receiver.isCompleted()) {
                    break;
                }
                ArrayList<String> attributes = new ArrayList<>(Arrays.asList("*", "createTimestamp", "modifyTimestamp"));
                String filter = receiver.initialize(type, isFullSync, filterOf(type), attributes);
                try {
                    search(ctx, base, filter == null || filter.isEmpty() ? filterOf(type) : filter, attributes, type, receiver);
                    if (isFullSync) {
                        receiver.handleDeletedObjects(type);
                    }
                } catch (NamingException e) {
                    if (!error(receiver, e)) {
                        receiver.waitForCompletion(type);
                        break;
                    }
                }
                receiver.waitForCompletion(type);
            }
            receiver.postNativeUpdation(new Hashtable<>());
        } catch (Exception e) {
            error(receiver, e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    LOGGER.log(Level.FINE, "Closing the LDAP connection failed", e);
                }
            }
            receiver.waitForCompletion();
        }
    }

    private static void search(LdapContext ctx, String base, String filter, List<String> attributes, String type, ADSyncInterface receiver) throws Exception {
        SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attributes.toArray(new String[0]), false, false);
        byte[] cookie = null;
        int count = 0;
        do {
            ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL)});
            NamingEnumeration<SearchResult> results = ctx.search(base, filter, sc);
            try {
                while (results.hasMore()) {
                    receiver.addRow(toProperties(results.next(), type));
                    count++;
                    if (receiver.isCompleted()) {
                        return;
                    }
                }
            } finally {
                results.close();
            }
            cookie = null;
            Control[] response = ctx.getResponseControls();
            for (int i = 0; response != null && i < response.length; i++) {
                if (response[i] instanceof PagedResultsResponseControl) {
                    cookie = ((PagedResultsResponseControl) response[i]).getCookie();
                }
            }
        } while (cookie != null && cookie.length > 0);
        ctx.setRequestControls(null);
        LOGGER.info("ADSync: " + count + " " + type + " objects read below " + base);
    }

    private static String filterOf(String type) {
        switch (type.toLowerCase(Locale.ROOT)) {
            case "user":
                return "(&(objectClass=person)(!(objectClass=computer))(!(objectClass=contact)))";
            case "group":
            case "groupmember":
                return "(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))";
            default:
                return "(objectClass=" + type + ")";
        }
    }

    private static Properties toProperties(SearchResult sr, String type) throws NamingException {
        Properties p = new Properties();
        NamingEnumeration<? extends Attribute> attrs = sr.getAttributes().getAll();
        while (attrs.hasMore()) {
            Attribute a = attrs.next();
            String id = a.getID();
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                values.add(text(id, a.get(i)));
            }
            String lower = id.toLowerCase(Locale.ROOT);
            if (lower.equals("member") || lower.startsWith("member;range=") || lower.equals("uniquemember")) {
                if ("groupmember".equalsIgnoreCase(type)) {
                    addAll(p, MEMBERS, values);
                    continue;
                }
                id = lower.equals("uniquemember") ? id : "member";
            } else if (lower.equals("createtimestamp") || lower.equals("modifytimestamp")) {
                String adName = lower.equals("createtimestamp") ? "whenCreated" : "whenChanged";
                if (!p.containsKey(adName)) {
                    p.put(adName, values);
                }
                continue;
            } else if (lower.equals("whencreated") || lower.equals("whenchanged")) {
                id = lower.equals("whencreated") ? "whenCreated" : "whenChanged";
            }
            p.put(id, values);
        }
        String dn = sr.getNameInNamespace();
        p.putIfAbsent("distinguishedName", new ArrayList<>(List.of(dn)));
        if (!p.containsKey("name")) {
            try {
                LdapName name = new LdapName(dn);
                p.put("name", new ArrayList<>(List.of(name.getRdn(name.size() - 1).getValue().toString())));
            } catch (NamingException | IndexOutOfBoundsException e) {
                p.put("name", new ArrayList<>(List.of(dn)));
            }
        }
        if ("groupmember".equalsIgnoreCase(type)) {
            p.putIfAbsent(MEMBERS, new ArrayList<String>());
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    private static void addAll(Properties p, String key, ArrayList<String> values) {
        ((ArrayList<String>) p.computeIfAbsent(key, k -> new ArrayList<String>())).addAll(values);
    }

    private static String text(String attribute, Object value) {
        String lower = attribute.toLowerCase(Locale.ROOT);
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            if (lower.equals("objectguid") && b.length == 16) {
                return guid(b);
            }
            if (lower.equals("objectsid") && b.length >= 8) {
                return sid(b);
            }
            StringBuilder hex = new StringBuilder();
            for (byte x : b) {
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        }
        String s = String.valueOf(value);
        if (lower.equals("whencreated") || lower.equals("whenchanged") || lower.equals("createtimestamp") || lower.equals("modifytimestamp")) {
            return millis(s);
        }
        if (lower.equals("isdeleted")) {
            return "TRUE".equalsIgnoreCase(s) ? "1" : "0";
        }
        return s;
    }

    /** The GUID in its registry form (the first three groups little-endian). */
    private static String guid(byte[] b) {
        int[] order = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};
        StringBuilder sb = new StringBuilder();
        for (int i : order) {
            sb.append(i < 0 ? "-" : String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    private static String sid(byte[] b) {
        StringBuilder sb = new StringBuilder("S-").append(b[0] & 0xff);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (b[i] & 0xff);
        }
        sb.append('-').append(authority);
        int count = b[1] & 0xff;
        for (int i = 0; i < count && 8 + 4 * i + 3 < b.length; i++) {
            int o = 8 + 4 * i;
            long sub = (b[o] & 0xffL) | (b[o + 1] & 0xffL) << 8 | (b[o + 2] & 0xffL) << 16 | (b[o + 3] & 0xffL) << 24;
            sb.append('-').append(sub);
        }
        return sb.toString();
    }

    /** Epoch milliseconds of an LDAP generalized time (yyyyMMddHHmmss[.f][Z]); the text itself when it is not one. */
    private static String millis(String generalized) {
        String digits = generalized.length() >= 14 ? generalized.substring(0, 14) : generalized;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return String.valueOf(f.parse(digits).getTime());
        } catch (ParseException e) {
            return generalized;
        }
    }

    /** Tells the receiver about the failure; whether it wants the sync to go on. */
    private static boolean error(ADSyncInterface receiver, Exception e) {
        String message;
        if (DomainNativeImpl.NOT_OPERATIONAL.equals(e.getMessage())) {
            message = "ads.adsync.error.servers_not_operational";
        } else if (DomainNativeImpl.WRONG_CREDENTIALS.equals(e.getMessage())) {
            message = "ads.adsync.error.invalid_user_pwd: " + DomainNativeImpl.WRONG_CREDENTIALS;
        } else if (e instanceof NoPermissionException) {
            message = "ads.adsync.error.no_read_permission";
        } else if (e instanceof AuthenticationNotSupportedException) {
            message = "ads.adsync.error.authentication_problem";
        } else {
            message = String.valueOf(e);
        }
        LOGGER.log(Level.WARNING, "ADSync failed: " + message, e);
        Properties error = new Properties();
        error.setProperty("ERROR_MESSAGE", message);
        return receiver.handleError(error);
    }
}
