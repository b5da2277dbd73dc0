package com.me.edr.core.addon.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRConstant;
import com.me.edr.core.util.EDRLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Resource lookups for selective enable: the host's computers and custom groups, and the ones
 * chosen for EDR (EDRManagedResources, with the members of chosen groups in EDRCGMembers).
 */
public class EDRSelectiveEnableUtil {

    private static EDRSelectiveEnableUtil selectiveEnableUtil = null;
    /**
     * OS versions the agent runs on (major.minor prefixes of Computer.OS_VERSION). A computer
     * whose version is not known yet is kept.
     */
    private static final String[] APPLICABLE_OS_VERSIONS = {"6.1", "6.2", "6.3", "10."};

    /**
     * The instance holds no state, so two made by concurrent first calls behave alike.
     */
    public static EDRSelectiveEnableUtil getInstance() {
        if (selectiveEnableUtil == null) {
            selectiveEnableUtil = new EDRSelectiveEnableUtil();
        }
        return selectiveEnableUtil;
    }

    /**
     * Only Computer columns are used, so the criteria also fits single-table Computer queries.
     */
    public Criteria getApplicableOSVersionCriteria() {
        Column osVersion = new Column("Computer", "OS_VERSION");
        // The null test comes first, so a computer with no OS_VERSION yet passes the version part.
        Criteria versionCri = new Criteria(osVersion, null, QueryConstants.EQUAL);
        for (String version : APPLICABLE_OS_VERSIONS) {
            // Each version is ORed as a CONTAINS match, e.g. OS_VERSION "6.1.7601" passes through
            // "6.1".
            versionCri = versionCri.or(new Criteria(osVersion, version, QueryConstants.CONTAINS));
        }
        // The platform must be Windows in every case; a null or matching version passes only
        // together with it.
        return new Criteria(new Column("Computer", "OS_PLATFORM"), EDRConstant.WINDOWS_OS_PLATFORM, QueryConstants.EQUAL).and(versionCri);
    }

