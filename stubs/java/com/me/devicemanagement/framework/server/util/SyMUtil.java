// Stand-in for the host's server utility: persistence, clock, install folder and server parameters.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SyMUtil {

    public static Persistence getPersistence() {
        return PersistenceImpl.getInstance();
    }

    public static Persistence getPersistenceLite() {
        return PersistenceImpl.getInstance();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** The server home, set by the start as the system property server.home. */
    public static String getInstallationDir() {
        return new File(System.getProperty("server.home", "target/server-home")).getAbsolutePath();
    }

    public static String getSyMParameter(String name) {
        try (Connection con = PersistenceImpl.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void updateSyMParameter(String name, String value) {
        try (Connection con = PersistenceImpl.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
