// Stand-in for the maker's product framework (MailAction): no registry serves it.
package com.manageengine.ads.fw.mail;

import org.json.JSONObject;

/** Sends mail: hands the message (SUBJECT, MESSAGE, ...) to {@link MailHandler}, which keeps and logs it. */
public final class MailAction {
    private MailAction() {
    }

    public static void sendMail(JSONObject mailProperties) {
        MailHandler.keep(new JSONObject(mailProperties.toString()));
    }
}
