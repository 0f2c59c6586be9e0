// Stand-in for the maker's login realm (PasswordException): no registry serves it.
package com.adventnet.authentication;

/** A password change refused; the message is meant for the user. */
public class PasswordException extends Exception {
    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
