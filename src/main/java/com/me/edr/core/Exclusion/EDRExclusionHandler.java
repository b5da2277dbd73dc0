/*
 * Keeps a customer's EDR exclusions in the database and rewrites their JSON files after every
 * change. Add, update and delete each load one DataObject holding an EdrConfig row with its
 * exclusion group, exclusions and their child rows (allowed folders, allowed alerts, command
 * lines, incident mapping). They edit that object in memory, persist it with one update call, and
 * then write the exclusion JSON and change metadata from the persisted result. Exclusions are
 * packed into groups, each tied to one config, and a new group and config are made when no group
 * of the customer has room. Other methods check for duplicates, read one exclusion back into a
 * bean and prefill a bean from an incident.
 */
package com.me.edr.core.Exclusion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.util.EDRAPIException;
import com.me.edr.api.v1.model.config.EDRExclusionAllowedPathBean;
import com.me.edr.api.v1.model.config.EDRExclusionBean;
import com.me.edr.api.v1.model.config.EDRExclusionCommandLineBean;
import com.me.edr.api.v1.model.config.EDRExclusionConfigBean;
import com.me.edr.api.v1.model.config.MEEDRExclusionJSONBean;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.edrconfig.EDRConfiguration;
import com.me.edr.core.eventlogs.EDREventLogsUtil;
import com.me.edr.core.eventlogs.EventLogHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.metadata.EDRMetaDataGenerator;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRExclusionHandler implements EDRConfiguration {

    /**
     * Shared instance created lazily by getInstance. The class has no other fields, so all working
     * state lives in the DataObjects passed between its methods.
     */
    private static EDRExclusionHandler handler;
    
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static EDRExclusionHandler getInstance() {
        if(handler == null)
            handler = new EDRExclusionHandler();
        return handler;
    }

    /**
     * Reads one exclusion's allowed folders straight from the database and returns each as a map
     * with the single key value. An exclusion with no folder rows gives an empty list.
     */
    public List getExclusionAllowedPaths(Long exclusionID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ExclusionAllowedFolders"));
        Column allowedPathColumns = new Column("ExclusionAllowedFolders", "*");
        query.addSelectColumn(allowedPathColumns);
        query.setCriteria(new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL));
        DataObject DO = SyMUtil.getPersistence().get(query);
        List allowedPathList = new ArrayList();
        if(!DO.isEmpty()){
            Iterator allowedFoldersIt = DO.getRows("ExclusionAllowedFolders");
            while(allowedFoldersIt.hasNext()) {
                Row allowedFoldersRow = (Row) allowedFoldersIt.next();
                String path = (String) allowedFoldersRow.get("ALLOWED_PATH");
                // Stored paths have each backslash doubled by deleteAndUpdateAllowedPath.
                // Collapsing each pair gives back the path as entered, so a stored C:\\Temp
                // becomes C:\Temp.
                path = path.trim().replace("\\\\", "\\");
                HashMap allowedPathMap = new HashMap();
                // Rows holding n/a are left out. The wildcard ** written for an empty path list is
                // kept in this list, unlike populateAllowedPath, which hides it.
                if(!path.equals("n/a")){
                    allowedPathMap.put("value",path);
                    allowedPathList.add(allowedPathMap);
                }
            }
        }
        return allowedPathList;
    }
    
    /**
     * Adds one exclusion. If getEdrCfgID finds a group with room, that config is loaded and the
     * exclusion joins its group. Otherwise a new config row is created and a new group is mapped
     * to it. Either way a single update saves everything, an event is logged and the files are
     * regenerated.
     */
    @Override
    public void addEdrConfig(EDRExclusionConfigBean edrConfigurationBean,Boolean isFileExport) throws Exception {
        // Starts empty and gets the new config row. In the branch where a group with room exists,
        // it is replaced by the loaded config.
        DataObject edrConfigDO = SyMUtil.getPersistence().constructDataObject();
        Long customerID = edrConfigurationBean.getCustomerID();
        Object edrCfgID = getEdrCfgID(edrConfigurationBean);
        String remarksArgs;
        if(edrCfgID ==  null) {
            // The returned row is added to edrConfigDO. The config, its new group and the
            // exclusion therefore reach the database together in the single update below.
            Row edrConfigData = EDRConfigHandler.getInstance().createConfig(EDRExclusionConstant.EXCLUSION_CONFIG_ID,customerID,EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID),null);
            edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
            edrConfigDO.addRow(edrConfigData);
            // Passing true makes addOrUpdateChildTablesDetails create the EdrExclusionGroup row.
            // It cannot read one here, because this DataObject holds only the new config row.
            addOrUpdateChildTablesDetails(edrConfigurationBean,edrConfigDO,true);
        } else {
            // The config is reloaded through the joined query so the DataObject already holds its
            // group row. The child-table step reads the group ID from that row.
            SelectQuery query = getEdrConfigSQ();
            query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID,customerID));
            edrConfigDO = SyMUtil.getPersistence().get(query);
            EDRConfigHandler.getInstance().updateEdrConfig(edrConfigDO);
            addOrUpdateChildTablesDetails(edrConfigurationBean,edrConfigDO,false);
        }

        // Every row added, changed or deleted in edrConfigDO is written here. The returned object
        // is what the exclusion JSON is built from.
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO);
        // The request data is turned into a bean again to build the event remarks. The remarks
        // join the entered value and the localized engine name with @@@. For example, value abc
        // with source EXCLUDE_FOR_ALL gives abc@@@ followed by the text for
        // dc.edr.common.ALL_ENGINES.
        EDRExclusionBean exclusionBean = getExclusion(edrConfigurationBean.getData());
        int detectionSrc = exclusionBean.getDetection_source();
        String detectionSrcKey = getDetectionSrcKey(detectionSrc);
        remarksArgs = exclusionBean.getExclusion_value()+"@@@"+I18N.getMsg(detectionSrcKey, null);
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, edrConfigurationBean.getUserID(),
                3, 471, "dc.edr.exclusion.added.success.remarks_new", remarksArgs));
        // The event is already logged and the data saved before this point, so an exception while
        // writing files leaves both in place. edrCfgID names the folder the JSON file goes into.
        generateDependencyFiles((Long) edrCfgID, updatedDO, edrConfigurationBean);
    }

    /**
     * Rewrites an existing exclusion in place. The config holding it is found from the exclusion
     * ID and customer. Its whole joined DataObject is then edited, saved and used to regenerate
     * that config's files.
     */
    @Override
    public void updateEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId) throws Exception {
        Long customerID = configBean.getCustomerID();
        DataObject edrConfigDO = getEdrConfigDO(exclusionId,customerID);
        // getEdrConfigDO loads exactly one config, so the EdrConfig row here is the one that owns
        // this exclusion.
        Long edrConfigId = (Long) edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");
        updateChildTablesDetails(configBean,exclusionId,edrConfigDO);
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO);
        generateDependencyFiles(edrConfigId,updatedDO,configBean);
    }
    
    /**
     * Deletes one exclusion. If other exclusions remain in its group, the config's files are
     * regenerated. If it was the last one, its group row is removed and the config goes to trash
     * instead.
     */
    @Override
    public void deleteEdrConfig(EDRExclusionConfigBean configBean, Long exclusionId, Long dcUserId) throws Exception {
        Long customerID = configBean.getCustomerID();
        DataObject edrConfigDO = getEdrConfigDO(exclusionId, customerID);
        Long edrConfigId = (Long) edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");
        // The remarks are read from the stored exclusion row, so they must be built before the
        // update below removes it. They are null when the row cannot be read, since
        // deleteExclusionRemarksArgs only logs its failure.
        String remarksArgs = deleteExclusionRemarksArgs(exclusionId);
        EDREventLogsUtil.getInstance().addEvent(EventLogHandler.getInstance().setEventLogVariables(customerID, null, dcUserId,
                3, 472, "dc.edr.exclusion.deleted.success.remarks_new", remarksArgs));
        // True when exclusions remain in the loaded group. This result decides between
        // regenerating files and trashing the config.
        Boolean isCollectionDelete = deleteChildTableDetails(edrConfigDO, exclusionId);
        DataObject updatedDO = SyMUtil.getPersistence().update(edrConfigDO);
        if(!isCollectionDelete) {
            moveToTrash(updatedDO, edrConfigId, configBean, customerID, dcUserId);
        } else {
            generateDependencyFiles(edrConfigId, updatedDO, configBean);
        }
    }

    /**
     * Finds the config to add to by way of the group chosen by getExclusionGroupID.
     */
    @Override
    public Object getEdrCfgID(EDRExclusionConfigBean configBean) throws EDRAPIException {
        Long edrCfgID = null;
        Long groupID;
        // The result is null when no group of the customer has room, and callers take null to
        // mean a new config must be created.
        if((groupID = getExclusionGroupID(configBean.getCustomerID())) != null) {
            edrCfgID = getEdrCfgID(groupID);
        }
        return edrCfgID;
    }

    /**
     * Picks one exclusion group of the customer that has room. The query returns only the first
     * group after ordering by exclusion count. That group is used only if its count is below
     * EXCLUSION_GROUP_THRESHOLD, so a customer with no groups, or whose picked group is full, gets
     * null. Errors are logged and also give null, which makes addEdrConfig create a new config.
     */
    public Long getExclusionGroupID(Long customerID) {
        Long groupId = null;
        SelectQuery selectQuery = getAvailableGroupSQ(customerID);
        DMDataSetWrapper ds = null;
        try {
            ds = DMDataSetWrapper.executeQuery(selectQuery);
            if(ds.next()) {
                Long id = (Long) ds.getValue(1);
                // The count is compared after unboxing. With a threshold of 5, a count of 4
                // accepts the group and a count of 5 rejects it.
                Integer count = (Integer) ds.getValue(2);
                if(id != null && count < EDRExclusionConstant.EXCLUSION_GROUP_THRESHOLD) {
                    groupId = id;
                }
            }
            return groupId;
        } catch (Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while getting groupId", ex);
            // A failed query is treated the same as finding no group with room.
            return groupId;
        }
    }

    /**
     * Groups the group-to-exclusion mapping rows by group ID and counts the exclusion IDs in each.
     * A group with no mapping rows produces no row here, so an empty group is never offered.
     */
    private SelectQuery getAvailableGroupSQ(Long customerID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrExclusionGroupToExclusion"));
        // Only the customer's own groups are candidates, since the config is then loaded with the
        // customer's criteria.
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        Column groupIDColumn = new Column("EdrExclusionGroupToExclusion", "EXCLUSION_GROUP_ID");
        Column exclusionIDColumn = new Column("EdrExclusionGroupToExclusion", "EXCLUSION_ID").count();
        exclusionIDColumn.setColumnAlias("COUNT");
        query.addSelectColumn(groupIDColumn);
        query.addSelectColumn(exclusionIDColumn);
        List grpByList = new ArrayList();
        grpByList.add(groupIDColumn);
        GroupByClause grpBY = new GroupByClause(grpByList);
        query.setGroupByClause(grpBY);
        // Rows are ordered on the count column, with true requesting ascending order. Together
        // with the one-row range below, the group holding the fewest exclusions is the one
        // returned.
        SortColumn sortColumn = new SortColumn(exclusionIDColumn,true);
        query.addSortColumn(sortColumn);
        // Limits the result to a single row.
        Range range = new Range(0, 1);
        query.setRange(range);
        return query;
    }

    /**
     * Returns the EDR_CONFIG_ID of the given group, or null when no such group exists. Database
     * failures are logged and rethrown as EDRAPIException with code EDRCFG0001.
     */
    public Long getEdrCfgID(Long groupID) throws EDRAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrExclusionGroup"));
        query.addSelectColumn(new Column("EdrExclusionGroup", "*"));
        Criteria groupIdCri = new Criteria(new Column("EdrExclusionGroup", "EXCLUSION_GROUP_ID"), groupID, QueryConstants.EQUAL);
        query.setCriteria(groupIdCri);
        try{
            DataObject DO = SyMUtil.getPersistence().get(query);
            Long collectionID = null;
            if(!DO.isEmpty()) {
                collectionID = (Long) DO.getFirstRow("EdrExclusionGroup").get("EDR_CONFIG_ID");
            }
            return collectionID;
        } catch(Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while getting EdrCfgID from groupId", ex);
            // The cause is logged here only; the thrown exception carries just the code and
            // message.
            throw new EDRAPIException("EDRCFG0001","Exception while getting EdrCfgID from groupId", new String[0]);
        }
    }

    /**
     * Loads the full joined DataObject of the config that owns exclusionId, limited to the
     * customer. Two queries run: one keyed by the exclusion to learn the config ID, then the same
     * joined query keyed by config and customer. The second query brings in every exclusion of
     * that config, which the JSON rebuild after saving needs, not only the one being changed.
     */
    private DataObject getEdrConfigDO(Long exclusionId,Long customerID) throws DataAccessException {
        SelectQuery query = getEdrConfigSQ();
        Long edrCfgID =  getCfgIDFromChildTablesColID(query,exclusionId);
        query.setCriteria(EDRConfigHandler.getInstance().getCfgAndCustomerCriteria(edrCfgID,customerID));
        DataObject dataObj = SyMUtil.getPersistence().get(query);
        EDRConfigHandler.getInstance().updateEdrConfig(dataObj);
        return dataObj;
    }

    /**
     * Runs a copy of the joined query filtered to one exclusion and reads the config ID from its
     * EdrConfig row. Cloning keeps this criteria off the caller's query, so the caller can reuse
     * it with the config-and-customer criteria. An exclusion ID matching no row gives a null row,
     * and the get call then fails.
     */
    private Long getCfgIDFromChildTablesColID(SelectQuery query, Long childTablesCollID) throws DataAccessException {
        SelectQuery tempQuery = (SelectQuery) query.clone();
        tempQuery.setCriteria(getExclusionIDCriteria(childTablesCollID));
        DataObject dataObj = SyMUtil.getPersistence().get(tempQuery);
        Long edrConfigId = (Long) dataObj.getRow("EdrConfig").get("EDR_CONFIG_ID");
        return edrConfigId;
    }

    private Criteria getExclusionIDCriteria(Object exclusionId) {
        // Selects Exclusion rows by ID; getChildTableCollIDCriteria and getExclusionIdCriteria
        // build the same filter.
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, QueryConstants.EQUAL);
    }

    /**
     * Base query for a config with all its exclusion data: EdrConfig columns plus, through
     * addChildTableJoin, every child table. Callers set their own criteria.
     */
    public SelectQuery getEdrConfigSQ() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("EdrConfig"));
        query.addSelectColumn(new Column("EdrConfig", "*"));
        addChildTableJoin(query);
        return query;
    }

    /**
     * Adds one new exclusion and its child rows to edrConfigDO without saving. isNewGroup true
     * creates a group row for the config, and false takes the group already loaded in the
     * DataObject. Any failure is logged and rethrown as EDRAPIException EDREX0003. Because the
     * exception leaves addEdrConfig before its update, a half-edited DataObject is not saved.
     */
    public void addOrUpdateChildTablesDetails(EDRExclusionConfigBean configBean, DataObject edrConfigDO,boolean isNewGroup) throws EDRAPIException {
        try {
            Object edrConfigId = edrConfigDO.getRow("EdrConfig").get("EDR_CONFIG_ID");
            Object groupID;
            if(isNewGroup) {
                groupID = mapToEdrConfig(edrConfigId,configBean.getCustomerID(), edrConfigDO);
            } else {
                // The loaded config has a group here, because getEdrCfgID reached this config
                // through that group.
                groupID = edrConfigDO.getFirstRow("EdrExclusionGroup").get("EXCLUSION_GROUP_ID");
            }

            EDRExclusionBean exclusionBean = getExclusion(configBean.getData());
            // Passing null as the ID makes addOrUpdateExclusion create a new Exclusion row.
            Object exclusionID = addOrUpdateExclusion(exclusionBean, configBean.getUserID(), null, edrConfigDO);
            // The group mapping is added only on creation; the update path keeps the existing
            // mapping.
            mapExclusionToGroupId(exclusionID, groupID, edrConfigDO);

            // Allowed folders apply only to ransomware or all-engine exclusions, and allowed
            // alerts only to behaviour or all-engine ones. Command lines are handled for every
            // source, and the EXCLUDE_FOR_MC case is decided inside deleteAndUpdateCommandLine.
            if(exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_RANSOMWARE || exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
                deleteAndUpdateAllowedPath(exclusionBean, exclusionID, edrConfigDO);
            }
            if(exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_BEHAVIOUR || exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
                deleteAndUpdateAllowedAlert(exclusionBean, exclusionID, edrConfigDO);
            }
            deleteAndUpdateCommandLine(exclusionBean, exclusionID, edrConfigDO);
        } catch (Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE, "Exception while get child table details in exclusion handler", ex);
            throw new EDRAPIException("EDREX0003","Exception while get child table details in exclusion handler", new String[0]);
        }
    }

    /**
     * Adds an EdrExclusionGroup row linking the config to the customer and returns that row's
     * EXCLUSION_GROUP_ID. The ID is used for the mapping row before the DataObject is saved.
     */
    public Object mapToEdrConfig(Object itemID, Long customerID, DataObject edrConfigDO) throws DataAccessException {
        Row exclusionGroupRow = new Row("EdrExclusionGroup");
        exclusionGroupRow.set("EDR_CONFIG_ID", itemID);
        exclusionGroupRow.set("CUSTOMER_ID", customerID);
        edrConfigDO.addRow(exclusionGroupRow);
        return exclusionGroupRow.get("EXCLUSION_GROUP_ID");
    }

    /**
     * Converts the untyped request data into an EDRExclusionBean with Jackson convertValue.
     * Jackson throws IllegalArgumentException when the data cannot be mapped onto the bean.
     */
    private EDRExclusionBean getExclusion(Object bean) {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(bean, EDRExclusionBean.class);
    }

    /**
     * A Long exclusionID selects update mode, which fetches that Exclusion row from the
     * DataObject. Any other value, including null, builds a new row. Both paths refresh the
     * incident mapping and return the row's EXCLUSION_ID.
     */
    private Object addOrUpdateExclusion(EDRExclusionBean exclusionBean, Long userID, Object exclusionID, DataObject edrConfigDO) throws DataAccessException {
        long currentTime = SyMUtil.getCurrentTime();
        Row exclusionRow = null;
        if(!(exclusionID instanceof Long)){
            exclusionRow = new Row("Exclusion");
            populateExclusionValues(exclusionRow, exclusionBean, userID);
            // ADDED_TIME is set only on creation, while populateExclusionValues refreshes
            // LAST_UPDATED_TIME every time.
            exclusionRow.set("ADDED_TIME", currentTime);
            edrConfigDO.addRow(exclusionRow);
            mapExclusionToIncident(exclusionRow,exclusionBean,edrConfigDO);
        }
        else {
            // The row is present because getEdrConfigDO loaded the config found from this very
            // exclusion.
            exclusionRow = edrConfigDO.getRow("Exclusion", getChildTableCollIDCriteria(exclusionID));
            populateExclusionValues(exclusionRow, exclusionBean, userID);
            edrConfigDO.updateRow(exclusionRow);
            mapExclusionToIncident(exclusionRow,exclusionBean,edrConfigDO);
        }
        return exclusionRow.get("EXCLUSION_ID");
    }

    /**
     * Copies type, source, value and internal name from the bean onto the row and stamps the
     * modifying user and time.
     */
    private void populateExclusionValues(Row exclusionRow, EDRExclusionBean exclusionBean, Long userID) {
        long currentTime = SyMUtil.getCurrentTime();
        exclusionRow.set("EXCLUSION_TYPE", exclusionBean.getExclusion_type());
        exclusionRow.set("DETECTION_SOURCE", exclusionBean.getDetection_source());
        // GLOB values are stored with every backslash doubled, so C:\Temp\* is saved as
        // C:\\Temp\\*. populateExclusion collapses them again when reading, and
        // getIsDataAlreadyPresentSQ doubles the candidate the same way before comparing.
        if(EDRExclusionConstant.GLOB == exclusionBean.getExclusion_type()){
            exclusionRow.set("VALUE", exclusionBean.getExclusion_value().trim().replace("\\", "\\\\"));
        }else{
            exclusionRow.set("VALUE", exclusionBean.getExclusion_value().trim());
        }
        String peInternalName = exclusionBean.getPe_internal_name();
        // A missing or empty internal name becomes n/a. The duplicate check uses the same
        // placeholder, and populateExclusion hides it when reading back.
        if(peInternalName == null || "".equals(peInternalName)){
            peInternalName = "n/a";
        }
        exclusionRow.set("PE_INTERNAL_NAME", peInternalName);
        exclusionRow.set("LAST_MODIFIED_BY", userID);
        exclusionRow.set("LAST_UPDATED_TIME", currentTime);
    }
    
    /**
     * Finds this exclusion's incident mapping row in the DataObject and updates it, or adds one
     * when none exists. Failures are only logged, so a mapping problem does not stop the exclusion
     * itself from being saved.
     */
    private void mapExclusionToIncident(Row exclusionRow, EDRExclusionBean exclusionBean,DataObject edrConfigDO) {
        try {
            // For a new exclusion no mapping with its ID exists yet, so the add branch is taken.
            Row exclusionToIncidentRow=  edrConfigDO.getRow("ExclusionToIncidentMapping",getExclusionToIncCriteria(exclusionRow.get("EXCLUSION_ID")));
            if(exclusionToIncidentRow == null) {
                exclusionToIncidentRow = new Row("ExclusionToIncidentMapping");
                populateExclusionToIncident(exclusionToIncidentRow,exclusionRow, exclusionBean);
                edrConfigDO.addRow(exclusionToIncidentRow);
            } else {
                populateExclusionToIncident(exclusionToIncidentRow,exclusionRow, exclusionBean);
                edrConfigDO.updateRow(exclusionToIncidentRow);
            }
        }catch (Exception exception) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,"Exception in Mapping Exclusion to Incident", exception);
        } 
    }
    
    /**
     * All three columns are overwritten from the bean, so an update whose bean lacks an incident
     * ID or name stores null for it.
     */
    private void populateExclusionToIncident(Row exclusionToIncidentRow, Row exclusionRow, EDRExclusionBean exclusionBean) {
        exclusionToIncidentRow.set("EXCLUSION_ID", exclusionRow.get("EXCLUSION_ID"));
        exclusionToIncidentRow.set("INCIDENT_ID", exclusionBean.getIncident_id());
        exclusionToIncidentRow.set("EXCLUSION_NAME", exclusionBean.getExclusion_name());
    }
    

    /**
     * Adds a new mapping row without checking for an existing one, which is why it is called only
     * for new exclusions.
     */
    public void mapExclusionToGroupId(Object exclusionID, Object groupID, DataObject edrConfigDO ) throws DataAccessException {
        Row exclusionGroupToExclusionRow = new Row("EdrExclusionGroupToExclusion");
        exclusionGroupToExclusionRow.set("EXCLUSION_ID", exclusionID);
        exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID", groupID);
        edrConfigDO.addRow(exclusionGroupToExclusionRow);
    }

    public Criteria getChildTableCollIDCriteria(Object exclusionID) {
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL);
    }
    
    public Criteria getExclusionToIncCriteria(Object exclusionID) {
        return new Criteria(new Column("ExclusionToIncidentMapping", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL);
    }

    /**
     * Replaces one exclusion's allowed folders. Its existing rows are deleted, then one row is
     * added per distinct path. An absent or empty list stores the single wildcard **.
     */
    private void deleteAndUpdateAllowedPath(EDRExclusionBean exclusionBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException {
        Iterator allowedPathIt = edrConfigDO.getRows("ExclusionAllowedFolders", getAllowedFolderCriteria(exclusionID));
        while (allowedPathIt.hasNext()) {
            // Rows are removed from the DataObject only; the deletion reaches the database with
            // the caller's later update.
            edrConfigDO.deleteRow((Row) allowedPathIt.next());
        }
        List allowedPathList = exclusionBean.getAllowed_path();
        Set<String> allowedPathSet = new HashSet<>();
        if(allowedPathList==null || allowedPathList.isEmpty()) {
            Row allowedFolderRow = new Row("ExclusionAllowedFolders");
            allowedFolderRow.set("EXCLUSION_ID", exclusionID);
            allowedFolderRow.set("ALLOWED_PATH", "**");
            edrConfigDO.addRow(allowedFolderRow);
        } else {
            for(Object allowedPathBeanObj : allowedPathList) {
                EDRExclusionAllowedPathBean allowedPathBean = (EDRExclusionAllowedPathBean)allowedPathBeanObj;
                Row allowedFolderRow = new Row("ExclusionAllowedFolders");
                allowedFolderRow.set("EXCLUSION_ID", exclusionID);
                if(null != allowedPathBean.getValue()){
                    // Paths are trimmed and backslashes doubled before the duplicate check, so
                    // C:\A and " C:\A " count as one entry.
                    String path = allowedPathBean.getValue().trim().replace("\\", "\\\\");
                    if(allowedPathSet.contains(path)) {
                        continue;
                    }
                    allowedPathSet.add(path);
                    // A value that is blank after trimming becomes the same ** used for an empty
                    // list. Because the empty string is then in the set, later blank entries are
                    // skipped as duplicates.
                    if(!path.isEmpty()) {
                        allowedFolderRow.set("ALLOWED_PATH", path);
                    }
                    else{
                        allowedFolderRow.set("ALLOWED_PATH", "**");
                    }
                }
                edrConfigDO.addRow(allowedFolderRow);
            }
        }
    }
    
    /**
     * Deletes the exclusion's command lines and, unless its source is EXCLUDE_FOR_MC, adds one row
     * per distinct non-blank entry after trimming and doubling backslashes. An EXCLUDE_FOR_MC
     * exclusion ends up with no command lines.
     */
    private void deleteAndUpdateCommandLine(EDRExclusionBean exclusionBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException {
        Iterator cmdLineItr = edrConfigDO.getRows("EDRExclusionCommandLines", getAllowedCmdLineCriteria(exclusionID));
        while (cmdLineItr.hasNext()) {
            edrConfigDO.deleteRow((Row) cmdLineItr.next());
        }
        if(exclusionBean.getDetection_source() != EDRExclusionConstant.EXCLUDE_FOR_MC){
            List commandLineList = exclusionBean.getCommand_line();
            Set<String> commandLineSet = new HashSet<>();
            if(commandLineList != null && !commandLineList.isEmpty()) {
                for(Object cmdLineObj : commandLineList) {
                    EDRExclusionCommandLineBean cmdLineBean = (EDRExclusionCommandLineBean)cmdLineObj;
                    Row cmdLineRow = new Row("EDRExclusionCommandLines");
                    cmdLineRow.set("EXCLUSION_ID", exclusionID);
                    if(null != cmdLineBean.getValue()){
                        String path = cmdLineBean.getValue().trim().replace("\\", "\\\\");
                        if(commandLineSet.contains(path)) {
                            continue;
                        }
                        // Unlike allowed folders, blank entries are dropped rather than turned
                        // into a wildcard, and they never enter the set.
                        if(!path.isEmpty()) {
                            commandLineSet.add(path);
                            cmdLineRow.set("COMMAND_LINE", path);
                            edrConfigDO.addRow(cmdLineRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null behaviour list leaves stored alerts untouched. A list, even an empty one, makes the
     * stored set match it. With an empty list nothing is added and every stored alert is removed.
     */
    private void deleteAndUpdateAllowedAlert(EDRExclusionBean exclusionBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException, EDRAPIException {
        if(exclusionBean.getBehaviourIDList() != null){
            addEligibleAlerts(edrConfigDO, exclusionBean, exclusionID);
            // Adding runs first. Removal then rereads the DataObject and drops only alerts outside
            // the requested list, so the rows just added survive.
            removeEligibleAlerts(edrConfigDO, exclusionBean, exclusionID);
        }
    }
    
    /**
     * Collects the alert IDs mapped to the exclusion in the DataObject, which includes rows added
     * in memory but not yet saved. Errors are rethrown as EDRCOMMON001.
     */
    private Set<Integer> getAlerts(DataObject updatedDO, Object exclusionID) throws EDRAPIException {
        Set<Integer> alertList= new HashSet<>();
        try {
            Iterator alertsRowItr = updatedDO.getRows("EDRExclusionAllowedAlerts",new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL));
            while (alertsRowItr.hasNext()) {
                Row alertsRow = (Row) alertsRowItr.next();
                alertList.add(alertsRow.getInt("ALLOWED_ALERT"));
            }
            return alertList;
        } catch (Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,"Exception while getting getAlerts",ex);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting getAlerts",new String[0]);
        }
    }

    /**
     * Requested minus stored: with stored {1,2} and requested {2,3}, only alert 3 gets a new row.
     */
    private void addEligibleAlerts(DataObject edrConfigDO, EDRExclusionBean exclusionBean, Object exclusionID) throws EDRAPIException, DataAccessException {
        Set<Integer> addedAlerts = getAlerts(edrConfigDO, exclusionID);
        Set<Integer> eligibleAlerts = new HashSet<>(exclusionBean.getBehaviourIDList());
        addedAlerts.forEach(eligibleAlerts::remove);
        updateAllowedAlert(edrConfigDO, eligibleAlerts, exclusionID);
    }

    /**
     * Stored minus requested: with stored {1,2,3} after adding and requested {2,3}, the row for
     * alert 1 is deleted.
     */
    private void removeEligibleAlerts(DataObject edrConfigDO, EDRExclusionBean exclusionBean, Object exclusionID) throws EDRAPIException, DataAccessException {
        Set<Integer> addedAlerts = getAlerts(edrConfigDO, exclusionID);
        Set<Integer> eligibleAlerts = new HashSet<>(exclusionBean.getBehaviourIDList());
        addedAlerts.removeAll(eligibleAlerts);
        removeResourceMapping(edrConfigDO, addedAlerts, exclusionID);
    }

    /**
     * Deletes, in one call, the rows of this exclusion whose alert is in the given set.
     */
    private void removeResourceMapping(DataObject edrConfigDO, Set<Integer> removeEligibleAlerts, Object exclusionID) throws DataAccessException {
        edrConfigDO.deleteRows("EDRExclusionAllowedAlerts", new Criteria(new Column("EDRExclusionAllowedAlerts", "ALLOWED_ALERT"),
                removeEligibleAlerts.toArray(), QueryConstants.IN)
                .and(new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL)));
    }

    private void updateAllowedAlert(DataObject edrConfigDO, Set<Integer> eligibleAlerts, Object exclusionID) throws DataAccessException {
        for (Integer alert : eligibleAlerts) {
            Row edrAlertRow = new Row("EDRExclusionAllowedAlerts");
            edrAlertRow.set("EXCLUSION_ID", exclusionID);
            edrAlertRow.set("ALLOWED_ALERT", alert);
            edrConfigDO.addRow(edrAlertRow);
        }
    }
    
    public Criteria getAllowedFolderCriteria(Object exclusionID) {
        return new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL);
    }
    
    public Criteria getAllowedCmdLineCriteria(Object exclusionID) {
        return new Criteria(new Column("EDRExclusionCommandLines", "EXCLUSION_ID"), exclusionID, QueryConstants.EQUAL);
    }

    /**
     * Customer's exclusion directory: the EDR client data parent directory followed by edr and
     * exclusion, joined with the platform separator.
     */
    public String getExclusionDirPath(Long customerID) {
        return EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(customerID) + File.separator + "edr" + File.separator+"exclusion";
    }

    /**
     * Serialises the bean list from getExclusionsJson with Jackson and writes it to filePath.
     * getBytes is called without a charset, so the platform default encoding applies.
     */
    public void generateExclusionsJSON(DataObject updatedDO, String filePath) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        String jsonStr = mapper.writeValueAsString(getExclusionsJson(updatedDO));
        ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, jsonStr.getBytes());
        EDRLogger.EXCLUSION_LOGGER.log(Level.INFO,"------ EDR Configuration.json Generated ------");
    }

    /**
     * Builds one MEEDRExclusionJSONBean per Exclusion row in the DataObject, so the file covers
     * every exclusion loaded with the config. Paths are attached only for ransomware or all-engine
     * sources and alerts only for behaviour or all-engine sources. Command lines are attached for
     * all sources. Type, value and source are written as strings through String.valueOf.
     */
    public ArrayList getExclusionsJson(DataObject updatedDO) throws EDRAPIException {
        ArrayList exclusionArray = new ArrayList();
        try {
            Iterator exclusionIt = updatedDO.getRows("Exclusion");
            while(exclusionIt.hasNext()) {
                Row exclusionRow = (Row) exclusionIt.next();
                MEEDRExclusionJSONBean exclusionBean = new MEEDRExclusionJSONBean();
                exclusionBean.setType(String.valueOf(exclusionRow.get("EXCLUSION_TYPE")));
                exclusionBean.setValue(String.valueOf(exclusionRow.get("VALUE")));
                // The internal name is written as stored, so a missing one appears as n/a in the
                // file.
                exclusionBean.setInternalName(String.valueOf(exclusionRow.get("PE_INTERNAL_NAME")));
                int detectionSource = exclusionRow.getInt("DETECTION_SOURCE");
                exclusionBean.setDetectionSource(String.valueOf(detectionSource));
                if(detectionSource == EDRExclusionConstant.EXCLUDE_FOR_RANSOMWARE || detectionSource == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
                    updateAllowedPathDetails(updatedDO,exclusionBean,exclusionRow);
                }
                if(detectionSource == EDRExclusionConstant.EXCLUDE_FOR_BEHAVIOUR || detectionSource == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
                    updateAllowedAlertDetails(updatedDO,exclusionBean,exclusionRow);
                }
                    updateCmdLineDetails(updatedDO,exclusionBean,exclusionRow);
                    exclusionArray.add(exclusionBean);
            }
            return exclusionArray;
        } catch (Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,"Exception while getting edrConfig JSON", ex);
            throw new EDRAPIException("EDRCOMMON001","Exception while getting edrConfig JSON",new String[0]);
        }
    }
    
    /**
     * Copies the stored folder strings unchanged, so the file keeps backslashes doubled and
     * includes ** entries.
     */
    private void updateAllowedPathDetails(DataObject updatedDO, MEEDRExclusionJSONBean exclusionBean, Row exclusionRow) throws Exception {
        ArrayList allowedPathList = new ArrayList();
        Criteria exclusionIDCri = new Criteria(new Column("ExclusionAllowedFolders", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), QueryConstants.EQUAL);
        Iterator exclusionAllowedPathIt = updatedDO.getRows("ExclusionAllowedFolders",exclusionIDCri);
        while(exclusionAllowedPathIt.hasNext()){
            Row exclusionAllowedPathRow = (Row) exclusionAllowedPathIt.next();
            allowedPathList.add(exclusionAllowedPathRow.get("ALLOWED_PATH"));
        }
        exclusionBean.setPath(allowedPathList.toArray());
    }

    private void updateAllowedAlertDetails(DataObject updatedDO, MEEDRExclusionJSONBean exclusionBean, Row exclusionRow) throws Exception {
        List<String> allowedAlertList = new ArrayList<>();
        Criteria alertCriteria = new Criteria(new Column("EDRExclusionAllowedAlerts", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), QueryConstants.EQUAL);
        Iterator alertCriteriaItr = updatedDO.getRows("EDRExclusionAllowedAlerts",alertCriteria);
        while(alertCriteriaItr.hasNext()) {
            Row exclusionAllowedAlertRow = (Row) alertCriteriaItr.next();
            allowedAlertList.add(exclusionAllowedAlertRow.getInt("ALLOWED_ALERT").toString());
        }
        // An exclusion with no alert rows is written with the single value INCLUDE_ALL_ALERT.
        if(allowedAlertList.isEmpty()) {
            allowedAlertList.add(EDRExclusionConstant.INCLUDE_ALL_ALERT.toString());
        }
        exclusionBean.setAlert(allowedAlertList.toArray());
    }

    private void updateCmdLineDetails(DataObject updatedDO, MEEDRExclusionJSONBean exclusionBean, Row exclusionRow) throws Exception {
        List<String> allowedCmdList = new ArrayList<>();
        Criteria cmdLineCriteria = new Criteria(new Column("EDRExclusionCommandLines", "EXCLUSION_ID"), exclusionRow.get("EXCLUSION_ID"), QueryConstants.EQUAL);
        Iterator cmdLineItr = updatedDO.getRows("EDRExclusionCommandLines", (cmdLineCriteria));
        while(cmdLineItr.hasNext()) {
            Row exclusionCmdLineRow = (Row) cmdLineItr.next();
            allowedCmdList.add(exclusionCmdLineRow.getString("COMMAND_LINE"));
        }
        // The command line field is set only when rows exist; otherwise it stays unset on the
        // bean.
        if(!allowedCmdList.isEmpty()) {
            exclusionBean.setCommandLine(allowedCmdList.toArray());
        }
    }
    
    /**
     * Update counterpart of addOrUpdateChildTablesDetails. It rewrites the existing Exclusion row
     * and the child tables that match its source, and leaves the group mapping as it is. Unlike
     * the add path, failures propagate with their own exception types.
     */
    public void updateChildTablesDetails(EDRExclusionConfigBean configBean, Object exclusionID, DataObject edrConfigDO) throws DataAccessException,EDRAPIException {
        EDRExclusionBean exclusionBean = getExclusion(configBean.getData());
        addOrUpdateExclusion(exclusionBean, configBean.getUserID(), exclusionID, edrConfigDO);
        if(exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_RANSOMWARE || exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_ALL){
            deleteAndUpdateAllowedPath(exclusionBean, exclusionID, edrConfigDO);
        }
        if(exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_BEHAVIOUR || exclusionBean.getDetection_source() == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
            deleteAndUpdateAllowedAlert(exclusionBean, exclusionID, edrConfigDO);
        } 
        deleteAndUpdateCommandLine(exclusionBean, exclusionID, edrConfigDO);
    }
    
    /**
     * Writes three outputs in order. First, the exclusion JSON goes under the config's folder; for
     * config 42 and file name f.json the path is exclusionDir/42/f.json. Second, the customer's
     * exclusion config metadata is written as exclusion-change.json when it exists. Third, the
     * core metadata is updated to point at exclusion-change.json under the metadata path.
     */
    public void generateDependencyFiles(Long id, DataObject dataObject, EDRExclusionConfigBean edrConfigurationBean) throws Exception {
        Long customerID = edrConfigurationBean.getCustomerID();
        String exclusionDir = getExclusionDirPath(customerID);
        generateExclusionsJSON(dataObject,exclusionDir + File.separator +id +File.separator+edrConfigurationBean.getCollectionFileName());
        DataObject metaDataDO = EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID,EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        if(metaDataDO != null) {
            String filePath = exclusionDir + File.separator + "exclusion-change.json";
            // The whole metadata DataObject is converted to one JSON object.
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(metaDataDO);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
        }
        EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID) + File.separator + "exclusion-change.json", "exclusion-change.json" , customerID);
    }
    
    /**
     * Adds select columns and joins for every exclusion table. The inner joins from config through
     * group and mapping to Exclusion mean a config without exclusions yields no rows. The left
     * joins keep exclusions that lack folders, alerts, command lines or an incident mapping.
     */
    public void addChildTableJoin(SelectQuery query) {
        query.addSelectColumn(new Column("EdrExclusionGroup", "*"));
        query.addSelectColumn(new Column("EdrExclusionGroupToExclusion", "*"));
        query.addSelectColumn(new Column("Exclusion", "*"));
        query.addSelectColumn(new Column("ExclusionAllowedFolders", "*"));
        query.addSelectColumn(new Column("EDRExclusionAllowedAlerts", "*"));
        query.addSelectColumn(new Column("ExclusionToIncidentMapping", "*"));
        query.addSelectColumn(new Column("EDRExclusionCommandLines", "*"));
        
        query.addJoin(new Join("EdrConfig", "EdrExclusionGroup", new String[]{"EDR_CONFIG_ID"}, new String[]{"EDR_CONFIG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EdrExclusionGroup", "EdrExclusionGroupToExclusion", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "Exclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.INNER_JOIN));
        
        query.addJoin(new Join("Exclusion", "ExclusionAllowedFolders", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Exclusion", "EDRExclusionAllowedAlerts", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Exclusion", "EDRExclusionCommandLines", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Exclusion", "ExclusionToIncidentMapping", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
    }

    /**
     * Marks the given exclusion row deleted, then checks whether any Exclusion row remains in the
     * DataObject. If none remain, the group row is deleted too and false is returned. A null ID
     * skips the deletion and only runs the check.
     */
    public Boolean deleteChildTableDetails(DataObject updatedDO, Long exclusionID) throws Exception {
        if(exclusionID != null) {
            Iterator exclusionRowItr =  updatedDO.getRows("Exclusion", getChildTableCollIDCriteria(exclusionID));
            while (exclusionRowItr.hasNext()) {
                updatedDO.deleteRow((Row) exclusionRowItr.next());
            }
        }
        // The check covers the exclusions loaded with the whole config, which getEdrConfigDO
        // supplies.
        Iterator exclusionIt = updatedDO.getRows("Exclusion");
        Boolean isAnyOtherDataPresent = exclusionIt.hasNext();
        if(!isAnyOtherDataPresent) {
            // The single group row loaded with this config.
            Row exclusionGroupRow = updatedDO.getRow("EdrExclusionGroup");
            updatedDO.deleteRow(exclusionGroupRow);
        }
        return isAnyOtherDataPresent;
    }

    /**
     * Retires a config whose last exclusion was removed. It marks the config trashed, deletes its
     * collection folders and saves. It then rewrites exclusion-change.json from the customer's
     * exclusion config metadata and finally regenerates the trash JSON.
     */
    public void moveToTrash(DataObject updatedDO, Long edrConfigId, EDRExclusionConfigBean configBean, Long customerID, Long dcUserID) throws Exception {
        EDRConfigHandler.getInstance().updateEdrConfig(updatedDO);
        EDRConfigHandler.getInstance().markAsTrashEdrConfig(updatedDO, edrConfigId);
        List collFolders = EDRConfigHandler.getInstance().getEdrCollectionFolders(edrConfigId);
        EDRConfigHandler.getInstance().deleteCollectionMetaDataFolders(collFolders);
        // Persists the trash marking made above.
        SyMUtil.getPersistence().update(updatedDO);
        EDRLogger.EXCLUSION_LOGGER.log(Level.INFO,"****** Collection {0} Folder & Files removed ******",new Object[]{edrConfigId});
        String exclusionDir = getExclusionDirPath(customerID);
        DataObject metaDataDO = EDRConfigHandler.getInstance().getEdrCollectionConfig(customerID,EDRExclusionConstant.EXCLUSION_CONFIG_ID);
        // Same metadata write as in generateDependencyFiles, skipped when the customer has no
        // exclusion config metadata.
        if(metaDataDO != null) {
            String filePath = exclusionDir + File.separator + "exclusion-change.json";
            JSONObject metaDataJSON = Do2JsonConverter.getJsonObject(metaDataDO);
            ApiFactoryProvider.getFileAccessAPI().writeFile(filePath, metaDataJSON.toString().getBytes());
        }
        generateTrashJSON(customerID);
    }

    public void generateTrashJSON(Long customerID) throws Exception {
        // Core metadata is updated only when generateConfigTrashJSON returns true.
        if(EDRConfigHandler.getInstance().generateConfigTrashJSON(customerID) ){
            String edrMetaDataFilePath = EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID);
            EDRMetaDataGenerator.getInstance().updateAndGenerateEDRCoreMeta("Exclusion_Modified", edrMetaDataFilePath + File.separator +"exclusion-change.json", "exclusion-change.json", customerID);
        }
    }
    
    /**
     * Returns true when another exclusion of this customer has the same stored value and either
     * the same detection source or the all-engine source. For SIGNER_INFO it must also have the
     * same internal name. Passing the exclusion's own ID on update leaves that row out of the
     * match. Errors are wrapped as EDRCOMMON001.
     */
    public Boolean isDataAlreadyPresent(Object exclusionData,Long customerID,Long exclusionID) throws EDRAPIException, QueryConstructionException {
        try {
            EDRExclusionBean exclusionBean = getExclusion(exclusionData);
            SelectQuery query = getIsDataAlreadyPresentSQ(exclusionBean,customerID,exclusionID);
            DataObject DO = SyMUtil.getPersistence().get(query);
            if(!DO.isEmpty()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch(Exception ex) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.SEVERE,"Exception while checking whether the exclusion is already present", ex);
            throw new EDRAPIException("EDRCOMMON001","Exception while checking whether the exclusion is already present",new String[0]);
        }
    }

    private SelectQuery getIsDataAlreadyPresentSQ(EDRExclusionBean exclusionBean,Long customerID,Long exclusionID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Exclusion"));
        query.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));
        // Left joins reach the group's CUSTOMER_ID; the customer criteria then drops exclusions
        // that have no group.
        query.addJoin(new Join("Exclusion", "EdrExclusionGroupToExclusion", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("EdrExclusionGroupToExclusion", "EdrExclusionGroup", new String[]{"EXCLUSION_GROUP_ID"}, new String[]{"EXCLUSION_GROUP_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Exclusion", "ExclusionAllowedFolders", new String[]{"EXCLUSION_ID"}, new String[]{"EXCLUSION_ID"}, Join.LEFT_JOIN));
        Criteria customerIdCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        // The value is compared in its stored form: trimmed, and for type 4 with backslashes
        // doubled, as populateExclusionValues saves it.
        String value = exclusionBean.getExclusion_value().trim();
        if(EDRExclusionConstant.GLOB == exclusionBean.getExclusion_type()){
            value = value.replace("\\", "\\\\");
        }
        Criteria valueCriteria = new Criteria(new Column("Exclusion", "VALUE"), value, QueryConstants.EQUAL);
        query.setCriteria(customerIdCriteria.and(valueCriteria));
        String internalName = exclusionBean.getPe_internal_name();
        // Only signer-based exclusions compare internal names. An empty name is matched as n/a,
        // the placeholder populateExclusionValues stores.
        if(exclusionBean.getExclusion_type() == EDRExclusionConstant.SIGNER_INFO) {
            if (internalName == null || internalName.equals(""))  {
                internalName = "n/a";
            } 
            Criteria internalNameCriteria = new Criteria(new Column("Exclusion", "PE_INTERNAL_NAME"), internalName, QueryConstants.EQUAL);
            Criteria criteria = query.getCriteria().and(internalNameCriteria);
            query.setCriteria(criteria);
        }
        
        Criteria detectionSourceCriteria = new Criteria(new Column("Exclusion", "DETECTION_SOURCE"), exclusionBean.getDetection_source(), QueryConstants.EQUAL);
        Criteria allDetectionSourceCriteria = new Criteria(new Column("Exclusion", "DETECTION_SOURCE"), EDRExclusionConstant.EXCLUDE_FOR_ALL, QueryConstants.EQUAL);
        // A new EXCLUDE_FOR_BEHAVIOUR value matches stored rows with EXCLUDE_FOR_BEHAVIOUR or
        // EXCLUDE_FOR_ALL, but not EXCLUDE_FOR_RANSOMWARE. A new all-engine value matches only
        // stored all-engine rows.
        Criteria detectionSrcCri = detectionSourceCriteria.or(allDetectionSourceCriteria);
        detectionSrcCri = query.getCriteria().and(detectionSrcCri);
        query.setCriteria(detectionSrcCri);

        if(exclusionID != null) {
            // Excluding the row's own ID lets an update keep its value without matching itself.
            Criteria exclusionidDifference = new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionID,QueryConstants.NOT_EQUAL);
            Criteria criteria = query.getCriteria().and(exclusionidDifference);
            query.setCriteria(criteria);
        }
        return query;
    }
    
    /**
     * Reads one exclusion of the customer into a bean, or returns null when it does not exist or
     * belongs to another customer. The joined query loads only this exclusion, so the readers
     * below can take every row of their tables without filtering by ID.
     */
    public EDRExclusionBean getExclusionDetails(Long exclusionId,Long customerId) throws DataAccessException {
        SelectQuery query = getEdrConfigSQ();
        EDRExclusionBean exclusionBean = null;
        Criteria exclusionIDCriteria = new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, QueryConstants.EQUAL);
        Criteria customerIDCriteria = new Criteria(new Column("EdrExclusionGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        query.setCriteria(exclusionIDCriteria.and(customerIDCriteria));
        DataObject exclusionDO = SyMUtil.getPersistence().get(query);
        if(!exclusionDO.isEmpty()) {
            // Only one Exclusion row is loaded, so getRow returns that exclusion.
            Row exclusionRow = exclusionDO.getRow("Exclusion");
            int detectionSource = exclusionRow.getInt("DETECTION_SOURCE");
            exclusionBean = new EDRExclusionBean();
            populateExclusion(exclusionDO, exclusionBean);
            // Folders and behaviours are filled only for the sources they apply to, matching what
            // the write path stores.
            if(detectionSource == EDRExclusionConstant.EXCLUDE_FOR_ALL || detectionSource == EDRExclusionConstant.EXCLUDE_FOR_RANSOMWARE) {
                populateAllowedPath(exclusionDO,exclusionBean);
            }
            if(detectionSource == EDRExclusionConstant.EXCLUDE_FOR_ALL || detectionSource == EDRExclusionConstant.EXCLUDE_FOR_BEHAVIOUR) {
                populateBehaviourList(exclusionDO,exclusionBean);
            }
            populateCmdLine(exclusionDO, exclusionBean);
            populateExclusionName(exclusionDO, exclusionBean);
        }
        return exclusionBean;
    }
    
    /**
     * The incident name is optional. A missing row or a read failure leaves the name unset and is
     * logged at INFO.
     */
    private void populateExclusionName(DataObject exclusionDO, EDRExclusionBean exclusionBean) {
        try {
            Row exclusionNameRow = exclusionDO.getFirstRow("ExclusionToIncidentMapping");
            if(exclusionNameRow != null) {
                exclusionBean.setExclusion_name(exclusionNameRow.getString("EXCLUSION_NAME"));
            }
        } catch (Exception exception) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO,"Exclusion to Incident Name Mapping not found");
        }
    }

    /**
     * Fills the behaviour list only when alert rows exist, so an exclusion without any keeps a
     * null list. If that bean is sent back on update, the null list leaves stored alerts untouched
     * in deleteAndUpdateAllowedAlert.
     */
    private void populateBehaviourList(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        List<Integer> allowedBehaviors = new ArrayList<>();
        if (!exclusionDO.isEmpty()) {
            Iterator allowedBehaviorItr = exclusionDO.getRows("EDRExclusionAllowedAlerts");
            while (allowedBehaviorItr.hasNext()) {
                Row allowedBehaviorsRow = (Row) allowedBehaviorItr.next();
                int alertId = allowedBehaviorsRow.getInt("ALLOWED_ALERT");
                allowedBehaviors.add(alertId);
            }
            if(!allowedBehaviors.isEmpty()) {
                exclusionBean.setBehaviourIDList(allowedBehaviors);
            }
        }
    }

    /**
     * Collapses doubled backslashes and hides the n/a and ** placeholders, so an exclusion whose
     * only folder is ** leaves allowed_path null. Each path shown is flagged as a custom token.
     */
    private void populateAllowedPath(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        List<EDRExclusionAllowedPathBean> allowedPath = new ArrayList<>();
        if(!exclusionDO.isEmpty()){
            Iterator allowedFoldersIt = exclusionDO.getRows("ExclusionAllowedFolders");
            while(allowedFoldersIt.hasNext()) {
                Row allowedFoldersRow = (Row) allowedFoldersIt.next();
                String path = (String) allowedFoldersRow.get("ALLOWED_PATH");
                path = path.trim().replace("\\\\", "\\");
                EDRExclusionAllowedPathBean edrExclusionAllowedPathBean = new EDRExclusionAllowedPathBean();
                if(!("n/a".equals(path) || "**".equals(path))){
                    edrExclusionAllowedPathBean.setIscustomToken(Boolean.TRUE);
                    edrExclusionAllowedPathBean.setValue(path);
                    allowedPath.add(edrExclusionAllowedPathBean);
                }
            }
            if(!allowedPath.isEmpty()){
                exclusionBean.setAllowed_path(allowedPath);
            }
        }
    }
    
    /**
     * Command lines get the same treatment: doubled backslashes are collapsed and blank entries
     * skipped. With no rows, command_line stays null.
     */
    private void populateCmdLine(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        List<EDRExclusionCommandLineBean> allowedcmdLineList = new ArrayList<>();
        if(!exclusionDO.isEmpty()){
            Iterator cmdLineItr = exclusionDO.getRows("EDRExclusionCommandLines");
            while(cmdLineItr.hasNext()){
                Row cmdLineRow = (Row) cmdLineItr.next();
                String cmdLine = (String) cmdLineRow.get("COMMAND_LINE");
                cmdLine = cmdLine.trim().replace("\\\\", "\\");
                EDRExclusionCommandLineBean edrExclusionCommandLineBean = new EDRExclusionCommandLineBean();
                if(!cmdLine.isEmpty()) {
                    edrExclusionCommandLineBean.setIscustomToken(Boolean.TRUE);
                    edrExclusionCommandLineBean.setValue(cmdLine);
                    allowedcmdLineList.add(edrExclusionCommandLineBean);
                }
            }
            if(!allowedcmdLineList.isEmpty()){
                exclusionBean.setCommand_line(allowedcmdLineList);
            }
        }
    }
    
    /**
     * Reads the Exclusion row into the bean. GLOB values are trimmed and have backslashes
     * collapsed, while other types are returned as stored. An n/a internal name is left unset.
     */
    public void populateExclusion(DataObject exclusionDO, EDRExclusionBean exclusionBean) throws DataAccessException {
        Row exclusionRow = exclusionDO.getRow("Exclusion");
        if(exclusionRow != null) {
            exclusionBean.setExclusion_type(exclusionRow.getInt("EXCLUSION_TYPE"));
            if(EDRExclusionConstant.GLOB == exclusionRow.getInt("EXCLUSION_TYPE")){
                exclusionBean.setExclusion_value(exclusionRow.getString("VALUE").trim().replace("\\\\", "\\"));
            }else{
                exclusionBean.setExclusion_value(exclusionRow.getString("VALUE"));
            }
            if (!"n/a".equals(exclusionRow.getString("PE_INTERNAL_NAME"))) {
                exclusionBean.setPe_internal_name(exclusionRow.getString("PE_INTERNAL_NAME"));
            }
            exclusionBean.setDetection_source(exclusionRow.getInt("DETECTION_SOURCE"));
            exclusionBean.setLast_modified_by(exclusionRow.getLong("LAST_MODIFIED_BY"));
        }
    }

    /**
     * Builds the deletion remark as the stored value, @@@ and the localized engine name, reading
     * the row by ID without a customer filter. Any failure, including a missing row, is logged at
     * INFO and gives null.
     */
    public String deleteExclusionRemarksArgs(Long exclusionId) {
        SelectQuery selectQuery = getExclusionSelectQuery(exclusionId);
        String remarksArgs = null;
        try {
            DataObject DO = SyMUtil.getPersistence().get(selectQuery);
            Row exclusionRow = DO.getRow("Exclusion");
            String exclusionValue = (String) exclusionRow.get("VALUE");
            // A null source fails when unboxed, and the catch below handles it.
            int detectionSrc = (Integer) exclusionRow.get("DETECTION_SOURCE");
            String detectionSrcKey = getDetectionSrcKey(detectionSrc);
            remarksArgs = exclusionValue+"@@@"+I18N.getMsg(detectionSrcKey, null);
        } catch (Exception e) {
            EDRLogger.EXCLUSION_LOGGER.log(Level.INFO,"Exception in fetching the exclusion details ", e);
        }
        return remarksArgs;
    }

    public SelectQuery getExclusionSelectQuery(Long exclusionId) {
        Table exclusionTable = new Table("Exclusion");
        SelectQuery selectQuery = new SelectQueryImpl(exclusionTable);
        selectQuery.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));
        selectQuery.addSelectColumn(new Column("Exclusion", "VALUE"));
        selectQuery.addSelectColumn(new Column("Exclusion", "DETECTION_SOURCE"));
        selectQuery.setCriteria(getExclusionIdCriteria(exclusionId));
        return selectQuery;
    }
    
    private Criteria getExclusionIdCriteria(Long exclusionId) {
        return new Criteria(new Column("Exclusion", "EXCLUSION_ID"), exclusionId, QueryConstants.EQUAL);
    }
    
    /**
     * Maps a source to its message key; any value other than the three compared here falls through
     * to dc.edr.common.ML_ENGINE.
     */
    private String getDetectionSrcKey(int detectionSrc) {
        String detectionSrcKey;
        if(detectionSrc == EDRExclusionConstant.EXCLUDE_FOR_ALL) {
            detectionSrcKey = "dc.edr.common.ALL_ENGINES";
        } else if(detectionSrc == EDRExclusionConstant.EXCLUDE_FOR_RANSOMWARE) {
            detectionSrcKey = "dc.edr.common.RANSOMWARE_ENGINE";
        } else if(detectionSrc == EDRExclusionConstant.EXCLUDE_FOR_BEHAVIOUR) {
            detectionSrcKey = "dc.edr.common.BEHAVIOR_ENGINE";
        } else {
            detectionSrcKey = "dc.edr.common.ML_ENGINE";
        }
        return detectionSrcKey;
    }
    

    /**
     * Prefills an exclusion from a customer's incident. The name comes from the incident, the
     * process SHA256 becomes a HASH exclusion value, and the distinct alert rule IDs of its
     * behaviour alerts become the behaviour list. An incident that is not found gives an empty
     * bean, not null.
     */
    public EDRExclusionBean prePopulateExclusion(Long incidentId,Long customerId) throws DataAccessException {
        EDRExclusionBean edrExclusionBean = new EDRExclusionBean();
        DataObject dataObject = SyMUtil.getPersistence().get(getExclusionDetailsToPrePopulate(incidentId, customerId));
        if(!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("MEEDRIncident");
            edrExclusionBean.setExclusion_name(row.getString("NAME"));
            // MULTIPLE_DETECTION_SOURCE holds comma-separated source numbers. More than one means
            // all engines; otherwise the single number is parsed, so 2,3 gives EXCLUDE_FOR_ALL and
            // 3 gives source 3. A non-numeric single value throws NumberFormatException.
            String[] detectionTypes = row.getString("MULTIPLE_DETECTION_SOURCE").split(",");
            if(detectionTypes.length > 1){
                edrExclusionBean.setDetection_source(EDRExclusionConstant.EXCLUDE_FOR_ALL);    //global exclusion for all engines
            }
            else{
                edrExclusionBean.setDetection_source(Integer.parseInt(detectionTypes[0]));
            }
            // The first process row supplies the hash; the joins give every row of one incident
            // the same process.
            row = dataObject.getFirstRow("EDRProcessInfo");
            edrExclusionBean.setExclusion_value(row.getString("SHA256"));
            Iterator itr=dataObject.getRows("EDRBehaviourAlert");
            // A set collapses rule IDs repeated across several suspicious events of the incident.
            Set<Integer> behaviourSet=new HashSet<>();
            while (itr.hasNext()){
                row=(Row) itr.next();
                behaviourSet.add((row.getInt("ALERT_RULE_ID")));
            }
            edrExclusionBean.setBehaviourIDList(new ArrayList<>(behaviourSet));
            // Prefilled exclusions are always HASH exclusions, since the value is the process
            // hash.
            edrExclusionBean.setExclusion_type(EDRExclusionConstant.HASH);
        }
        return edrExclusionBean;

    }

    /**
     * Joins the incident to its process for the hash, and through the alert mapping and suspicious
     * events to behaviour alerts. The inner joins require a process and at least one mapped
     * suspicious event, so an incident lacking either yields no rows and the bean stays empty. The
     * last join is a left join, so events without a behaviour alert still keep the incident.
     */
    private SelectQuery getExclusionDetailsToPrePopulate(Long incidentId, Long customerId) throws DataAccessException {
        SelectQuery selectQuery =new SelectQueryImpl(new Table("MEEDRIncident"));
        Column incidentPk = new Column("MEEDRIncident", "INCIDENT_ID");
        selectQuery.addSelectColumn(incidentPk);
        selectQuery.addSelectColumn(new Column("MEEDRIncident", "NAME"));
        selectQuery.addSelectColumn(new Column("MEEDRIncident", "MULTIPLE_DETECTION_SOURCE"));
        selectQuery.addSelectColumn(new Column("EDRProcessInfo", "PROCESS_ID"));
        selectQuery.addSelectColumn(new Column("EDRProcessInfo", "SHA256"));
        selectQuery.addSelectColumn(new Column("EDRBehaviourAlert", "SUSP_EVENT_ID"));
        selectQuery.addSelectColumn(new Column("EDRBehaviourAlert", "ALERT_RULE_ID"));
        selectQuery.addJoin(new Join("MEEDRIncident", "EDRProcessInfo", new String[]{"PROCESS_ID"}, new String[]{"PROCESS_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("MEEDRIncident", "EDRIncidentAlertMapping", new String[]{"INCIDENT_ID"}, new String[]{"INCIDENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRIncidentAlertMapping", "EDRSuspiciousEvent", new String[]{"ALERT_ID"}, new String[]{"SUP_EVENT_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("EDRSuspiciousEvent", "EDRBehaviourAlert", new String[]{"SUP_EVENT_ID"}, new String[]{"SUSP_EVENT_ID"}, Join.LEFT_JOIN));
        Criteria criteria=new Criteria(incidentPk,incidentId,QueryConstants.EQUAL)
                .and(new Criteria(new Column("MEEDRIncident", "CUSTOMER_ID"),customerId,QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }


}
