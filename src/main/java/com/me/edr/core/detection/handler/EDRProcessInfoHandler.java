/*
 * Stores process-image details in the EDRProcessInfo table, keyed by SHA-256, and returns a map
 * from each SHA-256 to its PROCESS_ID. The JSON passed in has SHA-256 strings as keys and
 * Base64-encoded ProcessImageDetails protobuf messages as values. addOrUpdateEDRProcessInfo splits
 * the keys into batches. Each batch fetches the matching rows, inserts rows for new hashes,
 * refreshes rows not marked success, writes once and records the resulting ids in processIdMap.
 * That map is an instance field, so it accumulates across calls on one handler.
 */
package com.me.edr.core.detection.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.protobuf.InvalidProtocolBufferException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.detection.proto.IocEvent;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

public class EDRProcessInfoHandler {

    private JSONObject processImageJson = new JSONObject();
    private HashMap<String,Long> processIdMap = new HashMap<>();
    private Long customerId;

    public EDRProcessInfoHandler(JSONObject processImageJson,Long customerId) {
        this.processImageJson = processImageJson;
        this.customerId = customerId;
    }

    /**
     * Returns the shared map once every batch has run. Hashes from a batch whose read or write
     * threw are absent from it, but later batches still run.
     */
    public HashMap<String,Long> addOrUpdateEDRProcessInfo() {

        List sha256Set = new ArrayList();
        sha256Set.addAll(processImageJson.keySet());
        int size = sha256Set.size();
        int processInsertLimit = 50;
        // Processes the keys in batches, from the end of the list backwards
        do {
            // Each batch takes up to 50 keys ending at index size-1, and size then drops to the
            // batch start. With 120 keys the batches are 70–119, then 20–69, then a start of -30
            // clipped to 0 giving 0–19; size 0 then ends the loop. An empty key set still makes
            // one call, with an empty sublist.
            int start = size - processInsertLimit;
            int end = size - 1;
            if (start < 0) {
                start = 0;
            }
            size = start;
            List keySubList = sha256Set.subList(start, end + 1);
            addOrUpdateEDRProcessInfoDO(keySubList);
        } while (size > 0);
        return processIdMap;
    }

