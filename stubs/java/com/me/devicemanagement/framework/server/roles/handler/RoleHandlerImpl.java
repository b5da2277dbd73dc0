// Stand-in for the host's role handler: authorizes a module's roles (AaaRole) to the administrators' accounts in AaaAuthorizedRole, or withdraws them from every account.
package com.me.devicemanagement.framework.server.roles.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoleHandlerImpl {

    private static final RoleHandlerImpl INSTANCE = new RoleHandlerImpl();
    /** Administrators are the accounts that hold the role of seeing every managed computer. */
    private static final String ADMIN_ROLE = "All_Managed_Computer";

    public static RoleHandlerImpl getInstance() {
        return INSTANCE;
    }

    /** Adds the roles that do not exist yet and authorizes each role to each administrator account. */
    public void populateRolesinAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject newRoles = new WritableDataObject();
        List<Object> roleIds = new ArrayList<>();
        for (String roleName : roleNames) {
            Row roleRow = persistence.get("AaaRole", nameCriteria(roleName)).getRow("AaaRole");
            if (roleRow == null) {
                roleRow = new Row("AaaRole");
                roleRow.set("NAME", roleName);
                newRoles.addRow(roleRow);
            }
            roleIds.add(roleRow.get("ROLE_ID"));
        }
        if (!newRoles.isEmpty()) {
            persistence.add(newRoles);
        }
        Row adminRole = persistence.get("AaaRole", nameCriteria(ADMIN_ROLE)).getRow("AaaRole");
        if (adminRole == null) {
            return;
        }
        DataObject authorized = persistence.get("AaaAuthorizedRole", new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
        DataObject newAuthorizations = new WritableDataObject();
        for (Iterator<Row> admins = persistence.get("AaaAuthorizedRole", roleCriteria(adminRole.get("ROLE_ID"))).getRows("AaaAuthorizedRole"); admins.hasNext();) {
            Object accountId = admins.next().get("ACCOUNT_ID");
            for (Object roleId : roleIds) {
                if (authorized.getRow("AaaAuthorizedRole", roleCriteria(roleId).and(new Criteria(new Column("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL))) == null) {
                    Row authorizedRow = new Row("AaaAuthorizedRole");
                    authorizedRow.set("ACCOUNT_ID", accountId);
                    authorizedRow.set("ROLE_ID", roleId);
                    newAuthorizations.addRow(authorizedRow);
                }
            }
        }
        if (!newAuthorizations.isEmpty()) {
            persistence.add(newAuthorizations);
        }
    }

    /** Withdraws the roles from every account; the roles themselves stay. */
    public void deleteRolesFromAAAAuthorizedTable(String[] roleNames) throws DataAccessException {
        Persistence persistence = SyMUtil.getPersistence();
        List<Object> roleIds = new ArrayList<>();
        for (Iterator<Row> roles = persistence.get("AaaRole", new Criteria(new Column("AaaRole", "NAME"), roleNames, QueryConstants.IN)).getRows("AaaRole"); roles.hasNext();) {
            roleIds.add(roles.next().get("ROLE_ID"));
        }
        if (!roleIds.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("AaaAuthorizedRole");
            deleteQuery.setCriteria(new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
            persistence.delete(deleteQuery);
        }
    }

    private Criteria nameCriteria(String roleName) {
        return new Criteria(new Column("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
    }

    private Criteria roleCriteria(Object roleId) {
        return new Criteria(new Column("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL);
    }
}
