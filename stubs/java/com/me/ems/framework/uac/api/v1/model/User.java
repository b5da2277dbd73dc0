// Stand-in for the host's signed-in user: login, user id and roles from the host's Aaa tables.
package com.me.ems.framework.uac.api.v1.model;

import java.security.Principal;
import java.util.Collection;

public class User implements Principal {

    private final String name;
    private final Long loginID;
    private final Long userID;
    private final Collection<String> roles;

    public User(String name, Long loginID, Long userID, Collection<String> roles) {
        this.name = name;
        this.loginID = loginID;
        this.userID = userID;
        this.roles = roles;
    }

    @Override
    public String getName() {
        return name;
    }

    public Long getLoginID() {
        return loginID;
    }

    public Long getUserID() {
        return userID;
    }

    public Collection<String> getAllRoles() {
        return roles;
    }
}
