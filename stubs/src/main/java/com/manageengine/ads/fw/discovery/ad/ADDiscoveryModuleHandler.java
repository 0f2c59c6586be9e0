// Stand-in for the maker's product framework (ADDiscoveryModuleHandler): no registry serves it.
package com.manageengine.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.discovery.ad.domain.DomainNativeImpl;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Discovers a configured domain's controllers in the directory and stores them with the domain. */
public final class ADDiscoveryModuleHandler {
    private static final Logger LOGGER = Logger.getLogger(ADDiscoveryModuleHandler.class.getName());

    private ADDiscoveryModuleHandler() {
    }

    /**
     * Reads the computers of "OU=Domain Controllers" below the domain's naming context (their dNSHostName, else name)
     * and stores them as the domain's controllers: after the stored ones, or with {@code replace} instead of them
     * (when any were found). The domain settings are those DomainNativeImpl reads; the domain must be configured.
     */
    public static void updateDomainModules(Properties domain, boolean replace) {
        String domainName = domain.getProperty("DOMAIN_NAME");
        try {
            JSONObject stored = ADSDomainHandler.getDomainDetails(domainName);
            if (stored.length() == 0) {
                LOGGER.warning("Domain " + domainName + " is not configured; its controllers are not discovered");
                return;
            }
            Properties settings = new Properties();
            settings.putAll(domain);
            if (!settings.containsKey("DOMAIN_CONTROLLER_LIST")) {
                settings.put("DOMAIN_CONTROLLER_LIST", ADSDomainHandler.getDCList(domainName));
            }
            String base = stored.optString("DEFAULT_NAMING_CONTEXT", DomainNativeImpl.dnsToDn(stored.optString("DOMAIN_DNS_NAME", domainName)));
            List<String> found = new ArrayList<>();
            LdapContext ctx = DomainNativeImpl.connect(settings);
            try {
                SearchControls sc = new SearchControls(SearchControls.ONELEVEL_SCOPE, 0, 0, new String[]{"dNSHostName", "name", "cn"}, false, false);
                NamingEnumeration<SearchResult> res = ctx.search("OU=Domain Controllers," + base, "(objectClass=computer)", sc);
                while (res.hasMore()) {
                    Attributes a = res.next().getAttributes();
                    String name = first(a, "dNSHostName", "name", "cn");
                    if (name != null && !found.contains(name)) {
                        found.add(name);
                    }
                }
                res.close();
            } catch (NameNotFoundException e) {
                LOGGER.info("No Domain Controllers container below " + base);
            } finally {
                ctx.close();
            }
            store(stored.getLong("DOMAIN_ID"), found, replace);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not discover the controllers of " + domainName, e);
        }
    }

    private static void store(Long domainId, List<String> found, boolean replace) throws Exception {
        String table = ADSDomainHandler.tableDCName;
        Criteria ofDomain = new Criteria(Column.getColumn(table, "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
        Persistence p = CommonUtil.getPersistence();
        DataObject dobj = p.get(table, ofDomain);
        List<String> names = new ArrayList<>();
        long priority = 0;
        for (Iterator<?> it = dobj.getRows(table); it.hasNext(); ) {
            Row r = (Row) it.next();
            names.add(String.valueOf(r.get("DOMAIN_CONTROLLER_NAME")).toLowerCase());
            Object prio = r.get("PRIORITY_ID");
            priority = prio instanceof Number ? Math.max(priority, ((Number) prio).longValue()) : priority;
        }
        if (replace && !found.isEmpty()) {
            p.delete(ofDomain);
            dobj = p.constructDataObject();
            names.clear();
            priority = 0;
        }
        for (String name : found) {
            if (!names.contains(name.toLowerCase())) {
                Row r = new Row(table);
                r.set("DOMAIN_ID", domainId);
                r.set("DOMAIN_CONTROLLER_NAME", name);
                r.set("PRIORITY_ID", ++priority);
                dobj.addRow(r);
                names.add(name.toLowerCase());
            }
        }
        p.update(dobj);
    }

    private static String first(Attributes a, String... names) throws Exception {
        for (String n : names) {
            Attribute at = a.get(n);
            if (at != null && at.size() > 0) {
                return String.valueOf(at.get());
            }
        }
        return null;
    }
}
