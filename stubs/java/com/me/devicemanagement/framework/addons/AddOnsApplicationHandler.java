// Stand-in for the host's add-on handler contract: the hooks the add-on framework calls on a module's add-on.
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {

    boolean addOnStatusUpdated(int status, JSONObject details);

    boolean addOnPreHandlingForCustomer(int status, JSONObject details);

    boolean addOnPostHandlingForCustomer(int status, JSONObject details);

    void addOnPreHandlingRevert(int status, JSONObject details);

    void addOnPostHandlingRevert(int status, JSONObject details);

    void addOrModifyAddonsForBulkResources(JSONObject details);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void generateAddonMetaFile();

    void rolesUpdated();

    Set<Long> getViewIdListToBeHandled();
}
