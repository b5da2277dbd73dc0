/*
 * Builds and sends the alert mail for a suspicious event on a managed EDR component. sendMail
 * finds the customer that owns the component and checks that customer's admin mail setting. It
 * then fills one Properties object with $placeholder$ keys taken from the alert bean, the
 * component details, the customer name and two server links. Most helpers turn numeric codes into
 * localized text, and each logs its own errors and returns an empty string. That single Properties
 * object is reused for every recipient, with only $user_emailid$ changed before each send through
 * EDRAlertMailGeneratorUtil.
 */
package com.me.edr.core.alertmail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.api.v1.model.component.EDRManagedComponentDetailsBean;
import com.me.edr.core.detection.beanHandler.EDRComponentDetailsHandler;
import com.me.edr.core.detection.beanHandler.EDRSuspEventSettingHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;

public class EDRSuspEventAlertMail {
  
  /**
   * Created lazily by getInstance and then shared by every caller.
   */
  private static EDRSuspEventAlertMail mailer=null; // One mailer for all the emails.
  
  /**
   * The first call creates the instance, and later calls return that same object.
   */
  public static EDRSuspEventAlertMail getInstance(){
    if(mailer == null){
      mailer = new EDRSuspEventAlertMail();
    }
    return mailer;
  }
  
  public void sendMail(long componentId, EDRSuspEventAlertBean edrSuspEventAlertBean, Long incidentId) {
    try {
      
    	// If the lookup fails this is 0, and the mail-status check below still runs with customer
    	// 0.
    	long customerId = getcustomerId(componentId); 
      Boolean adminMailStatus = EDRSuspEventSettingHandler.getInstance().getAdminMailStatus(customerId);
      // A null Boolean here would throw NullPointerException on unboxing, which the outer catch
      // logs, so no mail is sent.
      if (adminMailStatus) {
      EDRManagedComponentDetailsBean componentBean = EDRComponentDetailsHandler.getInstance().getComponentDetails(componentId, customerId,  null);
       
      // Properties is a Hashtable, so a null value from any getter below makes put throw, and the
      // whole mail is abandoned.
      Properties mailProp = new Properties();      
      mailProp.put("$user_name$", getCustomerName(customerId));
      // The bean times are epoch milliseconds, so Date.toString renders them in the JVM's default
      // time zone.
      mailProp.put("$susp_detect_time$", getTime(edrSuspEventAlertBean.getDetection_time()).toString());
      mailProp.put("$susp_report_time$", getTime(edrSuspEventAlertBean.getReported_time()).toString());
      mailProp.put("$susp_attack_status$", getattackStatus(edrSuspEventAlertBean.getAttack_status()));
      mailProp.put("$susp_agent_action$", getAgentTaken(edrSuspEventAlertBean.getAgent_action()));
      mailProp.put("$susp_attack_criticality$", getattackCriticality(edrSuspEventAlertBean.getPriority_rating()));
      mailProp.put("$susp_attack_indicators$", getSuspReason(edrSuspEventAlertBean.getSusp_reason()));
      mailProp.put("$component_name$", componentBean.getComponent_name());
      mailProp.put("$domain_name$", componentBean.getDomain_name());
      mailProp.put("$component_status$", getmanagedStatus(componentBean.getComponent_status()));
      mailProp.put("$component_version$", componentBean.getComponent_version());
      mailProp.put("$activated_time$", getTime(componentBean.getActivated_time()).toString());
      mailProp.put("$last_contact_time$", getTime(componentBean.getLast_contact_time()).toString());
      // A null incidentId throws here when toString is called, which stops the mail.
      mailProp.put("$susp_alert_link$", getSuspAlertUrlPath(incidentId));
      mailProp.put("$support_tab_link$", getSupportTabUrlPath());
      mailProp.put("$detection_source$", edrSuspEventAlertBean.getDetectionSource());
      mailProp.put("$image_path$", edrSuspEventAlertBean.getImagePath());
      mailProp.put("$process_name$", edrSuspEventAlertBean.getProcessName());
      mailProp.put("$sha_value$", edrSuspEventAlertBean.getSha256());
      mailProp.put("$command_line$", edrSuspEventAlertBean.getCommandLine());
      // A limit of 0 drops trailing empty entries, so "a@x, b@y," gives ["a@x", " b@y"].
      // Surrounding spaces are trimmed in the loop.
      String[] allEmailId = EDRSuspEventSettingHandler.getInstance().getcustomerMailId(customerId).split("[,]", 0);
       
      // 30003 for a new alert, 30002 otherwise
      long alertType = edrSuspEventAlertBean.getNewAlert()?30003L:30002L;
      // An exception thrown while sending to one address leaves the loop, so the addresses after
      // it get no mail.
      for (String emailId : allEmailId) {
            mailProp.put("$user_emailid$", emailId.trim());
      		// Each send checks again whether the mail server is configured before it hands over
      		// the shared properties.
      		new EDRAlertMailGeneratorUtil().sendMail(alertType, "dc.edr.EDR", customerId, mailProp);  
      	}
      }
    }
    catch (Exception exp) {
        // Every failure ends here, so the caller never sees an exception from sendMail.
        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
    }
  }
  
