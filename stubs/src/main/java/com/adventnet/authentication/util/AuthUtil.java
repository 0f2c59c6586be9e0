// Stand-in for the maker's login realm (AuthUtil): no registry serves it.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Sign-in and passwords over the product's account tables: AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME),
 * AaaUserStatus (STATUS; an account with a status other than ACTIVE cannot sign in), AaaPassword (LOGIN_ID, PASSWORD:
 * a salted PBKDF2 hash) and AaaPasswordStatus (LOGIN_ID, UPDATEDTIME: epoch milliseconds of the last change).
 * The current request's {@link Credential} is bound to its thread ({@link com.adventnet.authentication.FormLoginFilter}). The service name
 * argument ("System") is accepted for every call; there is one realm.
 */
public final class AuthUtil {
    private static final ThreadLocal<Credential> CURRENT = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 65536;
    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 128;

    private AuthUtil() {
    }

    /** The credential of the request this thread serves, or null. */
    public static Credential getUserCredential() {
        return CURRENT.get();
    }

    /** Binds the credential to this thread (null unbinds). */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(credential);
        }
    }

    /** The account if the password is its stored one and the account is active, else null. A null domain matches any. */
    public static Credential authenticate(String loginName, String password, String domainName) throws DataAccessException {
        Row login = findLogin(loginName, domainName);
        if (login == null || password == null || !isActive((Long) login.get("USER_ID"))) {
            return null;
        }
        String stored = storedHash((Long) login.get("LOGIN_ID"));
        return stored != null && matches(password, stored) ? credential(login) : null;
    }

    /**
     * Signs the request in: checks the password, renews the session and sets its attributes USER_ID, LOGIN_ID,
     * LOGIN_NAME, DOMAIN_NAME and LANGUAGE_SUFFIX, and binds the credential to this thread. Null when refused.
     */
    public static Credential login(HttpServletRequest request, String loginName, String password, String domainName) throws DataAccessException {
        Credential c = authenticate(loginName, password, domainName);
        if (c == null) {
            return null;
        }
        HttpSession old = request.getSession(false);
        if (old != null) {
            old.invalidate();
        }
        HttpSession session = request.getSession(true);
        session.setAttribute("USER_ID", c.getUserId());
        session.setAttribute("LOGIN_ID", c.getLoginId());
        session.setAttribute("LOGIN_NAME", c.getLoginName());
        session.setAttribute("DOMAIN_NAME", c.getDomainName());
        Long localeId = com.manageengine.ads.fw.common.i18n.I18NUtil.getLocaleId(c.getUserId());
        java.util.Locale locale = localeId == null ? java.util.Locale.ROOT : com.manageengine.ads.fw.common.i18n.I18NUtil.getLocale(localeId, java.util.Locale.ROOT);
        // the suffix of the user's language columns (CARD_NAME_en_US ..); none without a language: the plain column
        session.setAttribute("LANGUAGE_SUFFIX", locale.getLanguage().isEmpty() ? "" : "_" + locale.getLanguage() + "_" + locale.getCountry());
        setUserCredential(c);
        return c;
    }

    /**
     * The user's own change: the old password must be the stored one, and the new one must have 8 to 128
     * characters and differ from the old password and from the login name.
     */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName) throws PasswordException, DataAccessException {
        Row login = requireLogin(loginName, domainName);
        String stored = storedHash((Long) login.get("LOGIN_ID"));
        if (oldPassword == null || stored == null || !matches(oldPassword, stored)) {
            throw new PasswordException("The old password is incorrect.");
        }
        checkLength(newPassword);
        if (newPassword.length() < MIN_LENGTH) {
            throw new PasswordException("The new password must have at least " + MIN_LENGTH + " characters.");
        }
        if (newPassword.equals(oldPassword)) {
            throw new PasswordException("The new password must differ from the old password.");
        }
        if (newPassword.equalsIgnoreCase(loginName)) {
            throw new PasswordException("The new password must differ from the login name.");
        }
        store((Long) login.get("LOGIN_ID"), newPassword);
    }

    /**
     * An administrator's set or reset of a user's password (the old one is checked only when given); the new one
     * must have 1 to 128 characters.
     */
    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword,
            String domainName) throws PasswordException, DataAccessException {
        Row login = requireLogin(loginName, domainName);
        if (oldPassword != null) {
            String stored = storedHash((Long) login.get("LOGIN_ID"));
            if (stored == null || !matches(oldPassword, stored)) {
                throw new PasswordException("The old password is incorrect.");
            }
        }
        checkLength(newPassword);
        store((Long) login.get("LOGIN_ID"), newPassword);
    }

    private static void checkLength(String password) throws PasswordException {
        if (password == null || password.isEmpty()) {
            throw new PasswordException("The new password must not be empty.");
        }
        if (password.length() > MAX_LENGTH) {
            throw new PasswordException("The new password must have at most " + MAX_LENGTH + " characters.");
        }
    }

    private static Row requireLogin(String loginName, String domainName) throws PasswordException, DataAccessException {
        Row login = findLogin(loginName, domainName);
        if (login == null) {
            throw new PasswordException("The user " + loginName + " does not exist.");
        }
        return login;
    }

    private static Row findLogin(String loginName, String domainName) throws DataAccessException {
        if (loginName == null) {
            return null;
        }
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 0, false);
        if (domainName != null) {
            c = c.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false));
        }
        return DataAccess.get("AaaLogin", c).getFirstRow("AaaLogin");
    }

    private static boolean isActive(Long userId) throws DataAccessException {
        Object status = DataAccess.get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, 0))
                .getFirstValue("AaaUserStatus", "STATUS");
        return status == null || "ACTIVE".equalsIgnoreCase(status.toString());
    }

    private static Credential credential(Row login) {
        return new Credential((Long) login.get("USER_ID"), (Long) login.get("LOGIN_ID"), (String) login.get("NAME"),
                (String) login.get("DOMAINNAME"));
    }

    private static String storedHash(Long loginId) throws DataAccessException {
        Object h = DataAccess.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "LOGIN_ID"), loginId, 0))
                .getFirstValue("AaaPassword", "PASSWORD");
        return h == null ? null : h.toString();
    }

    private static void store(Long loginId, String password) throws DataAccessException {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String hash = ALGORITHM + "$" + ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, ITERATIONS));
        put("AaaPassword", loginId, "PASSWORD", hash);
        put("AaaPasswordStatus", loginId, "UPDATEDTIME", System.currentTimeMillis());
    }

    /** Sets the column of the table's LOGIN_ID row, adding the row when there is none. */
    private static void put(String table, Long loginId, String column, Object value) throws DataAccessException {
        DataObject d = DataAccess.get(table, new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, 0));
        Row row = d.getFirstRow(table);
        if (row == null) {
            row = new Row(table);
            row.set("LOGIN_ID", loginId);
            row.set(column, value);
            d.addRow(row);
        } else {
            row.set(column, value);
            d.updateRow(row);
        }
        DataAccess.update(d);
    }

    private static boolean matches(String password, String stored) {
        String[] f = stored.split("\\$");
        if (f.length != 4 || !ALGORITHM.equals(f[0])) {
            return false;
        }
        byte[] expected = Base64.getDecoder().decode(f[3]);
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(f[2]), Integer.parseInt(f[1])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("Password hashing failed", e);
        }
    }
}
