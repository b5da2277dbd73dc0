// Stand-in for the host's customer utility: the on-premises edition, customers read from CustomerInfo.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.persistence.PersistenceImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    /** The customer of the current request, set by the start's customer filter. */
    public static final ThreadLocal<Long> CURRENT_CUSTOMER = new ThreadLocal<>();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSAS() {
        return false;
    }

    public static boolean isDC() {
        return true;
    }

    public static boolean isMSP() {
        return false;
    }

    /** The current request's customer, else the first customer. */
    public Long getCustomerId() {
        Long customerId = CURRENT_CUSTOMER.get();
        if (customerId != null) {
            return customerId;
        }
        ArrayList<Long> ids = getCustomerIdsFromDB();
        return ids.isEmpty() ? null : ids.get(0);
    }

    public ArrayList<Long> getCustomerIdsFromDB() {
        ArrayList<Long> ids = new ArrayList<>();
        try (Connection con = PersistenceImpl.getInstance().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT CUSTOMER_ID FROM CustomerInfo ORDER BY CUSTOMER_ID")) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }
}
