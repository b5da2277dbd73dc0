/*
 * Adapts the add-on framework's callback interface for the EDR module by passing the pre-check,
 * post-handling, application name and role list to the EDRCoreAddonHandler singleton. The other
 * callbacks either do nothing or return a fixed false, 0 or null. Pre-handling returns the
 * product-code check result. Post-handling chooses the disable or enable tasks by status and
 * reports true even when those tasks fail.
 */
package com.me.edr.core.addon.handler;

import com.me.devicemanagement.framework.addons.AddOnsApplicationHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Set;

import org.json.JSONObject;

public class EDRAddonHandler implements AddOnsApplicationHandler
{

    @Override
    public boolean addOnStatusUpdated(int status, JSONObject jsonObj)
    {
        return true;
    }

    @Override
    public boolean addOnPreHandlingForCustomer(int status, JSONObject jsonObj)
    {
        return EDRCoreAddonHandler.getInstance().addonPreHandlingChecks();
    }

    @Override
    public boolean addOnPostHandlingForCustomer(int status, JSONObject jsonObj)
    {
        // Reads the "customer_id" key from the JSON and falls back to the current customer from
        // CustomerInfoUtil when the key is absent. The fallback is evaluated on every call, even
        // when the key is present.
        Long customerId = jsonObj.optLong("customer_id", CustomerInfoUtil.getInstance().getCustomerId());
        // status 0 means the addon was disabled
        if(status==0) {
            EDRCoreAddonHandler.getInstance().invokePostDisableTasks(customerId);
        }
        else{
            EDRCoreAddonHandler.getInstance().invokePostEnableTasks(customerId);
        }
        // The core tasks catch and log their own exceptions, so this result stays true even if
        // roles or default files were not set up.
        return true;
    }

    @Override
    public void addOnPreHandlingRevert(int status, JSONObject json)
    {

    }

    @Override
    public void addOnPostHandlingRevert(int status, JSONObject json)
    {

    }

    @Override
    public void addOrModifyAddonsForBulkResources(JSONObject json) {

    }

    @Override
    public boolean isResourceApplicableForAddon(Long resourceId) {
        return false;
    }

    @Override
    public boolean isGroupApplicableForAddon(Long groupId) {
        return false;
    }

    @Override
    public void addAddonForResource(Long resourceId) {

    }

    @Override
    public void removeAddonForResource(Long resourceId) {

    }

    @Override
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    @Override
    public void addOnResourceLimitExceedHandling() {

    }

    @Override
    public String getAddonApplicationName()
    {
        return EDRCoreAddonHandler.getInstance().getAddonApplicationName();
    }

    @Override
    public String[] getListOfApplicationRolesToBeHandled()
    {
        return EDRCoreAddonHandler.getInstance().getEDRRoles();
    }

    @Override
    public void generateAddonMetaFile()
    {
        
    }

    @Override
    public void rolesUpdated()
    {
        
    }
    
    @Override
    public Set<Long> getViewIdListToBeHandled() {
        return null;
    }
}
