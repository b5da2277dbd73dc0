// Stand-in for the host's error-code registry: the HTTP status of each code, from the host table APIErrorCode.
package com.me.ems.framework.common.api.utils;

import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class APIErrorCodes {

    static int statusOf(String errorCode) {
        try (Connection con = PersistenceImpl.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT HTTP_STATUS FROM APIErrorCode WHERE ERROR_CODE = ?")) {
            ps.setString(1, errorCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 500;
            }
        } catch (Exception e) {
            return 500;
        }
    }
}