  /**
   * Code 1 maps to no action and 2 to killed. Any other value, including 0, maps to the quarantine
   * message. If the message lookup throws, the result is an empty string.
   */
  public String getAgentTaken(int actionTaken) {
	  String agentAction = "";
	  try {
		  if (actionTaken == 1) {
				agentAction=I18N.getMsg("dc.common.NO_ACTION", new Object[0]);
			}
			else if (actionTaken == 2) {
				agentAction=I18N.getMsg("dc.common.KILLED", new Object[0]);
			}
			else {
				agentAction=I18N.getMsg("dc.mdm.eas.quarantine", new Object[0]);
			}
	  }
	  catch (Exception exp) {
	        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	    }
	  return agentAction;
  }
  
  /**
   * The JSON is parsed outside the try, so malformed text throws to the caller. Each code from 0
   * to 8 adds its message followed by ", ", and other codes are skipped. For example, [5,7] gives
   * the decoy-modified text, ", ", the decoy-deleted text, ", ", so the result ends with a
   * trailing separator. A non-integer element stops the loop and returns the text built so far.
   */
  public String getSuspReason(String suspArray) {
	  String suspResult = "";
	  JSONArray reasonJSONArray =  new JSONArray(suspArray);
	  try {
		  for(int itr = 0;itr<reasonJSONArray.length();itr++) {
				int value = (Integer )reasonJSONArray.get(itr);
				if(value == 0 ) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE", new Object[0])+", ";
				}
				else if(value == 1) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_DELETED_AND_NEW_ENCRYPTED_FILE_CREATED", new Object[0])+", ";
				}
				else if(value == 2) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE_AND_RENAMED", new Object[0])+", ";
				}
				else if(value == 3) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_RENAMED_AND_OVERWRITE", new Object[0])+", ";
				}
				else if(value == 4) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_RENAMED_AND_OVERWRITE_AND_RENAMED", new Object[0])+", ";
				}
				else if(value == 5) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.DECOY_MODIFIED", new Object[0])+", ";
				}
				else if(value == 6) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.DECOY_RENAMED", new Object[0])+", ";
				}
				else if(value == 7) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.DECOY_DELETED", new Object[0])+", ";
				}
				else if(value == 8) {
					suspResult = suspResult + I18N.getMsg("dc.edr.common.ORIGINAL_FILE_OVERWRITE_BY_FILE_MAPPING", new Object[0])+", ";
				}
			}
	  }
	  catch (Exception exp) {
	        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	    }
	  return suspResult;
  }

	
  
  /**
   * The argument is milliseconds since the epoch.
   */
  public Date getTime(long timeLong) {
	  return new Date(timeLong);
  }
  
  /**
   * Only 1 counts as managed, and every other status is reported as uninstalled.
   */
  public String getmanagedStatus (int managedStatus) {
	  
	  String managedResult = "";
	  try {
		  if (managedStatus == 1) {
				managedResult = I18N.getMsg("dc.addon.managed", new Object[0]);
			}
			else {
				managedResult = I18N.getMsg("dc.edr.common.UNINSTALLED", new Object[0]);
			}
	  }
	  catch (Exception exp) {
	        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	    }
	  return managedResult;
  }
  
  /**
   * 1 is critical, 2 high and 3 medium. Any other value, such as 0 or 4, falls through to low.
   */
  public String getattackCriticality (int attackCriticality) {
	  String criticalityResult = "";
	  try {
		  if (attackCriticality == 1) {
				criticalityResult = I18N.getMsg("dc.common.CRITICAL", new Object[0]);
			}
			else if (attackCriticality == 2) {
				criticalityResult = I18N.getMsg("dc.common.HIGH", new Object[0]);
			}
			else if (attackCriticality == 3) {
				criticalityResult = I18N.getMsg("dc.edr.Medium", new Object[0]);
			}
			else {
				criticalityResult = I18N.getMsg("dc.edr.Low", new Object[0]);
			}
	  }
	  catch (Exception exp) {
	        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	    }
	  return criticalityResult;
  }
  
  /**
   * Only 1 means in progress, and any other value is reported as completed.
   */
  public String getattackStatus (int attackStatus) {
	  String attackResult = "";
	  try {
		  if (attackStatus == 1) {
				attackResult = I18N.getMsg("dc.edr.common.IN_PROGRESS", new Object[0]);
			}
			else {
				attackResult = I18N.getMsg("dc.common.COMPLETED", new Object[0]);
			}
	  }
	  catch (Exception exp) {
	        EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	    }
	  return attackResult;
  }
  
  	/**
  	 * Fetches the CustomerInfo rows matching the id and reads CUSTOMER_NAME from the first row.
  	 * Any failure is logged and gives an empty name.
  	 */
  	public String getCustomerName(long customerId) {
  		String customerName="";
  		try {
	  		Criteria customerInfoCriteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
	  		DataObject DO = SyMUtil.getPersistence().get("CustomerInfo", customerInfoCriteria);
	  		Row customerInfoRow = DO.getRow("CustomerInfo");
	  		customerName = (String) customerInfoRow.get("CUSTOMER_NAME");
  		}	
	  		catch (Exception exp) {
	  			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
	  		}
  		return customerName;	
  	}
  	

  	/**
  	 * Reads CUSTOMER_ID from the matching ManagedEDRComponent row. The stored object must unbox as
  	 * a Long for the cast to succeed. Any failure is logged and returns 0.
  	 */
  	public long getcustomerId(long componentId) {
  		long customerId=0;
  		try {
				Criteria managedEDRComponentCriteria = new Criteria(new Column("ManagedEDRComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
		  		DataObject DO = SyMUtil.getPersistence().get("ManagedEDRComponent", managedEDRComponentCriteria);
		  		Row managedEDRComponentRow = DO.getRow("ManagedEDRComponent");
		  		customerId = (long) managedEDRComponentRow.get("CUSTOMER_ID");
			}
  		catch (Exception exp) {
  			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception occured at EDRSuspEventAlertMail", exp);
  		}
  		return customerId;
  	}
  	
  	/**
  	 * A failure while reading the server URL propagates, and sendMail's catch then drops the mail.
  	 */
  	public String getSupportTabUrlPath() throws Exception {
  		return EDRApiFactoryProvider.getEDRUtilAPI().getServerURL() + "/webclient#/uems/support";
  	}
  	
  	/**
  	 * With incident 42 this gives the server URL followed by
  	 * /webclient#/uems/edr/incidents/42/summary.
  	 */
  	public String getSuspAlertUrlPath(Long incidentId) throws Exception {
  		return EDRApiFactoryProvider.getEDRUtilAPI().getServerURL() + "/webclient#/uems/edr/incidents/"+incidentId.toString()+"/summary";
  	}
  	  
  

}
