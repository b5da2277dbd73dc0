/*
 * Names and codes used by EDR health tracking. It holds string keys in two spellings, CamelCase
 * and lower-case with underscores, plus older spellings under OLD_ prefixes. It also holds long
 * codes for engines, queues, OS architectures, errors and health scores. Three public maps link
 * engine, queue and architecture names to their codes, so a name becomes its number in one lookup.
 * Several constants share a value, so code reading them cannot tell those names apart.
 */
package com.me.edr.core.health;

import java.util.HashMap;

public class EDRHealthTrackingConstants {

    /**
     * Lower-case underscore keys. BSOD_COUNT and AGENT_CRASH_COUNT hold the same strings as
     * OLD_BSOD_COUNT and OLD_AGENT_CRASH_COUNT further down.
     */
    public static final String DATABASE_SIZE = "database_size";
    public static final String AVERAGE_DATABASE_SIZE = "avg_db_size";
    public static final String AVERAGE_CPU_USAGE = "avg_cpu_usage";
    public static final String MAXIMUM_CPU_USAGE = "max_cpu_usage";
    public static final String AVERAGE_RAM_USAGE = "avg_ram_usage";
    public static final String MAXIMUM_RAM_USAGE = "max_ram_usage";
    public static final String BSOD_COUNT = "bsod_count";
    public static final String AGENT_CRASH_COUNT = "agent_crash_count";
    public static final String AVERAGE_INSERTION_COUNT_FAILED = "avg_insertion_failed";
    public static final String AVERAGE_NO_OF_ATOMIC_ROWS_INSERTED = "avg_atomic_rows_count";
    public static final String AVERAGE_SIZE_OF_ATOMIC_ROWS = "avg_size_atomic_rows";
    public static final String AVERAGE_C_DRIVE_SIZE = "avg_c_drive_size";
    public static final String AVERAGE_MACHINE_UP_TIME = "avg_machine_up_time";
    public static final String AVERAGE_SERVICE_UP_TIME = "avg_service_up_time";
    public static final String AVERAGE_ROCKS_DB_SIZE = "avg_rocks_db_size";
    public static final String AVERAGE_ACTUAL_PAGE_COUNT = "avg_actual_page_count";
    public static final String GOOD_COUNT = "good_count";
    public static final String BAD_COUNT = "bad_count";
    public static final String VERY_BAD_COUNT = "v_bad_count";
    public static final String AVERAGE_CLEAN_UP_TIME_TAKEN = "avg_cleanup_time";
    public static final String MAXIMUM_CLEAN_UP_TIME_TAKEN = "max_cleanup_time";
    public static final String AVERAGE_FILE_DIRECTORY_COUNT = "avg_dir_count";
    public static final String AVERAGE_PAGE_COUNT = "avg_page_count";
    public static final String AVERAGE_POP_COUNT = "avg_pop_count";
    public static final String AVERAGE_PUSH_COUNT = "avg_push_count";
    public static final String AVERAGE_LAG = "avg_lag";
    public static final String MAXIMUM_LAG = "max_lag";
    public static final String AVERAGE_DUMP_COUNT = "avg_dump_count";
    public static final String EDR_HEALTH_TRACKING = "edr_health_tracking";
    /**
     * EDR_ENGINE_HEALTH, EDR_QUEUE_HEALTH and TELEMETRY_HEALTH_STATUS all equal "Health", so each
     * name reads or writes the same key.
     */
    public static final String EDR_ENGINE_HEALTH = "Health";
    public static final String EDR_QUEUE_HEALTH = "Health";


    /**
     * CamelCase keys. DB_SIZE ("LocalDbSize") differs from OLD_DB_SIZE ("LocalDBSize") only in the
     * case of one letter, and string keys compare case-sensitively, so the two never match.
     */
    public static final String AVG_CPU = "AvgCPU";
    public static final String AVG_RAM = "AvgRAM";
    public static final String MAX_CPU = "MaxCPU";
    public static final String MAX_RAM = "MaxRAM";
    public static final String AVG_LAG = "AvgLag";
    public static final String MAX_LAG = "MaxLag";

