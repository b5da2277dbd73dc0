/*
 * Finds the users who hold the named EDR roles and returns them as EDRUserDetailsBean objects.
 * Callers choose the role set, either through getUserDetailsCriteria or the EDR_Write-only
 * criteria, and pass it to getUserDetails. getUserDetails applies that criteria to the join query
 * from getEDRUserDetailsSelectQuery, reads each AaaUser row from the result and builds one bean
 * per user. A single handler instance is shared through getInstance.
 */
package com.me.edr.core.detection.beanHandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDRUserDetailsBean;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class EDRUserDetailsBeanHandler {

  public static final String EDR_ACTIVE_USER = "1";
  public static final String EDR_INACTIVE_USER = "0";
  /**
   * The shared instance, created on the first getInstance call and returned on every later call.
   */
  private static EDRUserDetailsBeanHandler handler;

  public static EDRUserDetailsBeanHandler getInstance() {
    if (handler == null) {
      handler = new EDRUserDetailsBeanHandler();
    }
    return handler;
  }

  public List getEDRWriteUserDetails() {
    List rolesList = new ArrayList();
    rolesList.add("EDR_Write");
    // Matches only the EDR_Write role name, so the result is the subset of getEDRUserDetails users
    // who hold write access.
    Criteria roleIdsCri = new Criteria(new Column("AaaRole", "NAME"), rolesList.toArray(), QueryConstants.IN, false);
    return getUserDetails(roleIdsCri);
  }

  public List getEDRUserDetails() {
    Criteria roleIdsCri = getUserDetailsCriteria();
    return getUserDetails(roleIdsCri);
  }

  /**
   * Builds an IN filter on AaaRole.NAME over the three EDR role names, so a user holding any one
   * of them matches.
   */
  public Criteria getUserDetailsCriteria() {
    List rolesList = new ArrayList();
    rolesList.add("EDR_Read");
    rolesList.add("EDR_Write");
    rolesList.add("EDR_Admin");
    return new Criteria(new Column("AaaRole", "NAME"), rolesList.toArray(), QueryConstants.IN, false);
  }

  /**
   * The query or iteration can throw. Any exception is logged and whatever list has been built so
   * far is returned, so callers never see the exception. An empty result also gives an empty list.
   */
  public List getUserDetails(Criteria cri) {
    List userDetailsBeanList = new ArrayList();
    try {
      SelectQuery sq = getEDRUserDetailsSelectQuery();
      sq.setCriteria(cri);
      DataObject DO = SyMUtil.getPersistence().get(sq);
      if (!DO.isEmpty()) {
        Iterator userRowItr = DO.getRows("AaaUser");
        while (userRowItr.hasNext()) {
          Row aaaUserRow = (Row) userRowItr.next();
          EDRUserDetailsBean userDetailsBean = new EDRUserDetailsBean();
          // String.valueOf turns a null USER_ID into the text "null" rather than failing.
          userDetailsBean.setUser_id(String.valueOf(aaaUserRow.get("USER_ID")));
          userDetailsBean.setUser_name((String) aaaUserRow.get("FIRST_NAME"));
          // Each returned user is marked with EDR_ACTIVE_USER ("1"); this method never assigns
          // EDR_INACTIVE_USER.
          userDetailsBean.setUser_status(EDR_ACTIVE_USER);
          DO.getRow("UserToNotificationDeviceRel", new Criteria(Column.getColumn("UserToNotificationDeviceRel", "USER_ID"), aaaUserRow.get("USER_ID"), QueryConstants.EQUAL));
          userDetailsBeanList.add(userDetailsBean);
        }
      }
    } catch (Exception e) {
      EDRLogger.COMMON_LOGGER.log(Level.SEVERE, " Exception while getting EDR-ROLE-USERS details", e);
    }
    return userDetailsBeanList;
  }

  /**
   * Starts from AaaRole and left-joins AaaAuthorizedRole, AaaAccount, AaaLogin, AaaUser and
   * UserToNotificationDeviceRel on their shared key columns. A criteria on AaaRole.NAME therefore
   * reaches the linked users. The join key columns are selected so that each table's rows appear
   * in the returned DataObject.
   */
  public SelectQuery getEDRUserDetailsSelectQuery() throws Exception {
    Table table = new Table("AaaRole");
    SelectQuery sq = new SelectQueryImpl(table);
    sq.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
    sq.addSelectColumn(new Column("AaaAuthorizedRole", "ACCOUNT_ID"));
    sq.addSelectColumn(new Column("AaaAuthorizedRole", "ROLE_ID"));
    sq.addSelectColumn(new Column("AaaAccount", "ACCOUNT_ID"));
    sq.addSelectColumn(new Column("AaaAccount", "LOGIN_ID"));
    sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
    sq.addSelectColumn(new Column("AaaLogin", "USER_ID"));
    sq.addSelectColumn(new Column("AaaUser", "USER_ID"));
    sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
    sq.addSelectColumn(new Column("UserToNotificationDeviceRel", "USER_ID"));
    sq.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
    sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
    sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
    sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
    sq.addJoin(new Join("AaaUser", "UserToNotificationDeviceRel", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
    return sq;
  }

  /**
   * Resolves role names to their ROLE_ID values with an IN filter on AaaRole.NAME. It returns an
   * empty list when nothing matches or the query throws.
   */
  private List getEDRUsersRoleId(List roleNameList) {
    List roleIdsList = new ArrayList();
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
      sq.addSelectColumn(new Column("AaaRole", "ROLE_ID"));
      sq.setCriteria(new Criteria(new Column("AaaRole", "NAME"), roleNameList.toArray(), QueryConstants.IN, false));
      DataObject DO = SyMUtil.getPersistence().get(sq);
      if (!DO.isEmpty()) {
        Iterator rowItr = DO.getRows("AaaRole");
        while (rowItr.hasNext()) {
          Row rolesRow = (Row) rowItr.next();
          roleIdsList.add(rolesRow.get("ROLE_ID"));
        }
      }
    } catch (Exception ex) {
      EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while get the edrRoleId", ex);
    }
    return roleIdsList;
  }

}
