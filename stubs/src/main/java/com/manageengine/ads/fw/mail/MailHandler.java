// Stand-in for the maker's product framework (MailHandler): no registry serves it.
package com.manageengine.ads.fw.mail;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import org.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The product's mail-server settings: the first row of the table MailServerSettings (SERVER_NAME, PORT, USER_NAME,
 * PASSWORD, FROM_MAIL_ID, TO_ADDRESSES, TLS = tls | ssl | none).
 */
public final class MailHandler {
    static final String TABLE = "MailServerSettings";
    static final String[] KEYS = {"SERVER_NAME", "PORT", "USER_NAME", "PASSWORD", "FROM_MAIL_ID", "TO_ADDRESSES", "TLS"};
    private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

    private MailHandler() {
    }

    /** Whether a mail server is named in the settings. */
    public static boolean isMailConfigured() {
        return !settings().optString("SERVER_NAME").trim().isEmpty();
    }

    /** The stored settings as JSON (the keys above, those with a value); empty when none are stored. */
    static JSONObject settings() {
        JSONObject s = new JSONObject();
        try {
            DataObject dobj = CommonUtil.getPersistence().get(TABLE, null);
            Row row = dobj.getFirstRow(TABLE);
            if (row != null) {
                for (String key : KEYS) {
                    Object v = row.get(key);
                    if (v != null) {
                        s.put(key, v.toString());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Could not read the mail-server settings from " + TABLE, e);
        }
        return s;
    }
}