    public static final String DB_SIZE = "LocalDbSize";
    public static final String BSOD = "BsodCount";
    public static final String REPORT_TIME = "ReportingTime";
    public static final String AGENT_CRASH = "AgentCrashCount";
    public static final String DRIVER_STALLED_STATE = "DriverStalledState";
    public static final String DRIVER_CRASH_ADDRESS = "DriverCrashAddress";

    /**
     * Int flags for the stalled-driver state: 1 for true, 0 for false.
     */
    public static final int DRIVER_STALLED_STATE_TRUE = 1;
    public static final int DRIVER_STALLED_STATE_FALSE = 0;

    public static final String AVG_CLEAN_UP_TIME_TAKEN = "AvgCleanUptimeTaken";
    public static final String MAX_CLEAN_UP_TIME_TAKEN = "MaxCleanUptimeTaken";

    public static final String DB_USED_SPACE = "DbUsedSpace";
    public static final String ROCK_DB_SPACE = "rocksDbSize";
    public static final String TELEMETRY_HEALTH_STATUS = "Health";
    public static final String IOC_AVAILABLE_IN_DAYS = "IOCAvailableInDays";
    public static final String LAST_CLEAN_UP_PERFORMED_ON = "LastCleanupPerformedOn";
    public static final String LAST_INSERTION_FAILURE_COUNT = "LastInsertionFailureCount";
    public static final String NO_OF_ATOMIC_ROW_INSERTED_IN_24HRS = "NoOfAtomicRowInsertedIn24hrs";
    public static final String SIZE_OF_ATOMIC_ROWS_24HRS = "SizeOfAtomicRows24hrInSize";
    public static final String TOTAL_SPACE_C_DRIVE = "TotalSpaceOnCDrive";
    public static final String ACTIVITY = "Activity";
    public static final String ARCHITECTURE = "Arch";
    public static final String CAPTION = "Caption";
    public static final String MACHINE_UP_TIME = "MachineUptime";
    public static final String SERVICE_UP_TIME = "ServiceUptime";
    public static final String ROCKS_DB_SIZE = "RocksDbSize";
    public static final String ERROR_CODE = "ErrorCode";
    public static final String DUMP_COUNT = "DumpCount";
    public static final String POP = "Pop";
    public static final String PUSH = "Push";
    public static final String ACTUAL_PAGE_COUNT = "ActualPageCount";
    public static final String PAGE_COUNT = "PageCount";
    public static final String NUMBER_OF_FILES_IN_DIRECTORY = "FilesInDir";
    /**
     * VERSION and FILE_VERSION further down both equal "Version".
     */
    public static final String VERSION = "Version";

    /**
     * Engine names. ENGINE_MAPPING pairs each with the type code of the same position below.
     */
    public static final String ME_EDR_INFERENCE_ENGINE = "MEEDRInferenceEngine";
    public static final String ME_EDR_SERVICE = "MEEDRService";
    public static final String ME_EDR_MC_ENGINE = "MEEDRMcEngine";

    /**
     * Engine type codes 1 to 3, in the same order as the names above.
     */
    public static final long INFERENCE_ENGINE_TYPE = 1l;
    public static final long EDR_SERVICE_TYPE = 2l;
    public static final long MC_ENGINE_TYPE = 3l;

    /**
     * Queue names. QUEUE_MAPPING pairs the first two with the codes just below and the last two
     * with INFERENCE_ENGINE_QUEUE_TYPE and PERSISTENCE_QUEUE_TYPE, declared further down as 3 and
     * 4.
     */
    public static final String DATA_COLLECTOR_QUEUE = "DataCollectorQueue";
    public static final String DETECTED_QUEUE = "DetectedQueue";
    public static final String INFERENCE_ENGINE_QUEUE = "InferenceEngineQueue";
    public static final String PERSISTENT_QUEUE = "PersistentQueue";

    public static final long DATA_COLLECTOR_QUEUE_TYPE = 1l;
    public static final long DETECTED_QUEUE_TYPE = 2l;

