// Stand-in for the maker's login realm (Credential): no registry serves it.
package com.adventnet.authentication;

import java.io.Serializable;

/** The signed-in account: AaaLogin's USER_ID, LOGIN_ID, NAME and DOMAINNAME. */
public class Credential implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long userId;
    private final Long loginId;
    private final String loginName;
    private final String domainName;

    public Credential(Long userId, Long loginId, String loginName, String domainName) {
        this.userId = userId;
        this.loginId = loginId;
        this.loginName = loginName;
        this.domainName = domainName;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    @Override
    public String toString() {
        return "Credential[" + loginName + (domainName == null ? "" : "@" + domainName) + ", user " + userId + ", login " + loginId + "]";
    }
}
