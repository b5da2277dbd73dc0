// Stand-in for the host's custom group handling: changes a group's members (CustomGroupMemberRel) or deletes the group, then tells the registered listeners.
package com.me.devicemanagement.framework.server.customgroup;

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
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomGroupHandler {

    private static final CustomGroupHandler INSTANCE = new CustomGroupHandler();
    private final List<CustomGroupListener> listeners = new CopyOnWriteArrayList<>();

    public static CustomGroupHandler getInstance() {
        return INSTANCE;
    }

    public void addCustomGroupListener(CustomGroupListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds and removes members of the group, then tells the listeners: newResourceAdded and
     * resourcesRemoved with newlyAddedResourcesLongList and removedResourcesLongList, and the
     * members now in GroupMemberLongList.
     */
    public void modifyGroupMembers(Long customerId, Long groupId, List<Long> addedMembers, List<Long> removedMembers) throws DataAccessException {
        Persistence persistence = SyMUtil.getPersistence();
        DataObject added = new WritableDataObject();
        for (Long memberId : addedMembers) {
            Row memberRow = new Row("CustomGroupMemberRel");
            memberRow.set("GROUP_RESOURCE_ID", groupId);
            memberRow.set("MEMBER_RESOURCE_ID", memberId);
            added.addRow(memberRow);
        }
        if (!added.isEmpty()) {
            persistence.add(added);
        }
        if (!removedMembers.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomGroupMemberRel");
            deleteQuery.setCriteria(groupCriteria("CustomGroupMemberRel", "GROUP_RESOURCE_ID", groupId)
                    .and(new Criteria(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"), removedMembers.toArray(), QueryConstants.IN)));
            persistence.delete(deleteQuery);
        }
        Properties properties = new Properties();
        properties.put("newResourceAdded", !addedMembers.isEmpty());
        properties.put("resourcesRemoved", !removedMembers.isEmpty());
        properties.put("newlyAddedResourcesLongList", addedMembers);
        properties.put("removedResourcesLongList", removedMembers);
        properties.put("GroupMemberLongList", getMembers(groupId));
        CustomGroupEvent event = new CustomGroupEvent(groupId, customerId, properties);
        for (CustomGroupListener listener : listeners) {
            listener.customGroupModified(event);
        }
    }

    /**
     * Deletes the group, its members' rows and its Resource row, then tells the listeners with
     * the former members in GroupMemberLongList.
     */
    public void deleteGroup(Long customerId, Long groupId) throws DataAccessException {
        Properties properties = new Properties();
        properties.put("GroupMemberLongList", getMembers(groupId));
        Persistence persistence = SyMUtil.getPersistence();
        String[][] rows = {{"CustomGroupMemberRel", "GROUP_RESOURCE_ID"}, {"CustomGroup", "RESOURCE_ID"}, {"Resource", "RESOURCE_ID"}};
        for (String[] tableColumn : rows) {
            DeleteQuery deleteQuery = new DeleteQueryImpl(tableColumn[0]);
            deleteQuery.setCriteria(groupCriteria(tableColumn[0], tableColumn[1], groupId));
            persistence.delete(deleteQuery);
        }
        CustomGroupEvent event = new CustomGroupEvent(groupId, customerId, properties);
        for (CustomGroupListener listener : listeners) {
            listener.customGroupDeleted(event);
        }
    }

    private List<Long> getMembers(Long groupId) throws DataAccessException {
        List<Long> members = new ArrayList<>();
        Iterator<Row> rows = SyMUtil.getPersistence().get("CustomGroupMemberRel", groupCriteria("CustomGroupMemberRel", "GROUP_RESOURCE_ID", groupId)).getRows("CustomGroupMemberRel");
        while (rows.hasNext()) {
            members.add(rows.next().getLong("MEMBER_RESOURCE_ID"));
        }
        return members;
    }

    private Criteria groupCriteria(String table, String column, Long groupId) {
        return new Criteria(new Column(table, column), groupId, QueryConstants.EQUAL);
    }
}