    /**
     * ANDs the host's managed status (61) to the criteria, and uninstalled (62) too when asked.
     */
    public Criteria getDCManagedComputersCri(Criteria criteria, boolean isUninstalledNeeded) {
        // Uninstalled computers (62) are added only on request, so callers choose whether those
        // still count.
        int[] statuses = isUninstalledNeeded ? new int[]{EDRConstant.COMPONENT_MANAGED_DC_STATUS, EDRConstant.COMPONENT_UNINSTALL_DC_STATUS}
                : new int[]{EDRConstant.COMPONENT_MANAGED_DC_STATUS};
        Criteria managedCri = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), statuses, QueryConstants.IN);
        // A null criteria gives the managed-status test alone.
        return criteria == null ? managedCri : criteria.and(managedCri);
    }

    /**
     * Resource ids (computers and groups) chosen for EDR by the current customer.
     */
    public List getAlreadyManagedResources() {
        List resources = new ArrayList();
        try {
            // The customer is the current one from CustomerInfoUtil, not a parameter.
            DataObject dO = SyMUtil.getPersistence().get("EDRManagedResources", getManagedResCustomerCri());
            for (Iterator rows = dO.getRows("EDRManagedResources"); rows.hasNext();) {
                resources.add(((Row) rows.next()).get("RESOURCE_ID"));
            }
        } catch (Exception ex) {
            // A failure is logged and the ids read so far are returned, so an empty list can mean
            // none or an error.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting already managed resources", ex);
        }
        return resources;
    }

    /**
     * Resource rows of the ids with the Computer rows of the computers among them. An empty list
     * or a failure gives an empty DataObject.
     */
    public DataObject getResourceDetails(List<Long> resourceIds) {
        DataObject dO = new WritableDataObject();
        // An empty list returns at once, without a query.
        if (resourceIds.isEmpty()) {
            return dO;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
            sq.addSelectColumn(new Column("Resource", "*"));
            sq.addSelectColumn(new Column("Computer", "*"));
            // A LEFT join, so groups, which have no Computer row, still come back as Resource
            // rows.
            sq.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("Resource", "RESOURCE_ID"), resourceIds.toArray(), QueryConstants.IN));
            dO = SyMUtil.getPersistence().get(sq);
        } catch (Exception ex) {
            // On failure dO stays the empty WritableDataObject made above.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting resource details", ex);
        }
        return dO;
    }

    /**
     * Members of a custom group that EDR can manage: managed (or uninstalled) computers of the
     * applicable OS versions, as the custom group listener filters new members.
     */
    public List<Long> getCGMembers(Long cgID) {
        List<Long> members = new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("CustomGroupMemberRel"));
            sq.addSelectColumn(new Column("CustomGroupMemberRel", "MEMBER_RESOURCE_ID"));
            // The inner joins drop members that are not managed computers.
            sq.addJoin(new Join("CustomGroupMemberRel", "ManagedComputer", new String[]{"MEMBER_RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ManagedComputer", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            Criteria cri = new Criteria(new Column("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), cgID, QueryConstants.EQUAL);
            // Uninstalled computers are kept here (true), unlike in fetchEDRComputersInfo.
            sq.setCriteria(getDCManagedComputersCri(cri, true).and(getApplicableOSVersionCriteria()));
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
            while (ds.next()) {
                // Read through Number, so any numeric type the dataset gives becomes a long.
                members.add(((Number) ds.getValue("MEMBER_RESOURCE_ID")).longValue());
            }
        } catch (Exception ex) {
            // A failure is logged and the members read so far are returned.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while getting custom group members", ex);
        }
        return members;
    }

    /**
     * True when the computer is a member of a group chosen for EDR by the current customer.
     */
    public boolean isCGRes(long computerResID) {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRCGMembers"));
        sq.addSelectColumn(new Column("EDRCGMembers", "*"));
        // Joining on EDR_RES_ID ties each member row to its chosen group, whose CUSTOMER_ID limits
        // the match to the current customer.
        sq.addJoin(new Join("EDRCGMembers", "EDRManagedResources", new String[]{"EDR_RES_ID"}, new String[]{"EDR_RES_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("EDRCGMembers", "MEMBER_RESOURCE_ID"), computerResID, QueryConstants.EQUAL).and(getManagedResCustomerCri()));
        // A failed query answers false.
        return isPresent(sq);
    }

    /**
     * True when the computer itself is chosen for EDR by the current customer.
     */
    public boolean isComputerRes(long computerResID) {
        SelectQuery sq = new SelectQueryImpl(new Table("EDRManagedResources"));
        sq.addSelectColumn(new Column("EDRManagedResources", "*"));
        // Only a row of computer type counts, so the id chosen as some other type does not match.
        sq.setCriteria(new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), computerResID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("EDRManagedResources", "RESOURCE_TYPE"), EDRConstant.COMPUTER_RES, QueryConstants.EQUAL))
                .and(getManagedResCustomerCri()));
        return isPresent(sq);
    }

    /**
     * The computers of a getResourceDetails result: each computer, and the members of each group
     * that EDR can manage (getCGMembers).
     */
    public Set getComputersFromResources(DataObject resourceDO) throws Exception {
        // A Set, so a computer chosen directly and also through a group appears once.
        Set<Long> computers = new HashSet<>();
        for (Iterator rows = resourceDO.getRows("Resource"); rows.hasNext();) {
            Row resRow = (Row) rows.next();
            // Rows of any other type, or with no type, are skipped.
            Integer resType = resRow.getInt("RESOURCE_TYPE");
            if (resType != null && resType == EDRConstant.COMPUTER_RES) {
                computers.add(resRow.getLong("RESOURCE_ID"));
            } else if (resType != null && resType == EDRConstant.CG_RES) {
                // getCGMembers logs its own failures, so a failing group adds nothing instead of
                // stopping the loop.
                computers.addAll(getCGMembers(resRow.getLong("RESOURCE_ID")));
            }
        }
        return computers;
    }

    /**
     * A page of the customer's managed computers for the selective enable list. Filters are the
     * labels offered by the resource filters (domain, remote office, OS name) and OS_PLATFORM
     * values; isManaged true keeps computers chosen for EDR, false the others, null both.
     */
    public List<Map<String, Object>> fetchEDRComputersInfo(Long customerID, String search, List<String> remoteOffice, List<String> osName,
            List<String> domain, List<String> platform, int rangeIndex, int limit, String sortOrder, Boolean isManaged) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Only managed computers (61) are listed here; uninstalled ones are left out.
        Criteria cri = getDCManagedComputersCri(new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL), false)
                .and(getApplicableOSVersionCriteria());
        cri = andIn(cri, "Resource", "DOMAIN_NETBIOS_NAME", domain);
        cri = andIn(cri, "Computer", "OS_NAME", osName);
        // Platform values are parsed as numbers, e.g. "1" gives 1; a non-number throws
        // NumberFormatException out of this method.
        cri = andIn(cri, "Computer", "OS_PLATFORM", toIntegers(platform));
        // The branch office joins are added only for this filter, as these INNER joins would drop
        // computers that belong to no branch office.
        if (remoteOffice != null && !remoteOffice.isEmpty()) {
            sq.addJoin(new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            cri = andIn(cri, "BranchOfficeDetails", "BRANCH_OFFICE_NAME", remoteOffice);
        }
        sq.addSelectColumn(new Column("Computer", "OS_NAME", "osName"));
        sq.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME", "domain"));
        return fetchResourcePage(sq, cri, customerID, search, rangeIndex, limit, sortOrder, isManaged, "osName", "domain");
    }

    /**
     * A page of the customer's custom groups for the selective enable list; without filters the
     * computer groups (type 1) of the static and static unique categories (1, 5) are listed.
     */
    public List<Map<String, Object>> fetchCGsInfo(String search, int rangeIndex, int limit, String sortOrder, List<String> groupCategory,
            List<String> groupType, Long customerID, Boolean isManaged) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addJoin(new Join("Resource", "CustomGroup", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        List<Integer> categories = toIntegers(groupCategory);
        List<Integer> types = toIntegers(groupType);
        // toIntegers gives an empty list for null too, so both null and empty filters fall back to
        // the defaults.
        cri = andIn(cri, "CustomGroup", "GROUP_CATEGORY", categories.isEmpty() ? List.of(EDRConstant.STATIC_CG, EDRConstant.STATIC_UNIQUE_CG) : categories);
        cri = andIn(cri, "CustomGroup", "GROUP_TYPE", types.isEmpty() ? List.of(EDRConstant.COMPUTERS_CG_GROUP) : types);
        sq.addSelectColumn(new Column("CustomGroup", "GROUP_CATEGORY", "groupCategory"));
        sq.addSelectColumn(new Column("CustomGroup", "GROUP_TYPE", "groupType"));
        return fetchResourcePage(sq, cri, customerID, search, rangeIndex, limit, sortOrder, isManaged, "groupCategory", "groupType");
    }

    /**
     * Adds id, name, the managed state, the search on the name (case-insensitive, anywhere),
     * sorting by name and paging (rangeIndex is the host's 1-based start row, 0 also the first; a
     * limit of 0 or less gives every row), then answers one map per row with those and the given
     * column aliases.
     */
    private List<Map<String, Object>> fetchResourcePage(SelectQuery sq, Criteria cri, Long customerID, String search, int rangeIndex,
            int limit, String sortOrder, Boolean isManaged, String... columns) throws Exception {
        // A LEFT join, so resources not chosen for EDR stay in the page with a null edrResId.
        sq.addJoin(new Join("Resource", "EDRManagedResources", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(new Column("Resource", "RESOURCE_ID", "resourceId"));
        sq.addSelectColumn(new Column("Resource", "NAME", "name"));
        sq.addSelectColumn(new Column("EDRManagedResources", "EDR_RES_ID", "edrResId"));
        if (search != null && !search.trim().isEmpty()) {
            // The term is trimmed and wrapped in "*" wildcards, and false makes the match
            // case-insensitive, e.g. " web " becomes "*web*".
            cri = cri.and(new Criteria(new Column("Resource", "NAME"), "*" + search.trim() + "*", QueryConstants.LIKE, false));
        }
        if (isManaged != null) {
            Criteria managedCri = new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
            // isManaged false keeps only the rows with no EDRManagedResources match, where the
            // joined RESOURCE_ID is null.
            cri = cri.and(isManaged ? managedCri : new Criteria(new Column("EDRManagedResources", "RESOURCE_ID"), null, QueryConstants.EQUAL));
        }
        sq.setCriteria(cri);
        // Any sortOrder other than "desc" in any case, null included, sorts ascending.
        sq.addSortColumn(new SortColumn(new Column("Resource", "NAME"), !"desc".equalsIgnoreCase(sortOrder)));
        if (limit > 0) {
            // A negative rangeIndex is raised to 0, e.g. -5 gives 0, which also starts at the
            // first row.
            sq.setRange(new Range(Math.max(rangeIndex, 0), limit));
        }
        List<Map<String, Object>> page = new ArrayList<>();
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sq);
        while (ds.next()) {
            // A LinkedHashMap keeps the key order resourceId, name, the extra columns, then
            // isManaged.
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("resourceId", ds.getValue("resourceId"));
            resource.put("name", ds.getValue("name"));
            for (String column : columns) {
                resource.put(column, ds.getValue(column));
            }
            // A row counts as managed only when the left join found an EDRManagedResources row.
            resource.put("isManaged", ds.getValue("edrResId") != null);
            page.add(resource);
        }
        return page;
    }

    private Criteria andIn(Criteria cri, String table, String column, List<?> values) {
        // A null or empty list adds no filter, so an empty filter means no restriction, not no
        // rows.
        if (values == null || values.isEmpty()) {
            return cri;
        }
        return cri.and(new Criteria(new Column(table, column), values.toArray(), QueryConstants.IN));
    }

    private List<Integer> toIntegers(List<String> values) {
        List<Integer> ints = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // Each value is parsed as an int; a non-number, or a null element read as "null",
                // throws NumberFormatException.
                ints.add(Integer.valueOf(String.valueOf(value)));
            }
        }
        return ints;
    }

    private Criteria getManagedResCustomerCri() {
        // The customer is the current one from CustomerInfoUtil, so every lookup that uses this
        // follows the caller's customer.
        return new Criteria(new Column("EDRManagedResources", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
    }

    private boolean isPresent(SelectQuery sq) {
        try {
            // Any row found answers true.
            return !SyMUtil.getPersistence().get(sq).isEmpty();
        } catch (Exception ex) {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while checking the EDR managed resources", ex);
            // A failure is logged and answers false, the same as no row.
            return false;
        }
    }
}
