/*
 * Builds and sends MIME email through JavaMail, keeping every setting and the message under
 * construction in instance fields. Callers set addresses, subject, host, credentials and security
 * through setters, then call initialize(), which turns those settings into a Session and an empty
 * MimeMessage. One constructMessage overload then fills the headers and a multipart body made from
 * a text file, an optional HTML alternative, an optional forwarded message and any queued
 * attachment paths. A sendIt overload transmits it, records its Message-ID and size, and appends a
 * copy to a store folder when a record folder is set. clearAll() resets most fields so one
 * instance can send again.
 */
package com.zoho.za.ueba.server.general;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * An instance is stateful and handles one message at a time. initialize() must run before any
 * constructMessage or sendIt call that uses the msg field, because msg and session are null until
 * then and become null again after clearAll(). Attachment paths accumulate across calls until
 * clearAll() replaces the vector.
 */
public class Mailer {

    /**
     * Holds the encoded file name of the last attachment part built; each attachFile or
     * attachFiles loop overwrites it.
     */
    private String fname;
    /**
     * Charset used for the subject, every text body part and the forwarded message part type.
     */
    private String defaultCharset = "UTF-8";
    private String toAddress = "";
    private String mailSubject = "";
    private String fromAddress = "";
    private String ccAddress = "";
    private String bccAddress = "";
    private String dateTime = "";
    /**
     * When non-empty, keepCopy opens the store from this URL instead of from sendProtocol, host
     * and credentials.
     */
    private String mailURL = "";
    private String mailHost = null;
    /**
     * Written as the X-Mailer header by the constructMessage overloads; clearAll restores this
     * default.
     */
    private String mailer = "AdventNet Mailer";
    private String priority = null;
    private String inReplyTo = null;
    private String replyTo = null;
    /**
     * Message-ID of the last message that a sendIt overload delivered without a
     * SendFailedException.
     */
    private String sentId = null;
    /**
     * Message size divided by 1000, so a 5300-byte message gives 5.3; if the library reports -1
     * for an unknown size, this becomes -0.001.
     */
    private float sizeOfMail = 0;
    /**
     * Also used by keepCopy as the store protocol name when mailURL is empty.
     */
    private String sendProtocol = "smtp";
    /**
     * SMTP authentication is enabled in initialize only when both userName and password are
     * non-null, and only then does the no-argument sendIt connect with them.
     */
    private String userName	= null;
    private String password	= null;
    /**
     * When non-null, a successful send is followed by keepCopy, which appends msg to the folder of
     * this name.
     */
    private String recordFolder = null;
    /**
     * Path of the text file whose contents become the plain body in the file-based
     * constructMessage overloads; with the empty default, FileReader throws FileNotFoundException.
     */
    private String subjectFile = "";
    /**
     * When non-null, the text body and this file are paired in a multipart/alternative part.
     */
    private String htmlFilePath = null;
    /**
     * When true at initialize time, the session prints protocol traces.
     */
    boolean debug = false;
    /**
     * Created by initialize, filled by constructMessage and sent by sendIt; it is null before
     * initialize and after clearAll.
     */
    private MimeMessage msg = null;
    /**
     * The forwarding constructMessage overloads take their message as an argument and do not read
     * this field.
     */
    private Message msgForFwd = null;
    private Session session	= null;
    /**
     * Holds attachment file paths as Strings. The field is public and getAttachment returns this
     * same Vector, so outside changes affect the next message built.
     */
    public Vector attachment	= new Vector();
    /**
     * Controls whether the attachFile overloads set text on the first body part.
     */
    private boolean newMail	= true;
    private int attachCount	= 0;
    /**
     * Accumulates invalid-address text in the boolean sendIt overloads; it is read through
     * getErrorString.
     */
    private String errorString = "";
    /**
     * HTML-formatted failure summary built when a SendFailedException occurs; the String sendIt
     * overloads return it as their result.
     */
    private String errorString1 = null;
    private String tableName = null;
    /**
     * The value NoAutoReply is a sentinel that means no extra text; any other value is appended
     * after the body by the attachFile overloads.
     */
    private String autoReplyTxt = "NoAutoReply";
    private String filSep = System.getProperty("file.separator");
    /**
     * Filled by the constructor from the local host lookup; it stays null if that lookup fails.
     */
    private InetAddress ia;
    /**
     * Value of the X-Comments header.
     */
    private String xComments = "No Comments";
    private String sendersName = "";
    private String smtpPort;
    /**
     * Compared case-insensitively in initialize: tls selects STARTTLS, ssl selects an SSL socket,
     * and any other value, including null, leaves the connection plain.
     */
    private String smtpTLS;
   
    /**
     * Used only for the TLS and SSL info messages; errors go to LogWriter.
     */
    private static final Logger LOGGER = Logger.getLogger(Mailer.class.getName());
    public String getTLS(){
        return smtpTLS;
    }
    
    public void setTLS(String tls){
        smtpTLS = tls;
    }
    
    public String getSmtpPort(){
        return smtpPort;
    }
    
    public void setSmtpPort(String port){
        smtpPort = port;
    }
    
    public String getErrorString() {
        return errorString;
    }

    public String getSentId() {
        return sentId;
    }

    public float getSizeOfMail() {
        return sizeOfMail;
    }

