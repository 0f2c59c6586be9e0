// Stand-in for the maker's product framework (ADSAuthenticatorUtil): no registry serves it.
package com.manageengine.ads.fw.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;

/** Account locks: an account whose AaaUserStatus STATUS is not ACTIVE cannot sign in. */
public final class ADSAuthenticatorUtil {
    private ADSAuthenticatorUtil() {
    }

    /** Makes the built-in administrator accounts (login name "admin") ACTIVE again. */
    public static void unblockAdminAccount() throws Exception {
        Persistence p = CommonUtil.getPersistence();
        Iterator<?> it = p.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", QueryConstants.EQUAL, false)).getRows("AaaLogin");
        while (it.hasNext()) {
            Object userId = ((Row) it.next()).get("USER_ID");
            UpdateQueryImpl q = new UpdateQueryImpl("AaaUserStatus");
            q.setCriteria(new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
            q.setUpdateColumn("STATUS", "ACTIVE");
            p.update(q);
        }
    }
}