    /**
     * Older CamelCase spellings. OLD_AVG_CPU "avgCPU" differs from AVG_CPU "AvgCPU" only in the
     * case of its first letter, so each spelling is a separate key.
     */
    public static final String OLD_AVG_CPU = "avgCPU";
    public static final String OLD_MAX_CPU = "maxCPU";
    public static final String OLD_AVG_RAM = "avgRAM";
    public static final String OLD_MAX_RAM = "maxRAM";
    public static final String OLD_BSOD = "bsodCount";
    public static final String OLD_AGENT_CRASH = "agentCrashCount";
    public static final String OLD_DB_SIZE = "LocalDBSize";

    /**
     * Older long-form underscore keys. The cpu and ram ones differ from the current ones
     * ("average_cpu_usage" against "avg_cpu_usage"), while the last two equal the current strings.
     */
    public static final String OLD_AVERAGE_CPU_USAGE = "average_cpu_usage";
    public static final String OLD_MAXIMUM_CPU_USAGE = "maximum_cpu_usage";
    public static final String OLD_AVERAGE_RAM_USAGE = "average_ram_usage";
    public static final String OLD_MAXIMUM_RAM_USAGE = "maximum_ram_usage";
    public static final String OLD_BSOD_COUNT = "bsod_count";
    public static final String OLD_AGENT_CRASH_COUNT = "agent_crash_count";

    /**
     * Error values are longs. The two error codes differ from each other and from NO_ERROR (0), so
     * a value can be tested with ==.
     */
    public static final long SERVICE_DOWN_ERROR = 42L;
    public static final long DRIVER_STALLED_ERROR = 49L;
    public static final long NO_ERROR = 0L;
    public static final String PROTECTION_STATUS = "ProtectionStatus";

    /**
     * Completes the queue type codes started above, giving 1 to 4 across both blocks.
     */
    public static final long INFERENCE_ENGINE_QUEUE_TYPE = 3l;
    public static final long PERSISTENCE_QUEUE_TYPE = 4l;

    /**
     * OS_ARCHITECTURE_MAPPING matches these strings exactly, hyphen and lower-case "bit" included.
     * Any other spelling gets null from get.
     */
    public static final String OS_ARCHITECTURE_32BIT = "32-bit";
    public static final String OS_ARCHITECTURE_64BIT = "64-bit";

    public static final long OS_ARCHITECTURE_32BIT_TYPE = 1l;
    public static final long OS_ARCHITECTURE_64BIT_TYPE = 2l;

    /**
     * Counts the known engine scores. GOOD, BAD and VERY_BAD are 1 to 3, and UNKNOWN at 4 lies
     * outside that count.
     */
    public static final long NO_OF_ENGINE_HEALTH_SCORE = 3l;

    public static final long GOOD_ENGINE_SCORE = 1l;
    public static final long BAD_ENGINE_SCORE = 2l;
    public static final long VERY_BAD_ENGINE_SCORE = 3l;
    public static final long UNKNOWN_ENGINE_SCORE = 4l;

    /**
     * Same layout for queues: three known scores, with UNKNOWN_QUEUE_SCORE at 4. Engine and queue
     * scores share values, so a number alone does not show which kind it is.
     */
    public static final long NO_OF_QUEUE_HEALTH_SCORE = 3l;

    public static final long GOOD_QUEUE_SCORE = 1l;
    public static final long BAD_QUEUE_SCORE = 2l;
    public static final long VERY_BAD_QUEUE_SCORE = 3l;
    public static final long UNKNOWN_QUEUE_SCORE = 4l;

    /**
     * CamelCase keys, except CLP_RULE_VERSION, which uses lower case with underscores.
     */
    public static final String EXE_SCANNED_ML_COUNT = "ExeScannedMLCount";
    public static final String MC_STATUS = "MCStatus";
    public static final String MALWARE_NB_COUNT = "MalwareNBCount";
    public static final String NO_OF_BEHAVIOURS_INSERTED_IN_LAST_24_HRS = "NoOfBehavioursInsertedInLast24hrs";
    public static final String TOTAL_NO_OF_BEHAVIOURS_INSERTED = "TotalNoOfBehavioursInserted";
    public static final String VERSION_MODEL = "VersionModel";
    public static final String CLP_RULE_VERSION = "clp_rule_version";