    /**
     * Fetches the batch's rows together, changes them in memory and sends them in a single update.
     * Any exception, including a malformed Base64 or protobuf value, is logged and drops the whole
     * batch, because the update is never reached.
     */
    private void addOrUpdateEDRProcessInfoDO(List processList) {
        try {
            DataObject DO = getProcessDO(processList);
            Iterator processItem = processList.iterator();
            while(processItem.hasNext()) {
                String process256Id = (String) processItem.next();
                // A null row means this hash is not yet stored.
                Row processRow = DO.getRow("EDRProcessInfo", getProcessSHA256Criteria(process256Id));
                if(processRow==null) {
                    processRow = new Row("EDRProcessInfo");
                    populateRowFromJSON(process256Id,processRow);
                    DO.addRow(processRow);
                }
                else {
                    int status = (Integer) processRow.get("STATUS");
                    // Rows already marked success are left as they are; failed rows are refilled
                    // from the new data.
                    if(status != EDRSuspiciousAlertConstants.PROCESS_INFO_STATUS_SUCCESS) {
                        populateRowFromJSON(process256Id,processRow);
                        DO.updateRow(processRow);
                    }
                }
            }
            DO = SyMUtil.getPersistence().update(DO);
            // Reads the DataObject that update returned, not the one built before it.
            populateProcessIdMap(DO);
        } catch (Exception exception) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while adding edr process Info ",
            exception);
        }
    }

    /**
     * Covers both the pre-existing and the newly added rows of the batch. A DataAccessException is
     * logged and leaves the map partly filled.
     */
    private void populateProcessIdMap(DataObject aDo) {
        try {
            Iterator rowItem = aDo.getRows("EDRProcessInfo");
            while (rowItem.hasNext()) {
                Row row = (Row) rowItem.next();
                processIdMap.put((String) row.get("SHA256"), (Long) row.get("PROCESS_ID"));
            }
        } catch (DataAccessException e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while populateProcessIdMap ",e);
        }
    }

    /**
     * Decodes the hash's Base64 value and parses it as a ProcessImageDetails message. A bad value
     * throws, and the caller then skips the batch.
     */
    private void populateRowFromJSON(String process256Id, Row processRow) throws InvalidProtocolBufferException {
        byte[]processImgStr = Base64.getDecoder().decode(processImageJson.getString(process256Id));
        IocEvent.ProcessImageDetails processImageDetails = IocEvent.ProcessImageDetails.parseFrom(processImgStr);
        processRow.set("PUBLISHER", processImageDetails.getPublisher());
        processRow.set("DIGEST_ALGORITHM", processImageDetails.getDigestAlgorithm());
        processRow.set("PERMISSION", processImageDetails.getPermission());
        processRow.set("COMPANY", processImageDetails.getCompany());
        // DESCRIPTION, PRODUCT and COPY_RIGHTS are byte fields in the message and are stored as
        // UTF-8 text.
        processRow.set("DESCRIPTION", processImageDetails.getDescription().toStringUtf8());
        processRow.set("PRODUCT", processImageDetails.getProduct().toStringUtf8());
        processRow.set("INTERNAL_NAME", processImageDetails.getInternalName());
        processRow.set("COPY_RIGHTS", processImageDetails.getCopyRights().toStringUtf8());
        processRow.set("ORG_FILE_NAME", processImageDetails.getOrgfilename());
        processRow.set("PRODUCT_VERSION", processImageDetails.getProductVersion());
        processRow.set("FILE_VERSION", processImageDetails.getFileVersion());
        processRow.set("MIME_TYPE", processImageDetails.getMimetype());
        processRow.set("FILE_TYPE_EXT", processImageDetails.getFiletypeext());
        processRow.set("MD5HASH", processImageDetails.getMD5LEBuffer());
        processRow.set("SHA1", processImageDetails.getSHA1Buffer());
        processRow.set("SHA256", processImageDetails.getSHA256Buffer());
        processRow.set("SHA512", processImageDetails.getSHA512Buffer());
        processRow.set("THUMBPRINT", processImageDetails.getThumbprint());
        processRow.set("SIGN_ALGORITHM",processImageDetails.getSignAlg());
        processRow.set("FILE_TYPE",processImageDetails.getFiletype());
        processRow.set("MACHINE_TYPE",processImageDetails.getMachineType());
        processRow.set("BINARY_TYPE",processImageDetails.getBinaryType());
        // IS_SIGNED is true only when signtype equals 1.
        processRow.set("IS_SIGNED",processImageDetails.getSigntype() == 1);


        String status =  processImageDetails.getStatus();
        // The match ignores case. Any other value, including an empty one, is stored as failed,
        // which lets a later call refresh the row.
        if("Success".equalsIgnoreCase(status)){
            processRow.set("STATUS", EDRSuspiciousAlertConstants.PROCESS_INFO_STATUS_SUCCESS);
        }else{
            processRow.set("STATUS", EDRSuspiciousAlertConstants.PROCESS_INFO_STATUS_FAILED);
        }

    }

    private Criteria getProcessSHA256Criteria(String sha256){
        return new Criteria(new Column("EDRProcessInfo","SHA256"),sha256,QueryConstants.EQUAL,false);
    }

    /**
     * Fetches the stored rows whose SHA256 is in the batch, using criteria that EDRDBUtil builds
     * from the list. The exception is logged and rethrown, so the caller skips the batch.
     */
    private DataObject getProcessDO(List processList) throws DataAccessException {
        Criteria sha256Criteria = EDRDBUtil.getInstance().getNestedCriteria(processList,"EDRProcessInfo", "SHA256");
        DataObject DO = null;
        try {
            DO = SyMUtil.getPersistence().get("EDRProcessInfo",sha256Criteria);
        } catch (DataAccessException e) {
            EDRLogger.DETECTION_LOGGER.log(Level.SEVERE, " Exception while getting edr process Info DO ",e);
            throw e;
        }
        return DO;
    }
}
