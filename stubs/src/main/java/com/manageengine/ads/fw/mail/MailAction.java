// Stand-in for the maker's product framework (MailAction): no registry serves it.
package com.manageengine.ads.fw.mail;

import org.json.JSONObject;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Sends one mail over SMTP. The mail: SUBJECT, MESSAGE, optional TO_ADDRESSES (comma-separated), FROM_MAIL_ID and
 * ENABLE_HTML_FORMAT. The server: SERVER_NAME, PORT (25 by default), USER_NAME and PASSWORD (log in when both are
 * set), TLS (tls: STARTTLS required; ssl: SMTPS), FROM_MAIL_ID and TO_ADDRESSES (used when the mail names none);
 * taken from the settings given, else from the stored settings ({@link MailHandler}). A mail that is not sent
 * throws an IllegalStateException.
 */
public final class MailAction {
    private static final Logger LOGGER = Logger.getLogger(MailAction.class.getName());

    private MailAction() {
    }

    public static void sendMail(JSONObject mail) {
        sendMail(mail, MailHandler.settings());
    }

    public static void sendMail(JSONObject mail, JSONObject server) {
        String host = server.optString("SERVER_NAME").trim();
        if (host.isEmpty()) {
            throw new IllegalStateException("Mail not sent: no mail server is configured");
        }
        String port = server.optString("PORT").trim();
        port = port.isEmpty() ? "25" : port;
        String user = server.optString("USER_NAME").trim();
        String password = server.optString("PASSWORD");
        boolean auth = !user.isEmpty() && !password.isEmpty();
        String tls = server.optString("TLS").trim();
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        if ("tls".equalsIgnoreCase(tls)) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        } else if ("ssl".equalsIgnoreCase(tls)) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        String from = first(mail.optString("FROM_MAIL_ID"), server.optString("FROM_MAIL_ID"));
        String to = first(mail.optString("TO_ADDRESSES"), server.optString("TO_ADDRESSES"));
        if (to.isEmpty()) {
            throw new IllegalStateException("Mail not sent: no recipient");
        }
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            if (from.isEmpty()) {
                msg.setFrom();
            } else {
                msg.setFrom(new InternetAddress(from));
            }
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
            msg.setSubject(mail.optString("SUBJECT"), "UTF-8");
            String text = mail.optString("MESSAGE");
            if (mail.optBoolean("ENABLE_HTML_FORMAT")) {
                msg.setContent(text, "text/html; charset=UTF-8");
            } else {
                msg.setText(text, "UTF-8");
            }
            msg.setSentDate(new Date());
            if (auth) {
                Transport.send(msg, user, password);
            } else {
                Transport.send(msg);
            }
            LOGGER.info("Mail sent to " + to + " through " + host + ":" + port);
        } catch (MessagingException e) {
            throw new IllegalStateException("Mail not sent through " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    private static String first(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a.trim() : b == null ? "" : b.trim();
    }
}