    /**
     * Lower-case underscore keys in avg, max and total forms, with a separate set for the current
     * day.
     */
    public static final String MC_ENABLED_COUNT = "mc_enabled_count";
    public static final String MC_DISABLED_COUNT = "mc_disabled_count";
    public static final String MC_TOTAL_COUNT = "mc_total_count";
    public static final String AVG_EXE_SCANNED_COUNT = "avg_exe_scanned_count";
    public static final String MAX_EXE_SCANNED_COUNT = "max_exe_scanned_count";
    public static final String TOTAL_EXE_SCANNED_COUNT = "total_exe_scanned_count";
    public static final String AVG_MALWARE_NB_COUNT = "avg_malware_nb_count";
    public static final String MAX_MALWARE_NB_COUNT = "max_malware_nb_count";
    public static final String TOTAL_MALWARE_NB_COUNT = "total_malware_nb_count";
    public static final String AVG_BEHAVIOUR_COUNT = "avg_behaviour_count";
    public static final String MAX_BEHAVIOUR_COUNT = "max_behaviour_count";
    public static final String TOTAL_BEHAVIOUR_COUNT = "total_behaviour_count";
    public static final String TOTAL_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "total_behaviour_count_in_current_day";
    public static final String AVG_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "avg_behaviour_count_in_current_day";
    public static final String MAX_BEHAVIOUR_COUNT_IN_CURRENT_DAY = "max_behaviour_count_in_current_day";


    /**
     * An anonymous HashMap subclass whose instance initializer runs the put calls once, when the
     * class is initialised. Keys are Strings and values are boxed Longs, so get("64-bit") returns
     * 2L as an Object that callers cast.
     */
    public static final HashMap OS_ARCHITECTURE_MAPPING = new HashMap() {
        {
            put(OS_ARCHITECTURE_32BIT, OS_ARCHITECTURE_32BIT_TYPE);
            put(OS_ARCHITECTURE_64BIT, OS_ARCHITECTURE_64BIT_TYPE);
        }
    };

    /**
     * Maps an engine name to its type code, for example get("MEEDRMcEngine") returns 3L. Names not
     * listed return null.
     */
    public static final HashMap ENGINE_MAPPING = new HashMap() {{
        put(ME_EDR_INFERENCE_ENGINE, INFERENCE_ENGINE_TYPE);
        put(ME_EDR_SERVICE, EDR_SERVICE_TYPE);
        put(ME_EDR_MC_ENGINE, MC_ENGINE_TYPE);
    }};

    /**
     * Maps all four queue names to codes 1 to 4. The map is a shared, modifiable static, so a put
     * anywhere changes it for all callers.
     */
    public static final HashMap QUEUE_MAPPING = new HashMap() {{
        put(DATA_COLLECTOR_QUEUE, DATA_COLLECTOR_QUEUE_TYPE);
        put(DETECTED_QUEUE, DETECTED_QUEUE_TYPE);
        put(INFERENCE_ENGINE_QUEUE, INFERENCE_ENGINE_QUEUE_TYPE);
        put(PERSISTENT_QUEUE, PERSISTENCE_QUEUE_TYPE);
    }};

    /**
     * An Integer, unlike the long type codes, so equals against a Long of the same number returns
     * false.
     */
    public static final Integer BEHAVIOUR_RULES_FILE = 1;

    /**
     * FILE_VERSION equals VERSION. CLEAN_UP_COUNT is the short key "Count".
     */
    public static final String FILE_VERSION = "Version";
    public static final String DOWNLOAD_STATUS = "DownloadStatus";
    public static final String COMPONENT_COUNT = "ComponentCount";
    public static final String CLEAN_UP_COUNT = "Count";
    public static final String CLEAN_UP_TIME = "RecentCleanupTime";
}
