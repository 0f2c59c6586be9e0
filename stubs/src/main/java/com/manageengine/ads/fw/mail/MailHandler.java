// Stand-in for the maker's product framework (MailHandler): no registry serves it.
// The stubs module has no mail library (javax.mail), so this stand-in sends nothing: it keeps the messages
// it is asked to send, in the order given, and logs each one.
package com.manageengine.ads.fw.mail;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/** The mail outbox. */
public final class MailHandler {
    private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());
    private static final List<JSONObject> MESSAGES = new ArrayList<>();

    private MailHandler() {
    }

    /** True: the outbox always takes messages. */
    public static boolean isMailConfigured() {
        return true;
    }

    /** The messages kept so far (a copy). */
    public static synchronized List<JSONObject> getKeptMessages() {
        return new ArrayList<>(MESSAGES);
    }

    static synchronized void keep(JSONObject message) {
        MESSAGES.add(message);
        LOGGER.info("Mail kept, not sent (no mail library in the stand-in): " + message);
    }
}
