/*
 * Loads behaviour and alert definitions from a JSON file under the server's conf/EDR folder into
 * the EDRIOA table and its Mitre, tactic and reference tables. addOrUpdateIOA compares the file's
 * "version" with the IOAFileVersion row in EDRParam; when none is stored or they differ, it calls
 * populateBehaviourData. That method reads all existing rows into one DataObject, merges each JSON
 * entry into it, saves in batches of 50 and then refreshes the IOA cache. Rows are matched by
 * AGENT_BEHAVIOUR_ID, the JSON key, and a matched behaviour's tactic mappings and references are
 * deleted and rebuilt rather than compared. getBehaviorAlert reads stored rows back as beans by
 * type.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.EDRExclusionBehaviourBean;
import com.me.edr.core.util.EDRCacheUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRBehaviorHandler {

    /**
     * Created by the first getInstance call and returned by every later call.
     */
    public static EDRBehaviorHandler handler;

    /**
     * Values written to EDRIOA.BEHAVIOUR_TYPE: entries of the "behaviour" section get 1, entries
     * of the "alert" section get 2, and getBehaviorAlert filters on them.
     */
    public static final int BEHAVIOUR = 1;
    public static final int BEHAVIOUR_ALERT = 2;
    /**
     * Number of JSON entries merged into the DataObject before it is written to the database.
     */
    public static final int BATCH_SIZE = 50;

    private static final String BEHAVIOUR_FILE_NAME = "behaviourData.json";

    
    public static EDRBehaviorHandler getInstance() {
        if (handler == null) {
            handler = new EDRBehaviorHandler();
        }
        return handler;
    }

    /**
     * To get tactic map
     */
    private HashMap getTacticMap() {
        // Maps tactic text to TACTIC_ID from every EDRIOATactic row; on an empty table or a query
        // failure the map is empty, so lookups return null.
        HashMap tacticMap = new HashMap();
        try {
            SelectQuery sQ = new SelectQueryImpl(new Table("EDRIOATactic"));
            sQ.addSelectColumn(new Column("EDRIOATactic", "*"));
            DataObject dO = SyMUtil.getPersistence().get(sQ);
            if (!dO.isEmpty()) {
                Iterator tacticIt = dO.getRows("EDRIOATactic");
                while (tacticIt.hasNext()) {
                    Row tacticRow = (Row) tacticIt.next();
                    long tacticID = (long) tacticRow.get("TACTIC_ID");
                    String tactic = (String) tacticRow.get("TACTIC");
                    tacticMap.put(tactic, tacticID);
                }
            }
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred will setting tacticMap details", ex);
        }
        return tacticMap;
    }

    /**
     * To read behaviorData from json file
     */
    public JSONObject readBehaviorFile(String behaviorFilePath,boolean isClientDataFile) {
        // Any read or parse failure leaves this empty object, so callers find no "version",
        // "behaviour" or "alert" key and do nothing.
        JSONObject behaviorData = new JSONObject();
        try {
            // The flag picks the reader: the file-access API for a downloaded file, FileAccessUtil
            // otherwise; both read the same path.
            String fileContent = isClientDataFile
                    ? ApiFactoryProvider.getFileAccessAPI().readFileIntoString(behaviorFilePath)
                    : FileAccessUtil.secureReadFileToString(behaviorFilePath);
            behaviorData = new JSONObject(fileContent);
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while readBehaviorFile", ex);
        }
        return behaviorData;
    }

    public SelectQuery getBehaviourDetailsSQ() {
        // Left joins keep behaviours that have no references or no Mitre row, so every existing
        // EDRIOA row is in the DataObject and can be found by agent ID during the merge.
        SelectQuery sQ = new SelectQueryImpl(new Table("EDRIOA"));
        sQ.addSelectColumn(new Column("EDRIOA", "*"));
        sQ.addSelectColumn(new Column("EDRIOAReference", "*"));
        sQ.addSelectColumn(new Column("IOAMitre", "*"));
        sQ.addSelectColumn(new Column("EDRIOAReferenceMapping", "*"));
        sQ.addSelectColumn(new Column("IOAMitreToTacticMapping", "*"));
        sQ.addJoin(new Join("EDRIOA", "EDRIOAReferenceMapping", new String[]{"BEHAVIOUR_ID"}, new String[]{"BEHAVIOUR_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("EDRIOAReferenceMapping", "EDRIOAReference", new String[]{"REFERENCE_ID"}, new String[]{"REFERENCE_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("EDRIOA", "IOAMitre", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        sQ.addJoin(new Join("IOAMitre", "IOAMitreToTacticMapping", new String[]{"MITRE_ID"}, new String[]{"MITRE_ID"}, Join.LEFT_JOIN));
        return sQ;
    }

    /**
     * To add or update output behaviors and alerts details
     */
    public void populateBehaviourData(Long customerID, Boolean isFileDownloaded) throws Exception {
        // Existing rows are loaded once and looked up in memory; all later adds, updates and
        // deletes go into this one DataObject.
        DataObject dO = SyMUtil.getPersistence().get(getBehaviourDetailsSQ());
        String behaviorFilePath = getBehaviourFilePath(customerID, isFileDownloaded);
        JSONObject data = readBehaviorFile(behaviorFilePath,isFileDownloaded);
        JSONObject behaviourData = data.optJSONObject("behaviour");
        if (behaviourData != null) {
            // The two sections share the DataObject, so a key present in both ends up as a single
            // row with type 2, because the alert pass runs second.
            addOrUpdateBehaviourData(behaviourData, dO, BEHAVIOUR);
        }
        JSONObject alertData = data.optJSONObject("alert");
        if (alertData != null) {
            addOrUpdateBehaviourData(alertData, dO, BEHAVIOUR_ALERT);
        }
        // Runs only after both sections have been saved, so the cache sees the merged rows.
        EDRCacheUtil.getInstance().updateEDRIoaCache();
    }

    /**
     * Each key of the section is an agent behaviour ID and its value is that behaviour's JSON. The
     * order of work per entry matters: the Mitre row is set first so its ID can be stored on the
     * behaviour, and references need the behaviour's ID. With 120 entries, the DataObject is saved
     * after the 50th and the 100th entry, and the last 20 are saved after the loop.
     */
    private void addOrUpdateBehaviourData(JSONObject behaviourData, DataObject dO, int type) throws DataAccessException {
        int rowIndex = 0;
        for (String behaviourID : behaviourData.keySet()) {
            rowIndex += 1;
            JSONObject behaviour = (JSONObject) behaviourData.get(behaviourID);
            // Null means the behaviour is new and will be added rather than updated.
            Row behaviourRow = dO.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), behaviourID, QueryConstants.EQUAL));
            Object mitreID = addOrUpdateMitreData(dO, behaviour, behaviourRow);
            Object behaviourServerID = addOrUpdateBehaviour(dO, behaviour, behaviourID, mitreID, behaviourRow, type);
            // A behaviour that could not be set (null ID) gets no references.
            if (behaviourServerID != null) {
                deleteAdnUpdateBehaviourReference(dO, behaviour, behaviourServerID);
            }
            if (rowIndex == BATCH_SIZE) {
                SyMUtil.getPersistence().update(dO);
                rowIndex = 0;
            }
        }
        if (rowIndex > 0) {
            SyMUtil.getPersistence().update(dO);
        }
    }

    /**
     * To add or update IOAMitre details
     */
    private Object addOrUpdateMitreData(DataObject dO, JSONObject behaviour, Row behaviourRow) {
        // Returns the MITRE_ID that goes on the behaviour row, or null when the entry has no
        // "mitredetails" or an error is logged. A null return clears the behaviour's Mitre link.
        try {
            JSONObject mitreDetails = behaviour.optJSONObject("mitredetails");
            if (mitreDetails != null) {
                Row mitreRow;
                if (behaviourRow == null) {
                    mitreRow = new Row("IOAMitre");
                } else {
                    // An existing behaviour reuses its linked Mitre row. The old tactic mappings
                    // are deleted so the loop below can rebuild them from the JSON.
                    mitreRow = dO.getRow("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), behaviourRow.get("MITRE_ID"), QueryConstants.EQUAL));
                    if (mitreRow != null) {
                        Iterator tacticMappingIt = dO.getRows("IOAMitreToTacticMapping", new Criteria(new Column("IOAMitreToTacticMapping", "MITRE_ID"), mitreRow.get("MITRE_ID"), QueryConstants.EQUAL));
                        while (tacticMappingIt.hasNext()) {
                            dO.deleteRow((Row) tacticMappingIt.next());
                        }
                    } else {
                        mitreRow = new Row("IOAMitre");
                    }
                }
                setTechAndSubTechValues(mitreDetails, mitreRow);
                // Only a row taken from the DataObject whose MITRE_ID is already a Long is
                // updated; a new row, or a behaviour with no stored Mitre row, is added.
                if (behaviourRow != null && (mitreRow.get("MITRE_ID") instanceof Long)) {
                    dO.updateRow(mitreRow);
                } else {
                    dO.addRow(mitreRow);
                }
                // A missing "tactic" array maps no tactics; the behaviour keeps its Mitre link.
                mapTacticToMetre(dO,mitreDetails.optJSONArray("tactic"),mitreRow.get("MITRE_ID"));
                return mitreRow.get("MITRE_ID");
            } else {

                try {
                    // Without "mitredetails", the stored Mitre row is removed. For a new behaviour
                    // behaviourRow is null, so get throws, and the catch only logs a warning.
                    dO.deleteRows("IOAMitre", new Criteria(new Column("IOAMitre", "MITRE_ID"), behaviourRow.get("MITRE_ID"), QueryConstants.EQUAL));
                } catch (Exception ex) {
                    EDRLogger.COMMON_LOGGER.log(Level.WARNING, "------ No Mitre data mapping ------");
                }
            }
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while addOrUpdateMitreData", ex);
        }
        return null;
    }

    /**
     * Adds one mapping row per array entry. getTacticMap runs once per entry, so each entry costs
     * one query.
     */
    private void mapTacticToMetre(DataObject dO, JSONArray tacticArray, Object mitreID) throws DataAccessException {
        for (int i = 0; tacticArray != null && i < tacticArray.length(); i++) {
            // An entry that is not an object or has no "id" is read as an unknown tactic.
            JSONObject tacticObj = tacticArray.optJSONObject(i);
            String tacticIDValue = (tacticObj != null) ? tacticObj.optString("id") : "";
            // The text after the first dot is kept, because the separator has one character on
            // common platforms. For "a.b" this gives "b". With no dot, indexOf returns -1, the
            // start is 0 and the whole string is used, so "" stays "".
            String tacticIDStr = tacticIDValue.substring(tacticIDValue.indexOf(".") + File.separator.length());
            HashMap tacticMap = getTacticMap();
            // A tactic that is not in the map gives a null TACTIC_ID, and the mapping row is still
            // added.
            Long tacticId = (Long) tacticMap.get(tacticIDStr);
            Row mitreTacticMappingRow = new Row("IOAMitreToTacticMapping");
            mitreTacticMappingRow.set("MITRE_ID", mitreID);
            mitreTacticMappingRow.set("TACTIC_ID", tacticId);
            dO.addRow(mitreTacticMappingRow);
        }
    }

    /**
     * A missing technique or sub-technique object clears both of its columns. If the object is
     * present but has no "id" or "name", get throws, and addOrUpdateMitreData logs the error and
     * returns null.
     */
    private void setTechAndSubTechValues(JSONObject mitreDetails, Row mitreRow) {
        JSONObject technique = mitreDetails.optJSONObject("technique");
        if (technique != null) {
            mitreRow.set("TECHNIQUE_ID", technique.get("id"));
            mitreRow.set("TECHNIQUE_NAME", technique.get("name"));
        } else {
            mitreRow.set("TECHNIQUE_ID", null);
            mitreRow.set("TECHNIQUE_NAME", null);
        }
        JSONObject subTechnique = mitreDetails.optJSONObject("sub-technique");
        if (subTechnique != null) {
            mitreRow.set("SUB_TECHNIQUE_ID", subTechnique.get("id"));
            mitreRow.set("SUB_TECHNIQUE_NAME", subTechnique.get("name"));
        } else {
            mitreRow.set("SUB_TECHNIQUE_ID", null);
            mitreRow.set("SUB_TECHNIQUE_NAME", null);
        }
    }

    /**
     * To add or update EDRIOA details
     */
    private Object addOrUpdateBehaviour(DataObject dO, JSONObject behaviour, String agentID, Object mitreID, Row behaviourRow, int type) {
        // Returns the row's BEHAVIOUR_ID, or null after logging a failure, for example a
        // non-numeric key or a missing JSON field. A new row is added only after its fields are
        // set, so a failed new entry is not added.
        try {
            if (behaviourRow != null) {
                behaviourRow = dO.getRow("EDRIOA", new Criteria(new Column("EDRIOA", "AGENT_BEHAVIOUR_ID"), agentID, QueryConstants.EQUAL));
                setBehaviourDetails(behaviourRow, behaviour, agentID, mitreID, type);
                dO.updateRow(behaviourRow);
            } else {
                behaviourRow = new Row("EDRIOA");
                setBehaviourDetails(behaviourRow, behaviour, agentID, mitreID, type);
                dO.addRow(behaviourRow);
            }
            return behaviourRow.get("BEHAVIOUR_ID");
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while set behaviourData", ex);
        }
        return null;
    }

    private void setBehaviourDetails(Row behaviourRow, JSONObject behaviour, String agentID, Object mitreID, int type) {
        // Long.valueOf throws on a key that is not a number, and addOrUpdateBehaviour catches it.
        behaviourRow.set("AGENT_BEHAVIOUR_ID", Long.valueOf(agentID));
        behaviourRow.set("BEHAVIOUR_TYPE", type);
        behaviourRow.set("BEHAVIOR_NAME", behaviour.get("displayname"));
        behaviourRow.set("DESCRIPTION", behaviour.get("description"));
        behaviourRow.set("MITRE_ID", mitreID);
        // The cast and get need a "falsepositives" array; it is stored as its JSON text.
        JSONArray fsArray = (JSONArray) behaviour.get("falsepositives");
        behaviourRow.set("FALSE_POSITIVE", fsArray.toString());
    }

    /**
     * To delete and re-add EDRIOAReference and EDRIOAReferenceMapping details
     */
    private void deleteAdnUpdateBehaviourReference(DataObject dO, JSONObject behaviour, Object behaviourID) {
        // Every existing reference of the behaviour is removed together with its mapping row, then
        // one reference row and one mapping row are added for each string in "references". A
        // missing or empty array leaves the behaviour with no references.
        try {
            /**
             * delete EDRIOAReference and EDRIOAReferenceMapping
             */
            Iterator refMappingIt = dO.getRows("EDRIOAReferenceMapping", new Criteria(new Column("EDRIOAReferenceMapping", "BEHAVIOUR_ID"), behaviourID, QueryConstants.EQUAL));
            while (refMappingIt.hasNext()) {
                Row refMappingRow = (Row) refMappingIt.next();
                Long refID = (Long) refMappingRow.get("REFERENCE_ID");
                dO.deleteRows("EDRIOAReference", new Criteria(new Column("EDRIOAReference", "REFERENCE_ID"), refID, QueryConstants.EQUAL));
                dO.deleteRow(refMappingRow);
            }
            // Add EDRIOAReference and EDRIOAReferenceMapping details
            JSONArray refArray = behaviour.optJSONArray("references");
            if ((refArray != null) && (refArray.length() > 0)) {
                Iterator refArrayIt = refArray.iterator();
                while (refArrayIt.hasNext()) {
                    Row refRow = new Row("EDRIOAReference");
                    refRow.set("REFERENCE", refArrayIt.next());
                    Row refMappingRow = new Row("EDRIOAReferenceMapping");
                    refMappingRow.set("BEHAVIOUR_ID", behaviourID);
                    // REFERENCE_ID is read from the new row before it is added, and the mapping
                    // row stores that value.
                    refMappingRow.set("REFERENCE_ID", refRow.get("REFERENCE_ID"));
                    dO.addRow(refRow);
                    dO.addRow(refMappingRow);
                }
            }
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred will setting tacticMap details", ex);
        }
    }

    /**
     * Returns one bean per EDRIOA row of the given type, with the agent ID as the id string. For a
     * type that has no rows, the list is empty.
     */
    public List<EDRExclusionBehaviourBean> getBehaviorAlert(int type) throws DataAccessException {
        List<EDRExclusionBehaviourBean> behaviorAlerts = new ArrayList();
        DataObject behaviourAlertsDO = SyMUtil.getPersistence().get("EDRIOA", new Criteria(new Column("EDRIOA", "BEHAVIOUR_TYPE"), type, QueryConstants.EQUAL));
        Iterator behaviorAlertsItr = behaviourAlertsDO.getRows("EDRIOA");
        while(behaviorAlertsItr.hasNext()) {
            Row  behaviourRow = (Row) behaviorAlertsItr.next();
            EDRExclusionBehaviourBean edrExclusionBehaviourBean = new EDRExclusionBehaviourBean();
            edrExclusionBehaviourBean.setId(String.valueOf(behaviourRow.getLong("AGENT_BEHAVIOUR_ID")));
            edrExclusionBehaviourBean.setLabel(behaviourRow.getString("BEHAVIOR_NAME"));
            edrExclusionBehaviourBean.setDescription(behaviourRow.getString("DESCRIPTION"));
            behaviorAlerts.add(edrExclusionBehaviourBean);
        }
        return behaviorAlerts;
    }

    /**
     * Appends an entry with id "0" and label "ALL" to the list it is given; the entry has no
     * description.
     */
    private void populateAllAlert(List<EDRExclusionBehaviourBean> behaviorAlerts) {
        EDRExclusionBehaviourBean edrExclusionBehaviourBean = new EDRExclusionBehaviourBean();
        edrExclusionBehaviourBean.setId(String.valueOf(0L));
        edrExclusionBehaviourBean.setLabel("ALL");
        behaviorAlerts.add(edrExclusionBehaviourBean);
    }

    /**
     * Add or update IOA details from behavior data file
     */
    public void addOrUpdateIOA(boolean readFrom) {
        getTacticMap();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        try {
            // An empty or missing "version" skips the whole update, and so does an unreadable
            // file, because readBehaviorFile then returns an empty object.
            String latestIOAVersion = getIOAFileVersion(customerID, readFrom);
            if (!latestIOAVersion.trim().equals("") && latestIOAVersion != null) {
                SelectQuery sq = new SelectQueryImpl(new Table("EDRParam"));
                sq.addSelectColumn(new Column("EDRParam", "*"));
                sq.setCriteria(new Criteria(new Column("EDRParam", "PARAM_NAME"), "IOAFileVersion", QueryConstants.EQUAL));
                DataObject dO = SyMUtil.getPersistence().get(sq);
                if (dO.isEmpty()) {
                    // On the first run, when no version is stored, the file is always read with
                    // the non-downloaded reader, whatever readFrom is.
                    populateBehaviourData(customerID, false);
                    Row ioaParamRow = new Row("EDRParam");
                    ioaParamRow.set("PARAM_NAME", "IOAFileVersion");
                    ioaParamRow.set("PARAM_VALUE", latestIOAVersion);
                    // The version row is written only after populateBehaviourData returns. If
                    // populating throws, no version is stored, and the next call tries again.
                    dO.addRow(ioaParamRow);
                    EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "BehaviourData populated in DB");
                } else {
                    Row ioaParamRow = dO.getRow("EDRParam");
                    String currentIOAVersion = (String) ioaParamRow.get("PARAM_VALUE");
                    if (!currentIOAVersion.equals(latestIOAVersion)) {
                        populateBehaviourData(customerID, readFrom);
                        ioaParamRow.set("PARAM_VALUE", latestIOAVersion);
                        dO.updateRow(ioaParamRow);
                        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "BehaviourData updated in DB");
                    } else {
                        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "VERSION not updated No need to Update the DB data");
                    }
                }
                // Saves the added or updated EDRParam row; when the versions match, nothing has
                // changed.
                SyMUtil.getPersistence().update(dO);
            }
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while addOrUpdateIOA  from conf", ex);
        }
    }

    private String getIOAFileVersion(Long customerID, boolean readFrom) {
        String fileVersion = null;
        try {
            String behaviourFilePath = getBehaviourFilePath(customerID, readFrom);
            JSONObject behaviourData = readBehaviorFile(behaviourFilePath,readFrom);
            // optString returns "" when the key is missing, and addOrUpdateIOA then skips the
            // update.
            fileVersion = behaviourData.optString("version");
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getIOAFileVersion", ex);
        }
        return fileVersion;
    }

    /**
     * The returned path depends on neither customerID nor the flag; the existence check only adds
     * a log line.
     */
    private String getBehaviourFilePath(Long customerID, Boolean isFileDownloaded) {
        String behaviorFilePath = getDownloadedIOAFilePath(customerID);
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(behaviorFilePath)) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Read Behaviour file from Conf");
        }
        return behaviorFilePath;
    }

    private String getDownloadedIOAFilePath(Long customerID) {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + "EDR" + File.separator + BEHAVIOUR_FILE_NAME;
    }
    
    public Boolean isEdrIOAMigrationSuccess() {
        // True when the product property parses to true (it defaults to "true" when unset) or when
        // an EDRParam named EDRIOAMigrationStatus exists.
        return (Boolean.parseBoolean(EDRApiFactoryProvider.getEDRUtilAPI().getProductResourceProperty("EDRIOAMigrationStatus", "true")) || (EDRParamHandler.getInstance().getEDRParam("EDRIOAMigrationStatus") != null));
    }
}
