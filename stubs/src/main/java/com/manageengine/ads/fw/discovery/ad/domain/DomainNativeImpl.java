// Stand-in for the maker's product framework (DomainNativeImpl): no registry serves it.
package com.manageengine.ads.fw.discovery.ad.domain;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Reads a domain's details from Active Directory over LDAP (JNDI). The domain settings: DOMAIN_NAME (DNS name),
 * DOMAIN_CONTROLLER_LIST (host or host:port names, tried in order; the DNS name when empty), SSL ("true": ldaps,
 * port 636 by default, else port 389), IS_AUTHENTICATION_REQUIRED, USER_DISTINGUISHED_NAME and PASSWORD (simple bind;
 * anonymous otherwise).
 */
public class DomainNativeImpl {
    public static final String NOT_OPERATIONAL = "ads.domain_confg.native.failure.given_servers_not_opertional";
    public static final String WRONG_CREDENTIALS = "ads.domain_confg.native.failure.username/password.wrong";
    public static final String NO_PRIVILEGE = "ads.domain_confg.native.failure.user/system.no_adminprivilege";
    public static final String CONFIGURED = "ads.domain_confg.native.success.configured";

    public DomainNativeImpl() {
    }

    /**
     * The settings given plus what the directory tells: DEFAULT_NAMING_CONTEXT, CONFIGURATION_NAMING_CONTEXT,
     * SCHEMA_NAMING_CONTEXT, ROOT_DOMAIN_NAMING_CONTEXT, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME (the NetBIOS name from the
     * domain's crossRef; else the one given; else the first DNS label), FOREST_NAME, DOMAIN_FUNCTIONAL_LEVEL,
     * ADMIN_STATUS and STATUS_MESSAGE, and DOMAIN_CONTROLLER_LIST as a list of names.
     *
     * @throws Exception with message {@link #NOT_OPERATIONAL} when no controller answers, {@link #WRONG_CREDENTIALS}
     *                   when the bind is refused
     */
    public Properties getDomainDetails(Properties domain) throws Exception {
        Properties out = new Properties();
        out.putAll(domain);
        out.put("DOMAIN_CONTROLLER_LIST", controllers(domain));
        LdapContext ctx = connect(domain);
        try {
            Attributes root = ctx.getAttributes("", new String[]{"defaultNamingContext", "namingContexts",
                    "configurationNamingContext", "schemaNamingContext", "rootDomainNamingContext", "domainFunctionality",
                    "subschemaSubentry"});
            String domainName = domain.getProperty("DOMAIN_NAME", "");
            String defaultNc = value(root, "defaultNamingContext");
            if (defaultNc == null) {
                String derived = dnsToDn(domainName);
                List<String> contexts = values(root.get("namingContexts"));
                defaultNc = contexts.stream().filter(c -> c.equalsIgnoreCase(derived)).findFirst()
                        .orElse(contexts.isEmpty() ? derived : contexts.get(0));
            }
            String configNc = value(root, "configurationNamingContext");
            String rootNc = value(root, "rootDomainNamingContext");
            rootNc = rootNc == null ? defaultNc : rootNc;
            String schemaNc = value(root, "schemaNamingContext");
            schemaNc = schemaNc == null ? value(root, "subschemaSubentry") : schemaNc;
            out.put("DEFAULT_NAMING_CONTEXT", defaultNc);
            out.put("ROOT_DOMAIN_NAMING_CONTEXT", rootNc);
            putIfSet(out, "CONFIGURATION_NAMING_CONTEXT", configNc);
            putIfSet(out, "SCHEMA_NAMING_CONTEXT", schemaNc);
            putIfSet(out, "DOMAIN_FUNCTIONAL_LEVEL", value(root, "domainFunctionality"));
            String dnsName = dnToDns(defaultNc);
            dnsName = dnsName.isEmpty() ? domainName : dnsName;
            out.put("DOMAIN_DNS_NAME", dnsName);
            String forest = dnToDns(rootNc);
            out.put("FOREST_NAME", forest.isEmpty() ? dnsName : forest);
            String flat = configNc == null ? null : netbiosName(ctx, configNc, defaultNc);
            if (flat == null) {
                flat = domain.getProperty("DOMAIN_FLAT_NAME");
            }
            if (flat == null || flat.isEmpty()) {
                flat = dnsName.split("\\.")[0].toUpperCase(Locale.ROOT);
            }
            out.put("DOMAIN_FLAT_NAME", flat);
            try {
                ctx.getAttributes(defaultNc, new String[]{"objectClass"});
                out.put("ADMIN_STATUS", "true");
                out.put("STATUS_MESSAGE", CONFIGURED);
            } catch (NoPermissionException e) {
                out.put("ADMIN_STATUS", "false");
                out.put("STATUS_MESSAGE", NO_PRIVILEGE);
            }
        } finally {
            ctx.close();
        }
        return out;
    }

