// Stand-in for the host's scope-of-management utility: the domains of the managed computers, from Resource.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SoMADUtil {

    private static final SoMADUtil INSTANCE = new SoMADUtil();
    private static final int MANAGED_STATUS = 61;

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** The sorted domain names of the managed computers; criteria (or null) narrows the computers. */
    public List<String> getManagedDomainNames(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("Resource"));
        query.addSelectColumn(new Column("Resource", "DOMAIN_NETBIOS_NAME"));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Criteria managed = new Criteria(new Column("ManagedComputer", "MANAGED_STATUS"), MANAGED_STATUS, QueryConstants.EQUAL);
        query.setCriteria(criteria == null ? managed : managed.and(criteria));
        TreeSet<String> domains = new TreeSet<>();
        DMDataSetWrapper dataSet = DMDataSetWrapper.executeQuery(query);
        while (dataSet.next()) {
            Object domain = dataSet.getValue(1);
            if (domain != null) {
                domains.add(domain.toString());
            }
        }
        return new ArrayList<>(domains);
    }
}
