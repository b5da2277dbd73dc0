// Stand-in for the host's user handler: roles of a login from the host's Aaa tables.
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DMUserHandler {

    public static List<String> getRoles(Long loginId) {
        List<String> roles = new ArrayList<>();
        try (Connection con = PersistenceImpl.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT r.NAME FROM AaaAccount a JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                     + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE a.LOGIN_ID = ?")) {
            ps.setLong(1, loginId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    roles.add(rs.getString(1));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return roles;
    }

    public static boolean isUserInRole(Long loginId, String role) {
        return getRoles(loginId).contains(role);
    }
}