    /**
     * An LDAP connection to the first controller of the domain that answers (see the class comment for the keys).
     *
     * @throws Exception with message {@link #NOT_OPERATIONAL} or {@link #WRONG_CREDENTIALS}
     */
    public static LdapContext connect(Properties domain) throws Exception {
        boolean ssl = "true".equalsIgnoreCase(domain.getProperty("SSL"));
        boolean auth = "true".equalsIgnoreCase(String.valueOf(domain.get("IS_AUTHENTICATION_REQUIRED")));
        String user = domain.getProperty("USER_DISTINGUISHED_NAME");
        if (user == null || user.isEmpty()) {
            user = domain.getProperty("USER_NAME");
        }
        NamingException last = null;
        for (String dc : controllers(domain)) {
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + hostPort(dc, ssl ? 636 : 389));
            env.put(Context.REFERRAL, "ignore");
            env.put("com.sun.jndi.ldap.connect.timeout", "10000");
            env.put("com.sun.jndi.ldap.read.timeout", "120000");
            env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
            if (auth && user != null && !user.isEmpty()) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, user);
                env.put(Context.SECURITY_CREDENTIALS, String.valueOf(domain.get("PASSWORD")));
            } else {
                env.put(Context.SECURITY_AUTHENTICATION, "none");
            }
            try {
                return new InitialLdapContext(env, null);
            } catch (AuthenticationException e) {
                throw new Exception(WRONG_CREDENTIALS, e);
            } catch (NamingException e) {
                last = e;
            }
        }
        throw new Exception(NOT_OPERATIONAL, last);
    }

    /** The controller names: DOMAIN_CONTROLLER_LIST (a list of names or of Properties with DOMAIN_CONTROLLER_NAME, or
     * comma-separated text), else the domain's DNS name. */
    public static ArrayList<String> controllers(Properties domain) {
        ArrayList<String> list = new ArrayList<>();
        Object dcs = domain.get("DOMAIN_CONTROLLER_LIST");
        Collection<?> items = dcs instanceof Collection ? (Collection<?>) dcs
                : dcs == null ? List.of() : List.of((Object[]) dcs.toString().split(","));
        for (Object o : items) {
            String name = o instanceof Properties ? ((Properties) o).getProperty("DOMAIN_CONTROLLER_NAME") : o == null ? null : o.toString();
            if (name != null && !name.trim().isEmpty() && !list.contains(name.trim())) {
                list.add(name.trim());
            }
        }
        String dns = domain.getProperty("DOMAIN_NAME");
        if (list.isEmpty() && dns != null && !dns.isEmpty()) {
            list.add(dns);
        }
        return list;
    }

    /** "DC=a,DC=b" for "a.b". */
    public static String dnsToDn(String dns) {
        StringBuilder sb = new StringBuilder();
        for (String label : dns.split("\\.")) {
            if (!label.isEmpty()) {
                sb.append(sb.length() == 0 ? "" : ",").append("DC=").append(label);
            }
        }
        return sb.toString();
    }

    /** "a.b" for "...,DC=a,DC=b" (the DC components in order); empty when there are none. */
    public static String dnToDns(String dn) {
        StringBuilder sb = new StringBuilder();
        try {
            List<Rdn> rdns = new LdapName(dn).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                if ("DC".equalsIgnoreCase(rdns.get(i).getType())) {
                    sb.append(sb.length() == 0 ? "" : ".").append(rdns.get(i).getValue());
                }
            }
        } catch (NamingException | RuntimeException e) {
            return "";
        }
        return sb.toString();
    }

    private static String netbiosName(LdapContext ctx, String configNc, String defaultNc) {
        SearchControls sc = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[]{"nETBIOSName"}, false, false);
        try {
            NamingEnumeration<SearchResult> res = ctx.search("CN=Partitions," + configNc,
                    "(&(objectClass=crossRef)(nCName={0}))", new Object[]{defaultNc}, sc);
            try {
                while (res.hasMore()) {
                    String name = value(res.next().getAttributes(), "nETBIOSName");
                    if (name != null) {
                        return name;
                    }
                }
            } finally {
                res.close();
            }
        } catch (NamingException e) {
            return null;
        }
        return null;
    }

    private static String hostPort(String dc, int defaultPort) {
        int colon = dc.lastIndexOf(':');
        return colon > 0 && dc.indexOf(']') < colon && dc.substring(colon + 1).matches("\\d+") ? dc : dc + ":" + defaultPort;
    }

    private static String value(Attributes attrs, String name) throws NamingException {
        Attribute a = attrs.get(name);
        return a == null || a.size() == 0 ? null : String.valueOf(a.get());
    }

    private static List<String> values(Attribute a) throws NamingException {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            list.add(String.valueOf(a.get(i)));
        }
        return list;
    }

    private static void putIfSet(Properties p, String key, String value) {
        if (value != null) {
            p.put(key, value);
        }
    }
}