    /**
     * Reads the Date header from msg. If msg is still null or the header cannot be read, the
     * exception is logged and null is returned.
     */
    public Date getSentDate() {

        Date sentDate = null;
        try {
            sentDate = msg.getSentDate();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e) );
        }
        return sentDate;
    }

    public void settableName(String table) {

        tableName = table;
    }

    public String gettableName() {
        return tableName;
    }

    public void setToAddress(String addr) {

        toAddress = addr;
    }

    public String getToAddress() {

        return toAddress;
    }

    public void setFromAddress(String addr) {

        fromAddress = addr;
    }

    public String getFromAddress() {

        return fromAddress;
    }

    public void setMailSubject(String subj) {

        mailSubject = subj;
    }

    public String getMailSubject() {

        return mailSubject;
    }

    public void setccAddress(String addr) {

        ccAddress = addr;
    }

    public String getccAddress() {
        return ccAddress;
    }

    public void setbccAddress(String addr) {

        bccAddress = addr;
    }

    public String getbccAddress() {

        return bccAddress;
    }

    public void setMessageToForward(Message mf) {

        msgForFwd = mf;
    }

    public Message getMessagToForward() {

        return msgForFwd;
    }

    public Message getMailMessage() {

        return msg;
    }

    public void setMailHost(String host) {

        mailHost = host;
    }

    public String getMailHost() {

        return mailHost;
    }

    public void setMailer(String mlr) {

        mailer = mlr;
    }

    public String getMailer() {

        return mailer;
    }

    public void setPriority(String p) {

        priority = p;
    }

    public String getPriority() {

        return priority;
    }

    public void setInReplyTo(String irt) {

        inReplyTo = irt;
    }

    public String getInReplyTo() {

        return inReplyTo;
    }

    public void setReplyTo(String rt) {

        replyTo = rt;
    }

    public String getReplyTo() {

        return replyTo;
    }

    public void setSendProtocol(String prot) {

        sendProtocol = prot;
    }

    public String getSendProtocol() {

        return sendProtocol;
    }

    public void setUserName(String name) {
        userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public String getPassword() {
        return password;
    }

    public void setRecordFolder(String addr) {

        recordFolder = addr;
    }

    public String getRecordFolder() {

        return recordFolder;
    }

    public void setSubjectFile(String s) {
        subjectFile = s;
    }

    public String getSubjectFile() {
        return subjectFile;
    }   
    
    public void setHtmlFilePath(String s) {
        htmlFilePath = s;
    }

    public String getHtmlFilePath() {
        return htmlFilePath;
    }

    public void setSendersName(String s) {
        sendersName = s;
    }

    public String getSendersName() {
        return sendersName;
    }

    public void setXComments(String s) {
        xComments = s;
    }

    public String getXComments() {
        return xComments;
    }

    /**
     * Stores the buffer's text at call time, so later edits to the buffer do not reach the
     * message.
     */
    public void setAutoReplyText(StringBuffer sbArt) {

        autoReplyTxt = sbArt.toString();
    }
    public void setAutoReplyText(String art) {

        autoReplyTxt = art;
    }

    public String getAutoReplyText() {

        return autoReplyTxt;
    }

    /**
     * Returns the live Vector, not a copy, so adding or removing paths here changes what the next
     * attachFile call attaches.
     */
    public Vector getAttachment() {

        return attachment;
    }

    /**
     * If the local host lookup fails, the error is logged and construction still completes.
     */
    public Mailer() {

        try {
            ia = InetAddress.getLocalHost();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e) );
        }

    }

    /**
     * Restores most fields to their initial values so the instance can build another message;
     * smtpPort, smtpTLS, tableName, xComments, sendersName and defaultCharset keep their values.
     * Because msg and session become null, initialize must run again before the next
     * constructMessage.
     */
    public void clearAll() {

        toAddress = "";
        mailSubject = "";
        fromAddress = "";
        ccAddress = "";
        bccAddress = "";
        dateTime = "";
        mailURL = "";
        mailHost = null;
        mailer = "AdventNet Mailer";
        priority = null;
        inReplyTo = null;
        replyTo = null;
        sentId = null;
        sizeOfMail = 0;
        sendProtocol = "smtp";
        userName = null;
        password = null;
        recordFolder = null;
        htmlFilePath = null;
        subjectFile = "";
        debug = false;
        msg = null;
        msgForFwd = null;
        session = null;
        // A new Vector is created, so a reference obtained earlier from getAttachment no longer
        // affects this instance.
        attachment = new Vector();
        newMail = true;
        attachCount = 0;
        errorString = "";
        errorString1 = null;
        autoReplyTxt = "NoAutoReply";
    }//clearAll

    /**
     * Declared with a void return, so this is an ordinary method, not a constructor, and it is
     * called on an existing instance. Its arguments, in order, are to, from, cc, bcc, protocol,
     * subject, user name, password, host, mailer name and record folder.
     */
    public void Mailer(String t, String f, String c, String b, String p, String s, 
        String u, String pas, String h, String m, String r) {

        setToAddress(t);
        setFromAddress(f);
        setccAddress(c);
        setbccAddress(b);
        setSendProtocol(p);
        setMailSubject(s);
        setUserName(u);
        setPassword(pas);
        setMailHost(h);
        setMailer(m);
        setRecordFolder(r);
    }

    /**
     * Only queues the path. The file is opened later, when the built message is written out, so it
     * must still exist at send time; adding the same path twice attaches it twice.
     */
    public void addFilesToAttach(String s) {

        attachment.addElement(s);
    }

    
    /**
     * Builds the session and a fresh empty message from the current settings, so the setters that
     * affect the connection must be called first. Calling it again discards the previous msg. It
     * returns true in every path that completes.
     */
    public boolean initialize() {

        // Passing system properties as defaults means any JVM-level mail property still applies
        // unless a key is put here; the system table itself is not changed.
        Properties props = new Properties(System.getProperties());

         if (mailHost != null) {
            props.put("mail.smtp.host", mailHost);
        }  
        // Both values are required. For example, a user name with a null password gives auth false
        // and an unauthenticated send.
        if(userName != null && password != null){
            props.put("mail.smtp.auth", "true");
        }else{
            props.put("mail.smtp.auth", "false");
        }
        
        // With sendpartial on, a send to a mix of valid and invalid recipients still delivers to
        // the valid ones. It then reports the rest through SendFailedException, which the sendIt
        // overloads turn into error text.
        props.put("mail.smtp.sendpartial", "true");
        
        // STARTTLS is required as well as enabled, so the send fails rather than continuing
        // unencrypted when the server does not offer it.
        if("tls".equalsIgnoreCase(smtpTLS)){
            LOGGER.log(Level.INFO, "TLS ENABLED");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }else if ("ssl".equalsIgnoreCase(smtpTLS)){
            LOGGER.log(Level.INFO, "SSL ENABLED");
            if (smtpPort != null) {
                props.put("mail.smtp.socketFactory.port", smtpPort);
            }
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
        }
         
        // The port string is passed as given; with no port, JavaMail uses its default SMTP port.
        if(smtpPort != null){
            try {                
                props.put("mail.smtp.port", smtpPort);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
        // getInstance returns a new Session, not the shared default one, so these properties apply
        // only to this instance. No Authenticator is registered; the no-argument sendIt supplies
        // credentials through connect.
        session = Session.getInstance(props, null);

        if (debug) {
            session.setDebug(true);
        }

        // Every constructMessage overload writes into this message.
        msg = new MimeMessage(session);

        return true;

    }

    /**
     * Builds a message whose text is only the auto-reply text, plus the optional HTML alternative
     * and any queued attachments; no body file is read. Every failure is logged and swallowed, so
     * the caller cannot tell whether msg is complete.
     */
    public void constructMessage() {

        try {

            if (fromAddress != "") {
                msg.setFrom(new InternetAddress(getFromAddress()));
            } else {
                // With no arguments, setFrom uses the session's default local address.
                msg.setFrom();
            }
            InternetAddress[] tadd = null;
            try {
                // Parses the comma-separated list strictly. On failure tadd stays null, and
                // setRecipients below removes the To header rather than stopping.
                tadd = InternetAddress.parse(getToAddress(), true);
            } catch (AddressException ade) 
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ade));
            }
            msg.setRecipients(Message.RecipientType.TO, tadd);
            if (ccAddress != "") {
                // Cc and Bcc use lenient parsing. An AddressException here goes to the outer catch
                // and leaves the remaining headers and the body unset.
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getccAddress(), false));
            }
            if (bccAddress != "") {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getbccAddress(), false));
            }
            // The subject is encoded as a UTF-8 encoded word when it holds non-ASCII characters.
            msg.setSubject(getMailSubject(),defaultCharset);
            msg.setText("\n\n" + autoReplyTxt + "\n\n",defaultCharset);
            msg.setHeader("X-Mailer", getMailer());
            if (priority != null) {
                msg.setHeader("X-Priority", getPriority());
            }
            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", getInReplyTo());
            }
            if (replyTo != null) {
                msg.setHeader("Reply-To", getReplyTo());
            }
            if (getXComments() != null) {
                msg.setHeader("X-Comments", getXComments());
            }
            Multipart mp = attachFile();
            msg.setContent(mp);
            msg.setSentDate(new Date());
            // saveChanges updates MIME headers such as Content-Type and Message-ID from the
            // content set above, so it must follow setContent.
            msg.saveChanges();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e) );
        }
    } //end of constructMessage

    /**
     * Reads subjectFile as the plain body, pairs it with htmlFile as an HTML alternative and
     * appends the queued attachments. Unlike the no-argument overload, a To address that fails to
     * parse is logged and the method returns before any body is set.
     */
    public void constructMessage(String htmlFile) {

        try {

            if (fromAddress == null || fromAddress.equals("")) {
                msg.setFrom();
            } else {
                msg.setFrom(new InternetAddress(getFromAddress()));
            }
            InternetAddress[] tadd = null;
            try {
                tadd = InternetAddress.parse(getToAddress(), true);
                if (tadd == null) {
                    return;
                } else {
                    msg.setRecipients(Message.RecipientType.TO, tadd);
                }
            } catch (AddressException ade) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ade));
                return;
            }
            if (ccAddress != null && !ccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getccAddress(), false));
            }
            if (bccAddress != null && !bccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getbccAddress(), false));
            }
            // FileReader decodes with the platform default charset; composeMessage closes the
            // reader once the text has been read.
            FileReader fr = new FileReader(getSubjectFile());
            msg.setSubject(getMailSubject(),defaultCharset);
            // The path is stored in the field, so later constructMessage calls on this instance
            // reuse this HTML file until it is changed or clearAll runs.
            setHtmlFilePath(htmlFile);
            Multipart mprt = attachFile(fr);
            msg.setContent(mprt);
            msg.setSentDate(new Date());
            if (priority != null) {
                msg.setHeader("X-Priority", getPriority());
            }
            msg.setHeader("X-Mailer", getMailer());
            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", getInReplyTo());
            }
            if (replyTo != null) {
                msg.setHeader("Reply-To", getReplyTo());
            }
            msg.setHeader("X-Comments", getXComments());
            msg.saveChanges();
        } catch (MessagingException me) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me));
        } catch (FileNotFoundException fnf) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(fnf));
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n));
        }
    }

    /*
     * Builds the body from the subject file, replacing "#" with n and "!" with ct.
     */
    public void constructMessage(String n, String ct) {

        try {

            if (fromAddress == null || fromAddress.equals("")) {
                msg.setFrom();
            } else {
                msg.setFrom(new InternetAddress(getFromAddress()));
            }
            InternetAddress[] tadd = null;
            try {
                tadd = InternetAddress.parse(getToAddress(), true);
                if (tadd == null) {
                    return;
                }
            } catch (AddressException ade) 
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ade));
                return;
            }
            msg.setRecipients(Message.RecipientType.TO, tadd);
            if (ccAddress != null && !ccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getccAddress(), false));
            }
            if (bccAddress != null && !bccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getbccAddress(), false));
            }
            FileReader fr = new FileReader(getSubjectFile());
            msg.setSubject(getMailSubject(),defaultCharset);

            // A null n or ct makes setProperty throw NullPointerException, which the last catch
            // logs.
            Properties prop = new Properties();
            prop.setProperty("#", n);
            prop.setProperty("!", ct);
            // Mapping $ to itself leaves any $ in the text unchanged, because composeMessage skips
            // past each replacement it inserts.
            prop.setProperty("$", "$");

            // This overload does not set htmlFilePath, so whatever value the field holds from
            // earlier calls decides whether an HTML alternative is added.
            Multipart mprt = attachFile(fr, prop);

            msg.setContent(mprt);
            msg.setSentDate(new Date());
            msg.setHeader("CMss X-Mailer", getMailer());
            if (priority != null) {
                msg.setHeader("X-Priority", getPriority());
            }
            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", getInReplyTo());
            }
            if (replyTo != null) {
                msg.setHeader("Reply-To", getReplyTo());
            }
            msg.setHeader("X-Comments", getXComments());
            msg.saveChanges();
        } catch (MessagingException me) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me));
        } catch (FileNotFoundException fnf) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(fnf));
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex) );
        }
    }

    /**
     * Returns the same object as getMailMessage, typed as MimeMessage.
     */
    public MimeMessage getCreatedMessage() {

        return msg;
    }

    /**
     * When doIt is false nothing is transmitted and the result is still "sent". Otherwise
     * Transport.send saves changes, connects with the session properties, delivers to all
     * recipients and closes. The result is "sent", the failure summary text, "MessagingException"
     * or "Error", and callers compare strings to tell which.
     */
    public String sendIt(boolean doIt) {

        try {
            if (doIt) {
                try {
                    Transport.send(msg);

                    sentId = msg.getMessageID();
                    int s = msg.getSize();
                    // For example, 5300 bytes gives 5.3.
                    sizeOfMail = (float)s / 1000;


                } catch (SendFailedException sfe) {
                   // Each address list that is present adds a line with <BR> breaks to
                   // errorString1, so the text is meant for display in an HTML page.
                   LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(sfe));

                    if (sfe.getValidUnsentAddresses() != null) {
                        errorString1 = "Unsent Adds :" + InternetAddress.toString(sfe.getValidUnsentAddresses()) + "<BR>\n";
                    }
                    if (sfe.getInvalidAddresses() != null) {
                        errorString1 = errorString1 + "The invalid address given by you is : <font color=red> " + InternetAddress.toString(sfe.getInvalidAddresses()) + "</font><BR>\n So you please correct that invalid address.";
                    }
                    if (sfe.getValidSentAddresses() != null) {
                        errorString1 = errorString1 + "Sent Adds :" + InternetAddress.toString(sfe.getValidSentAddresses()) + "<BR>\n";
                    } else {
                        errorString1 = errorString1 + "Message " + sfe.getMessage() + "<BR>\n";
                    }
                    return errorString1;
                }
                // The result of keepCopy is not checked; the method reports "sent" whether or not
                // the copy was stored.
                if (recordFolder != null) {
                    this.keepCopy();
                    return "sent";
                }
            }
            return "sent";
        } catch (MessagingException me) 
        {
            // Reached for messaging errors other than SendFailedException, such as a failed
            // connection to the server.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me));
            return "MessagingException";
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
            return "Error";
        }
    }

    /**
     * With both credentials set, it opens its own SMTP transport to mailHost; otherwise it uses
     * Transport.send with the session properties. It returns false on any failure. Invalid
     * addresses go into errorString, and the sent and unsent lists go into errorString1.
     */
    public boolean sendIt() {

        try {
            try {
                if(userName != null && password != null){
                    // The transport protocol is fixed to smtp here, whatever sendProtocol holds.
                    Transport bus = session.getTransport("smtp");
                    bus.connect(mailHost, userName, password);
                    // sendMessage, unlike Transport.send, does not call saveChanges itself, so the
                    // headers are refreshed first.
                    msg.saveChanges();
                    // getAllRecipients joins To, Cc and Bcc, so Bcc recipients are included in
                    // delivery.
                    bus.sendMessage(msg, msg.getAllRecipients());
                    bus.close();
                }else{
                    Transport.send(msg);
                }
                sentId = msg.getMessageID();
                int s = msg.getSize();
                sizeOfMail = (float)s / 1000;
            } catch (SendFailedException sfe) {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(sfe));
                if (sfe.getValidUnsentAddresses() != null) {
                    errorString1 = "Unsent Adds :" + InternetAddress.toString(sfe.getValidUnsentAddresses()) + "<BR>\n";
                }
                if (sfe.getInvalidAddresses() != null) {
                    errorString = errorString + "The invalid address given by you is : <font color=red> " + InternetAddress.toString(sfe.getInvalidAddresses()) + "</font><BR>\n So you please correct that invalid address.";
                }
                if (sfe.getValidSentAddresses() != null) {
                    errorString1 = errorString1 + "Sent Adds :" + InternetAddress.toString(sfe.getValidSentAddresses()) + "<BR>\n";
                }
                return false;
            }
            // The result of keepCopy is not checked.
            if (recordFolder != null) {
                keepCopy();
            }
            return true;
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
            return false;
        }
    }

    /**
     * Sends a message built elsewhere, using the session stored in that message, and records its
     * Message-ID and size on this instance. The record-folder copy still comes from keepCopy,
     * which appends the msg field.
     */
    public boolean sendIt(MimeMessage msgToSend) {

        try {
            try {
                Transport.send(msgToSend);
                sentId = msgToSend.getMessageID();
                int s = msgToSend.getSize();
                sizeOfMail = (float)s / 1000;
            } catch (SendFailedException sfe) 
            {
               LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(sfe));
                if (sfe.getValidUnsentAddresses() != null) {
                    errorString1 = "Unsent Adds :" + InternetAddress.toString(sfe.getValidUnsentAddresses()) + "<BR>\n";
                }
                if (sfe.getInvalidAddresses() != null) {
                    errorString = errorString + "The invalid address given by you is : <font color=red> " + InternetAddress.toString(sfe.getInvalidAddresses()) + "</font><BR>\n So you please correct that invalid address.";
                }
                if (sfe.getValidSentAddresses() != null) {
                    errorString1 = errorString1 + "Sent Adds :" + InternetAddress.toString(sfe.getValidSentAddresses()) + "<BR>\n";
                }
                return false;
            }
            if (recordFolder != null) {
                this.keepCopy();
            }
            return true;
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
            return false;
        }
    }

    /**
     * String-result form of the previous method. doIt false skips the send and still returns
     * "sent"; a SendFailedException returns the HTML summary; other messaging errors return
     * "MessagingException" and anything else returns "Error".
     */
    public String sendIt(MimeMessage msgToSend, boolean doIt) {

        try {
            if (doIt) {
                try {
                    Transport.send(msgToSend);
                    sentId = msgToSend.getMessageID();
                    int s = msgToSend.getSize();
                    sizeOfMail = (float)s / 1000;
                } catch (SendFailedException sfe) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(sfe));
                    if (sfe.getValidUnsentAddresses() != null) {
                        errorString1 = "Unsent Adds :" + InternetAddress.toString(sfe.getValidUnsentAddresses()) + "<BR>\n";
                    }
                    if (sfe.getInvalidAddresses() != null) {
                        errorString1 = errorString1 + "The invalid address given by you is : <font color=red> " + InternetAddress.toString(sfe.getInvalidAddresses()) + "</font><BR>\n So you please correct that invalid address.";
                    }
                    if (sfe.getValidSentAddresses() != null) {
                        errorString1 = errorString1 + "Sent Adds :" + InternetAddress.toString(sfe.getValidSentAddresses()) + "<BR>\n";
                    } else {
                        errorString1 = errorString1 + "Message " + sfe.getMessage() + "<BR>\n";
                    }
                    return errorString1;
                }
                if (recordFolder != null) {
                    keepCopy();
                    return "sent";
                }
            }
            return "sent";
        } catch (MessagingException me) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me) );
            return "MessagingException";
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
            return "Error";
        }
    }

    /**
     * Builds the body from subjectFile text and the htmlFile alternative, embeds the given message
     * as a message/rfc822 part, then adds the queued attachments.
     */
    public void constructMessage(Message msgToFwd, String htmlFile) {

        try {

            if (fromAddress == null || fromAddress.equals("")) {
                msg.setFrom();
            } else {
                msg.setFrom(new InternetAddress(getFromAddress()));
            }
            InternetAddress[] tadd = null;
            try {
                tadd = InternetAddress.parse(getToAddress(), true);
                if (tadd == null) {
                    return;
                }
            } catch (AddressException ade) 
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ade));
                return;
            }

            msg.setRecipients(Message.RecipientType.TO, tadd);

            if (ccAddress != null && !ccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getccAddress(), false));
            }

            if (bccAddress != null && !bccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getbccAddress(), false));
            }

            // The file must exist. Otherwise the FileNotFoundException is logged, and msg keeps
            // the addresses already set but has no body.
            FileReader fr = new FileReader(getSubjectFile());
            msg.setSubject(getMailSubject(),defaultCharset);
            setHtmlFilePath(htmlFile);
            
            Multipart mprt = attachFile(fr, msgToFwd);

            msg.setContent(mprt);

            msg.setSentDate(new Date());

            if (priority != null) {
                msg.setHeader("X-Priority", getPriority());
            }
            msg.setHeader("X-Mailer", getMailer());

            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", getInReplyTo());
            }

            if (replyTo != null) {
                msg.setHeader("Reply-To", getReplyTo());
            }

            if (getXComments() != null) {
                msg.setHeader("X-Comments", getXComments());
            }

            msg.saveChanges();

        } catch (MessagingException me) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me));
        } catch (FileNotFoundException fnf) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(fnf) );
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
        }
    } //end of constructMessage

    /**
     * Delegates with an empty Properties, so composeMessage runs no substitutions and the file
     * text is used as is.
     */
    public void constructMessage(Message msgToFwd) {

        constructMessage(msgToFwd, new Properties());
    }

    /**
     * The body is subjectFile text with each strProp key replaced by its value, followed by
     * msgToFwd as an attached message and any queued files. Whether an HTML alternative is added
     * depends on the current htmlFilePath field.
     */
    public void constructMessage(Message msgToFwd, Properties strProp) {

        try {

            if (fromAddress != null && !fromAddress.equals("")) {
                msg.setFrom(new InternetAddress(getFromAddress()));
            } else {
                msg.setFrom();
            }
            InternetAddress[] tadd = null;
            try {
                tadd = InternetAddress.parse(getToAddress(), true);
                if (tadd == null) {
                    return;
                }
            } catch (AddressException ade) 
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ade));
                return;
            }

            msg.setRecipients(Message.RecipientType.TO, tadd);

            if (ccAddress != null && !ccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(getccAddress(), false));
            }

            if (bccAddress != null && !bccAddress.equals("")) {
                msg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(getbccAddress(), false));
            }

            FileReader fr = new FileReader(getSubjectFile());
            msg.setSubject(getMailSubject(),defaultCharset);

            Multipart mprt = attachFile(fr, strProp, msgToFwd);

            msg.setContent(mprt);

            msg.setSentDate(new Date());

            if (priority != null) {
                msg.setHeader("X-Priority", getPriority());
            }
            msg.setHeader("X-Mailer", getMailer());

            if (inReplyTo != null) {
                msg.setHeader("In-Reply-To", getInReplyTo());
            }

            if (replyTo != null) {
                msg.setHeader("Reply-To", getReplyTo());
            }

            if (getXComments() != null) {
                msg.setHeader("X-Comments", getXComments());
            }

            msg.saveChanges();

        } catch (MessagingException me) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(me) );
        } catch (FileNotFoundException fnf) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(fnf) );
        } catch (Exception n) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(n) );
        }
    } //end of constructMessage

    /**
     * Appends msg to the recordFolder folder of a store. With mailURL set, the store comes from
     * that URL; otherwise it comes from sendProtocol, or from the session default when that is
     * null. It connects anonymously only when host, user and password are all null. Any exception
     * returns false without logging.
     */
    boolean keepCopy() {

        try {
            Store store = null;
            if (mailURL != null && !mailURL.equals("")) {
                URLName urln = new URLName(mailURL);
                store = session.getStore(urln);
                store.connect();
            } else {
                if (getSendProtocol() != null) {
                    store = session.getStore(sendProtocol);
                } else {
                    store = session.getStore();
                }
                if (mailHost == null && userName == null && password == null) {
                    store.connect();
                } else {
                    store.connect(mailHost, userName, password);
                }
            }
            Folder folder = store.getFolder(recordFolder);
            if (folder == null) {
                LogWriter.EXCEPTION.severe("Can't get record folder.");
            }
            if (!folder.exists()) {
                // A missing folder is created to hold messages before the append.
                folder.create(Folder.HOLDS_MESSAGES);
            }

            Message[] msgs = new Message[1];
            msgs[0] = msg;
            folder.appendMessages(msgs);
            return true;
        } catch (Exception ee) {
            return false;
        }
    } 

    /**
     * Reads the whole reader into a string, then replaces every occurrence of each property key
     * with its value. For example, text "Hi #, code !" with # mapped to Ann and ! mapped to 42
     * gives "Hi Ann, code 42". Keys must be non-empty, since an empty key matches at every
     * position. Both readers are closed before returning.
     */
    public String composeMessage(FileReader f, Properties valuesToReplace) throws Exception {

        BufferedReader br = new BufferedReader(f);
        int indx = 0;
        char c = ' ';
        StringBuffer sb = new StringBuffer();
        String line;

        // readLine drops line terminators, so CRLF and CR endings become \n, and a last line with
        // no terminator gains one.
        while ((line = br.readLine()) != null) {
           sb.append(line);
           sb.append("\n");
        }
        br.close();
        f.close();
 
        String file = sb.toString();
        // A null map returns the file text unchanged.
        if (valuesToReplace != null) {
            // Replace the text to be replaced
           
            Enumeration e = valuesToReplace.propertyNames();
            // Keys come in hash-table order, which is unspecified, so a value inserted for one key
            // may still be matched by a key handled later.
            while (e.hasMoreElements()) {
                String toBeReplaced = (String)e.nextElement();
                String toReplace	= valuesToReplace.getProperty(toBeReplaced);
                int startIndex = 0;
                while (file.indexOf(toBeReplaced, startIndex) != -1) {
                    startIndex = file.indexOf(toBeReplaced, startIndex);
                    // sb and file are kept in step: indexes come from file, edits go to sb, and
                    // file is rebuilt after each edit.
                    sb	= sb.replace(startIndex, startIndex + toBeReplaced.length(), toReplace);
                    file = sb.toString();
                    // Skipping past the inserted text stops a key from matching inside its own
                    // replacement. With # mapped to "a#b", "x#" becomes "xa#b" and the scan
                    // resumes at index 4, the end, rather than looping.
                    startIndex += toReplace.length();

                } // end while()
            }
        }
        return file;

    }

    //composing message....
    public String composeMessage(FileReader fr) throws Exception {

        BufferedReader br = new BufferedReader(fr);
        int indx = 0;
        char c = ' ';
        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = br.readLine()) != null) {
           sb.append(line);
           sb.append("\n");
        }
        br.close();
        fr.close();

        return sb.toString();
    }

    //attaching the file 
    public Multipart attachFile(FileReader f, Properties prop) throws Exception {

        Multipart master	= new MimeMultipart();
        MimeBodyPart mbp1	= new MimeBodyPart();
        if (newMail) {
            String msgtxt	= "";

            msgtxt		= msgtxt + this.composeMessage(f, prop);
            if (!autoReplyTxt.equals("NoAutoReply")) {
                // For example, file text "Hello\n" and auto-reply "Away" give "Hello\n\n\nAway\n".
                msgtxt = msgtxt + "\n\n" + autoReplyTxt + "\n";
            }
            mbp1.setText(msgtxt,defaultCharset);
        }
        //append the html file and the text file to make a mail contains html
        if (htmlFilePath != null) {
            // The HTML part's content type is taken from the file name by the activation
            // framework's type map, and the file is read when the message is written.
            FileDataSource fds1 = new FileDataSource(htmlFilePath);
            DataHandler dh1 = new DataHandler(fds1);
            MimeBodyPart mbpt = new MimeBodyPart();
            mbpt.setDataHandler(dh1);
            Multipart mp = new MimeMultipart("alternative");
            // Text comes first and HTML second because multipart/alternative lists versions from
            // least to most preferred, so clients that can render HTML prefer the HTML file.
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbpt);
            MimeBodyPart mbpmulti = new MimeBodyPart();
            mbpmulti.setContent(mp);
            master.addBodyPart(mbpmulti);
        } else {
            master.addBodyPart(mbp1);
        }

        int sz = this.attachment.size();

        if (sz != 0) {
            for (int i = 0; i < sz; i++) {
                File atf	= new File((String)attachment.elementAt(i));
                FileDataSource fds	= new FileDataSource(atf);
                DataHandler dh		= new DataHandler(fds);
                MimeBodyPart mbpa	= new MimeBodyPart();
                mbpa.setDataHandler(dh);
                // encodeText returns ASCII names unchanged and turns other names into a base64
                // UTF-8 encoded word, so non-ASCII file names survive in the header.
                fname = MimeUtility.encodeText(atf.getName(), "UTF-8", "B");
                mbpa.setFileName(fname);
                master.addBodyPart(mbpa);
            }
        }
        return master;
    }

    /**
     * Same structure as the substituting overload, but the body file is used verbatim and each
     * attachment is marked with an attachment disposition.
     */
    public Multipart attachFile(FileReader f) throws Exception {

        Multipart master = new MimeMultipart();
        MimeBodyPart mbp1= new MimeBodyPart();
        if (newMail) {
            String msgtxt	= "";
            msgtxt		= msgtxt + this.composeMessage(f);
            if (!autoReplyTxt.equals("NoAutoReply")) {
                msgtxt = msgtxt + "\n\n" + autoReplyTxt + "\n";
            }
            mbp1.setText(msgtxt,defaultCharset);
        }
        //append the html file and the text file to make a mail contains html
        if (htmlFilePath != null) {
            FileDataSource fds1 = new FileDataSource(htmlFilePath);
            DataHandler dh1 = new DataHandler(fds1);
            MimeBodyPart mbpt = new MimeBodyPart();
            mbpt.setDataHandler(dh1);
            Multipart mp = new MimeMultipart("alternative");
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbpt);
            MimeBodyPart mbpmulti = new MimeBodyPart();
            mbpmulti.setContent(mp);
            master.addBodyPart(mbpmulti);
        } else {
            master.addBodyPart(mbp1);
        }

        int sz = this.attachment.size();

        if (sz != 0) {
            for (int i = 0; i < sz; i++) {
                File atf	= new File((String)attachment.elementAt(i));
                FileDataSource fds	= new FileDataSource(atf);
                DataHandler dh		= new DataHandler(fds);
                MimeBodyPart mbpa	= new MimeBodyPart();
                mbpa.setDisposition("attachment");
                mbpa.setDataHandler(dh);
                fname = MimeUtility.encodeText(atf.getName(), "UTF-8", "B");
                mbpa.setFileName(fname);
                master.addBodyPart(mbpa);
            }
        }
        return master;
    }

    /**
     * Builds the same structure with no body file: the text part holds only the auto-reply text,
     * or an empty string when autoReplyTxt is the NoAutoReply sentinel.
     */
    public Multipart attachFile() throws Exception {
        Multipart master = new MimeMultipart();
        MimeBodyPart mbp1= new MimeBodyPart();
        if (newMail) {
            String msgtxt = "";
            if (!autoReplyTxt.equals("NoAutoReply")) {
                msgtxt = msgtxt + "\n\n" + autoReplyTxt + "\n";
            }
            mbp1.setText(msgtxt,defaultCharset);
        }
        //append the html file and the text file to make a mail contains html
        if (htmlFilePath != null) {
            FileDataSource fds1 = new FileDataSource(htmlFilePath);
            DataHandler dh1 = new DataHandler(fds1);
            MimeBodyPart mbpt = new MimeBodyPart();
            mbpt.setDataHandler(dh1);
            Multipart mp = new MimeMultipart("alternative");
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbpt);
            MimeBodyPart mbpmulti = new MimeBodyPart();
            mbpmulti.setContent(mp);
            master.addBodyPart(mbpmulti);
        } else {
            master.addBodyPart(mbp1);
        }

        int sz = this.attachment.size();

        if (sz != 0) {
            for (int i = 0; i < sz; i++) {
                File atf	= new File((String)attachment.elementAt(i));
                FileDataSource fds	= new FileDataSource(atf);
                DataHandler dh		= new DataHandler(fds);
                MimeBodyPart mbpa	= new MimeBodyPart();
                mbpa.setDisposition("attachment");
                mbpa.setDataHandler(dh);
                fname = MimeUtility.encodeText(atf.getName(), "UTF-8", "B");
                mbpa.setFileName(fname);
                master.addBodyPart(mbpa);
            }
        }
        return master;
    }
    //Builds a multipart holding every attachment entry (a file path) as a file part.
    public Multipart attachFiles() throws Exception{
    // Unlike the attachFile overloads, this multipart holds only the attachments, with no text
    // part; callers add any body themselves.
    MimeMultipart mp = new MimeMultipart();
    for (int i = 0; i < attachment.size(); i++) {
      MimeBodyPart file_part = new MimeBodyPart();
      File file = new File((String) attachment.elementAt(i));
      FileDataSource fds = new FileDataSource(file);
      DataHandler dh = new DataHandler(fds);
      fname = MimeUtility.encodeText(file.getName(), "UTF-8", "B");
      file_part.setFileName(fname);
      file_part.setDisposition(Part.ATTACHMENT);
      // The description carries the plain file name, while the file name header gets the encoded
      // form.
      file_part.setDescription("Attached file: " + file.getName());
      file_part.setDataHandler(dh);
      mp.addBodyPart(file_part);

    }
    return mp;
    }

    /**
     * Builds the same layout as attachFile(FileReader), with the given message embedded whole as a
     * message/rfc822 part between the body and the attachments.
     */
    public Multipart attachFile(FileReader f, Message forwardmsg) throws Exception {

        Multipart master   	= new MimeMultipart();
        MimeBodyPart mbp1	= new MimeBodyPart();

        if (newMail) {
            String msgtxt = "";
            msgtxt		= msgtxt + this.composeMessage(f);
            if (!autoReplyTxt.equals("NoAutoReply")) {
                msgtxt = msgtxt + "\n\n" + autoReplyTxt + "\n";
            }
            mbp1.setText(msgtxt,defaultCharset);
        }
        //append the html file and the text file to make a mail contains html
        if (htmlFilePath != null) {
            FileDataSource fds1 = new FileDataSource(htmlFilePath);
            DataHandler dh1 = new DataHandler(fds1);
            MimeBodyPart mbpt = new MimeBodyPart();
            mbpt.setDataHandler(dh1);

            Multipart mp = new MimeMultipart("alternative");
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbpt);
            MimeBodyPart mbpmulti = new MimeBodyPart();
            mbpmulti.setContent(mp);
            master.addBodyPart(mbpmulti);
        } else {
            master.addBodyPart(mbp1);
        }
        MimeBodyPart mbpfwd = new MimeBodyPart();
        // The forwarded Message object is stored as content, so it is written out in full, headers
        // included, when the outer message is written.
        mbpfwd.setContent(forwardmsg, "message/rfc822");
        master.addBodyPart(mbpfwd);

        int sz = this.attachment.size();
        if (sz != 0) {
            for (int i = 0; i < sz; i++) {
                File atf	= new File((String)attachment.elementAt(i));
                FileDataSource fds	= new FileDataSource(atf);
                DataHandler dh		= new DataHandler(fds);
                MimeBodyPart mbpa	= new MimeBodyPart();
                mbpa.setDataHandler(dh);
                fname = MimeUtility.encodeText(atf.getName(), "UTF-8", "B");
                mbpa.setFileName(fname);
                master.addBodyPart(mbpa);
            }
        }
        return master;
    }

    /**
     * Like attachFile(FileReader, Message), but the body text first passes through
     * composeMessage's key replacement. The part order is body, forwarded message, then
     * attachments.
     */
    public Multipart attachFile(FileReader f, Properties prop, Message forwardmsg) throws Exception {

        Multipart master	= new MimeMultipart();
        MimeBodyPart mbp1	= new MimeBodyPart();

        if (newMail) {
            String msgtxt = "";
            msgtxt		= msgtxt + this.composeMessage(f, prop);

            if (!autoReplyTxt.equals("NoAutoReply")) {
                msgtxt = msgtxt + "\n\n" + autoReplyTxt + "\n";
            }

            mbp1.setText(msgtxt,defaultCharset);
        }

        //append the html file and the text file to make a mail contains html.
        if (htmlFilePath != null) {
            FileDataSource fds1	= new FileDataSource(htmlFilePath);
            DataHandler dh1	= new DataHandler(fds1);
            MimeBodyPart mbpt	= new MimeBodyPart();
            mbpt.setDataHandler(dh1);
            Multipart mp	= new MimeMultipart("alternative");
            mp.addBodyPart(mbp1);
            mp.addBodyPart(mbpt);
            MimeBodyPart mbpmulti = new MimeBodyPart();
            mbpmulti.setContent(mp);
            master.addBodyPart(mbpmulti);
        } else {
            master.addBodyPart(mbp1);
        }

        MimeBodyPart mbpfwd = new MimeBodyPart();
        // The content type carries a charset parameter built from defaultCharset, giving
        // message/rfc822; charset="UTF-8".
        mbpfwd.setContent(forwardmsg, "message/rfc822; charset=\"" + defaultCharset + "\"");
        master.addBodyPart(mbpfwd);

        int sz = attachment.size();
        if (sz != 0) {
            for (int i = 0; i < sz; i++) {
                File atf	= new File((String)attachment.elementAt(i));
                FileDataSource fds	= new FileDataSource(atf);
                DataHandler dh		= new DataHandler(fds);
                MimeBodyPart mbpa	= new MimeBodyPart();
                mbpa.setDataHandler(dh);
                fname = MimeUtility.encodeText(atf.getName(), "UTF-8", "B");
                mbpa.setFileName(fname);
                master.addBodyPart(mbpa);
            }
        }

        return master;
    }

    /**
     * Deletes every queued file from disk, ignores failed deletes and returns true once the loop
     * finishes. The paths stay in the vector, so call it only after sending, because a later build
     * would reference missing files.
     */
    public boolean deleteAttachments() {

        for (int i = 0; i < attachment.size(); i++) {
            File atf = new File((String)attachment.elementAt(i));
            atf.delete();
        }
        return true;
    }

}


//end of Mailer
