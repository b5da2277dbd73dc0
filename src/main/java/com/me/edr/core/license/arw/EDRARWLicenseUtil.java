/*
 * Decides whether the current customer may use the ARW add-on and reports its license state for
 * display. Inputs are the license type code from LicenseProvider ("T", "F" or "R"), the ARW module
 * properties, and grace-period params kept through EDRParamHandler: EDR_ARW_GRACE_ELIGIBLE,
 * isFirstEnable and an encrypted end time stored under EDR_ARW_GRACE_START_TIME.
 * isArwEligibleCustomer combines the trial/free, grace and purchased checks. Checking the grace
 * time has a side effect: once it has passed, the grace period is disabled, so later checks return
 * false. Other methods compare purchased counts with managed counts and fill beans or maps for the
 * UI.
 */
package com.me.edr.core.license.arw;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.common.EDRProductMetaBean;
import com.me.edr.api.v1.model.preferences.EDRPreferencesBean;
import com.me.edr.core.addon.EDRComponentManageHandler;
import com.me.edr.core.detection.beanHandler.EDRSummaryHandler;
import com.me.edr.core.license.model.EDRARWLicenseDetails;
import com.me.edr.core.preferences.EDRPreferenceHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class EDRARWLicenseUtil
{

    /**
     * Single shared instance, created lazily on the first getInstance call.
     */
    private static EDRARWLicenseUtil edrArwLicenseUtil = null;

    public static EDRARWLicenseUtil getInstance()
    {
        if (edrArwLicenseUtil == null)
        {
            edrArwLicenseUtil = new EDRARWLicenseUtil();
        }

        return edrArwLicenseUtil;
    }

    public void enableARWGracePeriod(int days, boolean isFirstEnable)
    {
        try
        {
            // A grace period is written only when EDR tasks are allowed, the license type is "R",
            // the customer is marked eligible and no time is stored yet, so repeat calls change
            // nothing while a value exists.
            if (EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed() && "R".equalsIgnoreCase(LicenseProvider.getInstance().getLicenseType()) && "true".equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_ELIGIBLE")) && EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_START_TIME") == null)
            {
                // The stored value is an end time, not a start time: for days=30 it is now plus
                // 2,592,000,000 ms, encrypted before saving.
                String encTime = ApiFactoryProvider.getCryptoAPI().encrypt(Long.toString(getExtendedTime(days)), 9);
                // isFirstEnable is set once and never overwritten here; getARWEndDateMillis uses
                // it to choose between the stored time and the EDR util API.
                if (isFirstEnable && null == EDRParamHandler.getInstance().getEDRParam("isFirstEnable"))
                {
                    EDRParamHandler.getInstance().addOrUpdateEDRParams("isFirstEnable", "true");
                }
                EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_START_TIME", encTime);
            }
        }
        catch (Exception exception)
        {
            // Failures are only logged; the caller gets no signal that nothing was saved.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in enabling Grace period", exception);
        }
    }

    public void disableARWGracePeriod()
    {
        try
        {
            // Clearing eligibility and the first-enable flag makes isArwOnGracePeriod false from
            // now on.
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_ELIGIBLE", "false");
            EDRParamHandler.getInstance().addOrUpdateEDRParams("isFirstEnable", "false");
            // Overwrites the stored time with the current time, so the value is no longer null and
            // enableARWGracePeriod will not write a new one afterwards.
            String encTime = ApiFactoryProvider.getCryptoAPI().encrypt(Long.toString(getExtendedTime(0)), 9);
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_START_TIME", encTime);
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in disabling Grace period", exception);
        }
    }

    /**
     * Returns current time in epoch format after adding the days param
     */
    public long getExtendedTime(int days)
    {
        // 86,400,000 ms per day; days=0 gives the current time and a negative value gives a time
        // in the past.
        return (86400000L * days) + SyMUtil.getCurrentTime();
    }

    /**
     * Enables or disables ARW add-on based on license/trail validity
     */
    public Boolean enableOrDisableArw()
    {
        try
        {
            // Only switches ARW off in preferences; an eligible customer gets TRUE with no
            // preference change, so this method never turns ARW on. Any exception returns FALSE
            // without logging and may leave the preference unchanged.
            if (!isArwEligibleCustomer())
            {
                EDRPreferenceHandler.getInstance().modifyArwStatus(Boolean.FALSE);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        catch (Exception exception)
        {
            return Boolean.FALSE;
        }
    }

    /**
     * Handle only 3 state of license ie ARW purchased, Grace enabled and Regular Customer with
     * no Active grace period. Trail and Free customers will always be eligible.
     */
    public Boolean isArwEligibleCustomer()
    {
        // Evaluation stops at the first true check, so trial and free customers never reach the
        // grace check and its disabling side effect.
        return isDCTrialOrFreeCustomer() || isArwOnGracePeriod() || isArwLicensedCustomer();
    }

    public Boolean isArwOnGracePeriod()
    {
        // Eligibility is checked first, so the time check and its disabling side effect run only
        // for eligible customers.
        return (isArwGraceEligible() && isArwGraceTimeAvailable());
    }

    /**
     * Checks if the current customer is allowed to get grace period for ARW purchase
     */
    public Boolean isArwGraceEligible()
    {
        return "true".equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_ELIGIBLE"));
    }

    /**
     * Check if ARW is in grace period
     */
    public Boolean isArwGraceTimeAvailable()
    {
        try
        {
            // An end time of 0, from a missing or unreadable value, makes this false and so ends
            // the grace period.
            Boolean status = SyMUtil.getCurrentTime() < getARWEndDateMillis();
            if (!status)
            {
                // Expiry is persisted here, so one expired check permanently disables grace.
                disableARWGracePeriod();
            }
            return status;
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in finding Grace Expiry status", exception);
        }
        // Only reached on exception; grace stays enabled in that case.
        return Boolean.FALSE;
    }

    /**
     * Returns the end time in Millis for the grace period
     */
    public Long getARWEndDateMillis()
    {
        Long endDateMillis = 0l;
        try
        {
            // When isFirstEnable is "true" the end time comes from the stored encrypted value;
            // otherwise it comes from the EDR util API.
            if ("true".equalsIgnoreCase(EDRParamHandler.getInstance().getEDRParam("isFirstEnable")))
            {
                String graceEndMillis = EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_START_TIME");
                // A missing stored value is read as "0", so the grace period counts as already
                // over.
                String decryptTime = (graceEndMillis == null) ? "0" : ApiFactoryProvider.getCryptoAPI().decrypt(graceEndMillis, 9);
                endDateMillis = Long.parseLong(decryptTime);
            }
            else
            {
                endDateMillis = EDRApiFactoryProvider.getEDRUtilAPI().getARWGraceExpiry();
            }
        }
        catch (Exception exception)
        {
            // A failed decrypt or parse leaves the value at 0, which callers treat as expired.
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in finding getARWEndDateMillis");
        }
        // A null result from the EDR util API is also turned into 0.
        return (endDateMillis == null) ? 0l : endDateMillis.longValue();
    }

    /**
     *
     * @return No of days pending in days.
     */
    public Long getGracePeriodDays()
    {
        long gracePeriodDays = 0;
        try
        {

            long endDateMillis = getARWEndDateMillis();
            // Integer division drops partial days: 172,799,999 ms remaining gives 1, and an end
            // time already passed gives 0 through Math.max.
            gracePeriodDays = Math.max(0L, ((endDateMillis - SyMUtil.getCurrentTime()) / (24 * 60 * 60 * 1000)));
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in finding Grace period remaining days");
        }
        return gracePeriodDays;
    }

    public Boolean isArwLicensedCustomer()
    {
        try
        {
            Properties edrLicenseProp=LicenseProvider.getInstance().getModuleProperties("ARW");
            // A missing Edition defaults to "false", which never matches, so only an explicit
            // "Professional" edition counts as licensed.
            return (edrLicenseProp != null && "Professional".equalsIgnoreCase(edrLicenseProp.getProperty("Edition", "false")));
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in isArwLicensedCustomer", exception);
            return Boolean.FALSE;
        }
    }

    public Integer getArwLicenseResourceCount()
    {
        Integer count = null;
        try
        {
            Properties edrLicenseProp = LicenseProvider.getInstance().getModuleProperties("ARW");
            // Returns null when there are no ARW module properties or the count is "unlimited";
            // isARWCountShortFall treats null as no shortfall.
            if (edrLicenseProp != null && !"unlimited".equalsIgnoreCase(edrLicenseProp.getProperty("security-computer-count")))
            {
                // A missing count property becomes the string "null", which fails to parse, is
                // logged, and leaves the result null.
                count = Integer.parseInt(edrLicenseProp.get("security-computer-count") + "");
            }
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in getArwLicenseResourceCount", exception);
        }
        return count;
    }

    public Boolean isDCTrialOrFreeCustomer()
    {
        return isTrialCustomer() || isFreeCustomer();
    }

    private boolean isFreeCustomer()
    {
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        // License type codes are compared case-insensitively.
        return (licenseType.equalsIgnoreCase("F"));
    }

    private Boolean isTrialCustomer()
    {
        String licenseType= LicenseProvider.getInstance().getLicenseType();
        return (licenseType.equalsIgnoreCase("T"));
    }

    public Boolean isRegisteredCustomer()
    {
        String licenseType= LicenseProvider.getInstance().getLicenseType();
        return (licenseType.equalsIgnoreCase("R"));
    }

    public Long getGracePeriodRemainingDays()
    {
        // isArwOnGracePeriod may disable an expired grace period before 0 is returned.
        if (isArwOnGracePeriod())
        {
            return getGracePeriodDays();
        }
        else
        {
            return 0L;
        }
        
    }

    /**
     * returns the count of machines not licensed for edr and present in edr managed status table
     */
    private String getARWUnmanagedCount() throws Exception
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        int managedCount = EDRSummaryHandler.getInstance().getEDRManagedComponentsCount(customerID);
        // Floored at 0: 120 managed and 100 licensed give "20", while 80 managed gives "0".
        return Integer.toString(Math.max(0, (managedCount - getArwLicenseResourceCount())));
    }

    public Boolean isLicenseLimitExceeded()
    {
        try
        {
            Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
            // The count check against DC-managed computers applies only when the add-on status is
            // 1; the managed-component check applies for every status.
            return ((addonStatus == 1) && isARWCountShortFall()) || isManagedComponentShortFall();
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in selectiveEnableEnforce", exception);
            // A failure is reported as the limit being exceeded.
            return Boolean.TRUE;
        }
    }

    public Integer getDCManagedCount()
    {
        Integer dcManagedCount = null;
        try
        {
            String count = LicenseProvider.getInstance().getNoOfComutersManaged();
            // Null stands for "unlimited" or a missing count; a non-numeric count is logged and
            // also returns null.
            if (count != null && !"unlimited".equalsIgnoreCase(count))
            {
                dcManagedCount = Integer.parseInt(count + "");
            }
        }
        catch (Exception exception)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception in getDCManagedCount", exception);
        }
        return dcManagedCount;
    }

    /**
     * Evaluates following cases 1) Purchased_license_count < DC_managed_count
     */
    public Boolean isARWCountShortFall() throws Exception
    {
        // Compares the purchased ARW count with the DC-managed computer count, for example 50
        // purchased and 60 computers gives true; a null count never gives a shortfall.
        return ((getArwLicenseResourceCount() != null) && (getArwLicenseResourceCount() < EDRSummaryHandler.getInstance().getDCManagedComputersCount(Boolean.FALSE)));
    }

    /**
     * Evaluates following case Managed_count > Purchased_license_count
     */
    public Boolean isManagedComponentShortFall() throws Exception
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        int managedComponentsCount = EDRSummaryHandler.getInstance().getEDRManagedComponentsCount(customerID);

        // With 60 EDR-managed components and 50 purchased licenses this gives true.
        return (managedComponentsCount > getArwLicenseResourceCount());
    }

    public EDRARWLicenseDetails getARWLicenseDetails(Long customerID) throws Exception
    {
        EDRARWLicenseDetails edrarwLicenseDetails = new EDRARWLicenseDetails();

        // Licensed customers get the purchase details and registered customers in grace get the
        // remaining days; trial and free customers get neither, only the managed count.
        if (isArwLicensedCustomer())
        {
            edrarwLicenseDetails.setLicensePurchased(getArwLicenseResourceCount().toString());
            edrarwLicenseDetails.setLicenseStatus("ACTIVE");
            // The product expiry date is split on spaces and reformatted by formatDate(String,
            // String).
            edrarwLicenseDetails.setLicenseExpiryDate(formatDate(LicenseProvider.getInstance().getProductExpiryDate(), " "));
            edrarwLicenseDetails.setActivatedBy(EDRParamHandler.getInstance().getEDRParam("ARW_ADDON_ENABLED_BY"));
            String licenseApplied = EDRParamHandler.getInstance().getEDRParam("LICENSED_APPLIED_ON");
            if (licenseApplied != null && !licenseApplied.isEmpty())
            {
                // LICENSED_APPLIED_ON holds epoch milliseconds as text; an empty or missing value
                // leaves the activation date unset.
                long licenseAppliedDateInMillis = Long.parseLong(licenseApplied);
                edrarwLicenseDetails.setActivatedOn(formatDate(new Date(licenseAppliedDateInMillis)));
            }
        }
        else if (isRegisteredCustomer() && isArwOnGracePeriod())
        {
            edrarwLicenseDetails.setGracePendingDays(Long.toString(getGracePeriodRemainingDays()));
        }

        // The count is set only when the add-on status is 1 or 2.
        Integer managedComponentsCount = getEDRManagedComponents(customerID);
        if (managedComponentsCount != null)
        {
            edrarwLicenseDetails.setManagedComponentsCount(Integer.toString(managedComponentsCount));
        }
        return edrarwLicenseDetails;
    }

    private Integer getEDRManagedComponents(Long customerID) throws Exception
    {
        int addonStatus = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerID);
        int dcWindowsMachinesCount = EDRSummaryHandler.getInstance().getDCManagedComputersCount(Boolean.FALSE);
        Integer managedComponentsCount = null;
        // Status 1 counts all DC-managed computers; status 2 counts only computers enabled in SE;
        // any other status returns null.
        if (addonStatus == 1)
        {
            managedComponentsCount = dcWindowsMachinesCount;
        }
        else if (addonStatus == 2)
        {
            //SE_LICENSING
            managedComponentsCount = EDRComponentManageHandler.getInstance().getEDREnabledComputersCountInSE(customerID);
        }
        return managedComponentsCount;
    }

    public EDRProductMetaBean populateLicenseType(EDRProductMetaBean edrProductMetaBean) throws Exception
    {
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        EDRPreferencesBean edrPreferencesBean = EDRPreferenceHandler.getInstance().getEDRPolicy(customerID);
        // Starts from ngavStatus false and arwStatus true; ngavStatus becomes true if either the
        // ML engine or the behaviour engine policy is on.
        edrProductMetaBean.getModules().put("ngavStatus", Boolean.FALSE);
        edrProductMetaBean.getModules().put("arwStatus", Boolean.TRUE);
        if (edrPreferencesBean.getMlEnginePolicyBean().getStatus() || edrPreferencesBean.getBehaviourEnginePolicy().getStatus())
        {
            edrProductMetaBean.getModules().put("ngavStatus", Boolean.TRUE);
        }
        // The order sets priority: trial/free, then grace for registered customers, then
        // purchased; only the final fallback clears arwStatus.
        if (isDCTrialOrFreeCustomer())
        {
            edrProductMetaBean.setLicenseType(isFreeCustomer() ? "EDR_LICENSE_004" : "EDR_LICENSE_003"); //FreeCustomer,TrialCustomer
        }
        else if (isRegisteredCustomer() && isArwOnGracePeriod())
        {
            edrProductMetaBean.setLicenseType("EDR_LICENSE_001"); // GracePeriod
        }
        else if (isArwLicensedCustomer())
        {
            edrProductMetaBean.setLicenseType("EDR_LICENSE_002"); // ProfessionalCustomer
        }
        else
        {
            edrProductMetaBean.setLicenseType("EDR_LICENSE_000");
            edrProductMetaBean.getModules().put("arwStatus", Boolean.FALSE);
        }
        return edrProductMetaBean;
    }

    public Map populateArwLicenseAddon(Map addOnMap) throws Exception
    {
        List<String> enableEligibleStatus = new ArrayList<String>();
        // The caller's map is changed in place and also returned; "selectionFor" holds the strings
        // "2" and "1".
        enableEligibleStatus.add("2");
        enableEligibleStatus.add("1");
        addOnMap.put("selectionFor", enableEligibleStatus);
        return addOnMap;
    }

    private String formatDate(Date inputDate)
    {
        String formattedDate = "";
        try
        {
            // kk prints hours 1 to 24; any formatting failure is logged and yields an empty
            // string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, kk:mm:ss z, YYYY", Locale.getDefault());
            formattedDate = dateFormat.format(inputDate);
        }
        catch (Exception exp)
        {
            EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while formatting date in formatDate method.  Exception is ", exp);
        }
        return formattedDate;
    }
    
    
    public Map<String, Object> getArwLicenseDetails()
    {
    	Map<String, Object> arwLicenseDetails = new HashMap<String, Object>();
    	Map<String, Object> devices = new HashMap<String, Object>();
    	
        try
        {
        	boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        	// Grace-period customers are not included here, so for them only isEnabled false is
        	// returned.
        	boolean isARWRegistered = isArwLicensedCustomer() || isDCTrialOrFreeCustomer();
        	boolean isEDRTaskAllowed = EDRApiFactoryProvider.getEDRUtilAPI().isEDRTasksAllowed();
        	long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            // Full details are filled only when EDR tasks are allowed, the customer is licensed,
            // trial or free, and the setup is not MSP.
            if ( isEDRTaskAllowed && isARWRegistered && !isMSP ) {
            	arwLicenseDetails.put(EDRLicensePage.TITLE.toString(), "Anti Ransomware - Add on");
            	arwLicenseDetails.put(EDRLicensePage.ADD_ON_DETAILS_URL.toString(), "https://www.product-site.example/products/anti-ransomware.html");
            	arwLicenseDetails.put(EDRLicensePage.IS_ENABLED.toString(), true);
            	
            	Integer managedCount = getEDRManagedComponents(customerID);
            	Integer licensed = getArwLicenseResourceCount();
	           
            	
            	
           	    String licenseType = LicenseProvider.getInstance().getLicenseType();
           	    
           	    // Trial and free customers get no purchased entry; for others it may be null when
           	    // the count is unlimited.
           	    if(!licenseType.equalsIgnoreCase("T") && !licenseType.equalsIgnoreCase("F")) {
           	    	devices.put(EDRLicensePage.PURCHASED.toString(), licensed);
           	    }
           	    
           	    // The managed count is null when the add-on status is neither 1 nor 2.
           	    devices.put(EDRLicensePage.MANAGED.toString(), managedCount);
           		arwLicenseDetails.put(EDRLicensePage.DEVICES.toString(), devices);
            	
            }
            else {
            	arwLicenseDetails.put(EDRLicensePage.IS_ENABLED.toString(), false);
            }
        }
        catch (Exception e) {
        	// An exception returns whatever entries were added before it, possibly an empty map.
        	EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occurred while getting ARW Addon LicenseDetails", e);	
        }
        return arwLicenseDetails;
    	
    }
    
    public String formatDate(String date, String token)
        {
            Calendar cal = Calendar.getInstance();
            StringTokenizer stt = new StringTokenizer(date, token);
            // Only a string with exactly three tokens, read as year, month and day, is
            // reformatted; anything else is returned unchanged.
            if(stt.countTokens() == 3)
            {
                // Parsing happens outside the try, so a non-numeric token throws
                // NumberFormatException to the caller.
                int yyyy = Integer.parseInt(stt.nextToken());
                int mm = Integer.parseInt(stt.nextToken());
                int dd = Integer.parseInt(stt.nextToken());
                try
                {
                    // Calendar months are zero-based, hence mm - 1; the time-of-day fields keep
                    // the current time.
                    cal.set(yyyy, mm - 1, dd);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyy");
                    date = sdf.format(cal.getTime());
                }
                catch(Exception exception)
                {
                    EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while changing the product expiry date to simple date format", exception);
                }
            }
            return date;
    }
}
