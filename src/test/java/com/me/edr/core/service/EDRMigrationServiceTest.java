/*
 * Checks that EDRMigrationService rewrites the exclusion files only when the EXCLUSION_MIGRATION
 * param is '1', and then sets the param to '2'. The test creates a hash exclusion through the API
 * and deletes the two files that creation wrote. It builds the task by reflection, as the start
 * does for classes listed in schedules.properties, and runs it once with the param at '2' and once
 * at '1'.
 */
package com.me.edr.core.service;

import static com.me.edr.EDRTestServer.api;
import static com.me.edr.EDRTestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.edr.framework.metadata.EDRMetaDataUtil;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class EDRMigrationServiceTest {

    @Test
    void writesTheExclusionFilesOnceWhenTheMigrationIsPending() throws Exception {
        // The value is 64 characters, "7a" repeated 32 times, and is used again below to find the
        // exclusion's row and to check the rewritten agent file.
        api("POST", "exclusionCfg", "{\"data\":{\"exclusion_type\":2,\"exclusion_value\":\"" + "7a".repeat(32) + "\",\"detection_source\":3}}", "admin");
        Path change = Paths.get(EDRMetaDataUtil.getInstance().getEDRClientDataParentDir(1L), "edr", "exclusion", "exclusion-change.json");
        // Follows the exclusion through its group mapping to the EDR config that holds it. That
        // config id names the agent file's folder and must appear in the change file.
        Object config = rows("SELECT g.EDR_CONFIG_ID FROM Exclusion e JOIN EdrExclusionGroupToExclusion m ON m.EXCLUSION_ID = e.EXCLUSION_ID"
                + " JOIN EdrExclusionGroup g ON g.EXCLUSION_GROUP_ID = m.EXCLUSION_GROUP_ID WHERE e.\"VALUE\" = ?", "7a".repeat(32)).get(0).get("EDR_CONFIG_ID");
        // The agent file sits next to the change file, in a folder named by the config id.
        Path agentFile = change.resolveSibling(config + "/edr-exclusion.json");
        // Both files are deleted, so their presence later can only come from the migration task.
        Files.delete(change);
        Files.delete(agentFile);

        // run as the start runs the module's schedules
        Properties schedules = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/edr-module/schedules.properties")) {
            schedules.load(in);
        }
        assertTrue(schedules.containsKey(EDRMigrationService.class.getName()));
        // Built through its no-argument constructor, as the scheduler would build it.
        SchedulerExecutionInterface task = (SchedulerExecutionInterface) Class.forName(EDRMigrationService.class.getName()).getDeclaredConstructor().newInstance();
        // MERGE inserts or updates the param. With '2' the task must not write the change file.
        rows("MERGE INTO EDRParam KEY (PARAM_NAME) VALUES ('EXCLUSION_MIGRATION', '2')");
        task.executeTask(new Properties());
        assertFalse(Files.exists(change));

        rows("MERGE INTO EDRParam KEY (PARAM_NAME) VALUES ('EXCLUSION_MIGRATION', '1')");
        task.executeTask(new Properties());
        assertTrue(Files.readString(change).contains("\"edr_config_id\":" + config));
        assertTrue(Files.readString(agentFile).contains("7a".repeat(32)));
        // After the run with '1', the task has moved the param to '2'.
        assertEquals("2", rows("SELECT PARAM_VALUE FROM EDRParam WHERE PARAM_NAME = 'EXCLUSION_MIGRATION'").get(0).get("PARAM_VALUE"));
    }
}
