/*
 * Gathers the fixed names, numeric codes, limits and regular expressions shared by exclusion
 * handling, from config and file names to JSON count keys. Nothing here is computed, so code that
 * uses these values relies on them staying as declared.
 */
package com.me.edr.core.Exclusion;

public class EDRExclusionConstant {

    public static final String NOT_AVAILABLE = "n/a";
    public static final String EXCLUSION_ALL_PATH = "**";
    public static final int DETECTION_SOURCE_ALL = 4;
    public static final int EXCLUDE_FOR_RANSOMWARE = 1;
    public static final int EXCLUDE_FOR_BEHAVIOUR = 2;
    public static final int EXCLUDE_FOR_MC = 3;
    public static final int EXCLUDE_FOR_ALL = 0;
    public static final Integer INCLUDE_ALL_ALERT = 0;
    public static final String CONFIG_NAME = "EDR_EXCLUSION";
    public static final String CONFIG_DESC = "Whitelisting Configuration for EDR";
    public static final String COLLECTION_FILE_NAME = "edr-exclusion.json";
    public static final String EDR_EXCLUSION_CSV = "edrExclusionCSV";
    public static final String EDR_EXCLUSION = "EDR_EXCLUSION";
    public static final String EDR_TRASH_JSON = "trash.json";
    public static final String EXCLUSION_CHANGE = "exclusion-change.json";
    public static final String EDR_FOLDER = "edr";
    public static final String EXCLUSION_FOLDER = "exclusion";
    public static final Long EXCLUSION_CONFIG_ID = (long)70005;
    public static final Integer DEFAULT_CONFIG_EXECUTION_ORDER = 0;
    /**
     * These three limits share the value 50 but can be changed independently.
     */
    public static final int EXCLUSION_GROUP_THRESHOLD = 50;
    public static final int EXCLUSION_TRASH_THRESHOLD = 50;
    public static final int EXCLUSION_CSV_THRESHOLD = 50;
    /**
     * Accepts exactly 40 hex digits in either case, anchored at both ends, so any surrounding
     * whitespace makes the match fail.
     */
    public static final String SIGNER_INFO_PATTERN = "^[A-Fa-f0-9]{40}$";
    /**
     * Requires exactly 64 hex digits, the length of a SHA-256 digest written in hex, which pairs
     * with HASH_STR.
     */
    public static final String HASH_PATTERN = "^[A-Fa-f0-9]{64}$";
    /**
     * Each doubled backslash pair in the Java literal leaves a regex matching one backslash. So
     * C:\Program Files\app.exe matches as an optional drive, then backslash-led segments, then an
     * optional extension of three or more word characters.
     */
    public static final String PATH_PATTERN = "^([A-z]:)?(\\\\[\\w\\-()!$%^ &@#]+)+(\\.[\\w]{3,})?$";
    /**
     * Looser than PATH_PATTERN, because segments may also hold dots, semicolons, braces, brackets,
     * quotes and similar marks.
     */
    public static final String UEM_FILEPATH = "^([A-z]:)?(\\\\[\\w\\-().!$%^ &@#;=,{}\\[\\]'+~`]+)+(\\.[\\w]{3,})?$";
    public static final String UEM_ACCEPT_ALL = ".*";

    /**
     * Type codes 1 to 3 have string names below, but GLOB has none.
     */
    public static final int SIGNER_INFO = 1;
    public static final int HASH = 2;
    public static final int PE_PATH = 3;
    public static final int GLOB = 4;

    public static final String SIGNER_INFO_STR = "signercertificate";
    public static final String HASH_STR = "sha256";
    public static final String PE_PATH_STR = "executablepath";

    public static final String SIGNER_COUNT = "total_signer_count";
    public static final String HASH_COUNT = "total_hash_count";
    public static final String PE_PATH_COUNT = "total_pe_count";
    public static final String GLOB_COUNT = "total_glob_count";
    public static final String TOTAL_EXCLUSION_COUNT = "total_exclusions_count";
    public static final String EXCLUSION_MODIFIED = "Exclusion_Modified";
    public static final String RANSOMWARE_EXCLUDE_COUNT = "ransomware_exclusion_count";
    public static final String MC_EXCLUDE_COUNT = "mc_exclusion_count";
    public static final String BEHAVIOUR_EXCLUDE_COUNT = "behaviour_exclusion_count";
    public static final String ALL_EXCLUDE_COUNT = "all_exclusion_count";
    public static final String EXCLUSION_COUNT = "exclusionCount";
}
