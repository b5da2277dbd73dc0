package com.me.edr.webclient.devices;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.edr.core.detection.beanHandler.EDRSupEventDetailsHandler;
import com.me.edr.core.registration.handler.EDRErrorCodeHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.webclient.EDRSyMClientUtil;

import java.util.HashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Renders cells for the component table. After default rendering, it overwrites VALUE or PAYLOAD
 * in the rendered attribute map for the status, remarks, device name, alert count and checkbox
 * columns. Other columns of the same row are read through getAssociatedPropertyValue. The
 * device-name cell goes through EDRSyMClientUtil and then renderEDRProfileInfo, which both receive
 * the same JSON object. Any exception is logged, and the cell keeps whatever was set before the
 * failure.
 */
public class EDRComponentViewTransformer extends DefaultTransformer {

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			tableContext.getViewContext().getUniqueId();
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			HttpServletRequest srvRequest = tableContext.getRequest();
			// Any non-null isExport value skips the interactive device-name rendering below.
			String isExport = srvRequest.getParameter("isExport");

			if (columnalais
					.equals("ManagedEDRComponent.COMPONENT_STATUS")) {
				String actualComponentStatus = null;
				Integer componentStatus = (Integer) data;
				Integer isolationStatus = (Integer) tableContext
						.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS");
				// A null status or status 50 leaves actualComponentStatus null, so VALUE becomes
				// null. With org.json, putting a null value stores no "componentStatus" key, so
				// the payload is empty.
				if (componentStatus != null && componentStatus != 50) {
					actualComponentStatus = EDRSupEventDetailsHandler.getInstance().getActualComponentStatus(componentStatus, isolationStatus);
				}
				JSONObject statusValue = new JSONObject();
				statusValue.put("componentStatus", actualComponentStatus);
				columnProperties.put("PAYLOAD", statusValue);
				columnProperties.put("VALUE", actualComponentStatus);
			}
			if(columnalais.equals("ManagedEDRComponent.REMARKS")) {
			    
			    // The remark text starts as not-yet-enabled. It becomes activated once a component
			    // ID exists. It is then replaced only when an error code is present and is not 41.
			    // Code 35 gives the server-OS message. Any other code gives the deactivated text,
			    // which is upgraded to the protection-failed message when EDRErrorCodeHandler maps
			    // the code. For example, with a component ID and error code 41 the remark stays
			    // "activated".
			    String remarkText = I18N.getMsg("dc.edr.component_yet_to_enable");
			    if(tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_ID")!=null){
				remarkText = I18N.getMsg("dc.edr.component_activated");
				if(tableContext.getAssociatedPropertyValue("ManagedEDRComponentToErrCode.ERROR_CODE")!=null){
				    // The value is parsed via toString. A non-numeric code throws, and the outer
				    // catch leaves the remark column as the default rendering produced it.
				    int errorCode = Integer.parseInt(tableContext.getAssociatedPropertyValue("ManagedEDRComponentToErrCode.ERROR_CODE").toString());
				    if(errorCode != 41){
					if(errorCode == 35){
					    remarkText = I18N.getMsg("dc.edr.SERVER_OS_ERR");
					}
					else{
					    remarkText = I18N.getMsg("dc.edr.component_deactivated");
					    if(EDRErrorCodeHandler.getInstance().getErrCodeVal(errorCode)!=null){
						remarkText = I18N.getMsg("dc.edr.PROTECTION_FAILED_ERROR", new Object[]{I18N.getMsg(EDRErrorCodeHandler.getInstance().getErrCodeVal(errorCode))});
					    }
					}
				    }
				}
				
			    }
			    columnProperties.put("VALUE", remarkText);
			}

			if (columnalais.equals("Resource.NAME") && isExport == null) {

				// A null RESOURCE_ID throws NullPointerException on toString. That exception is
				// caught below, so the name cell keeps its default rendering.
				String resourceId = tableContext
						.getAssociatedPropertyValue("Resource.RESOURCE_ID")
						.toString();
				JSONObject checkBoxValue = new JSONObject();
				EDRSyMClientUtil.renderResourceActionEmber(tableContext,
						columnProperties, data, String.valueOf(resourceId),
						checkBoxValue);
				// Profile details go into the same checkBoxValue object that was just passed to
				// renderResourceActionEmber.
				renderEDRProfileInfo(checkBoxValue, tableContext);
			}
			if (columnalais.equals("ALERT_COUNT")) {
			    JSONObject payload = new JSONObject();
			    Long endTime = (Long) tableContext.getAssociatedPropertyValue("NEAREST_RECOVERY");
			    payload.put("nearestRecoveryTime", Utils.getEventTime(endTime));
			    columnProperties.put("PAYLOAD", payload);
			}
			if(columnalais.equals("checkbox")){
			    // A null status or any status other than 1 disables the row's checkbox with an
			    // inactive tooltip. Status 1 leaves PAYLOAD as the default rendering set it.
			    Integer status = (Integer) tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_STATUS");
			    if(status == null ||  status != 1 ){
				JSONObject checkBoxValue = new JSONObject();
				    checkBoxValue.put("isDisabled", true);
				    checkBoxValue.put("tooltip", I18N.getMsg("dc.edr.protected_state.InActive"));
				    columnProperties.put("PAYLOAD", checkBoxValue);
			    }
			}

		} catch (Exception ex) {
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while transforming component view data", ex);
		}
	}

	/**
	 * Errors are caught here, so a failure in the profile details does not undo the name-cell
	 * rendering done before this call.
	 */
	private void renderEDRProfileInfo(JSONObject payload, TransformerContext tableContext) {
	    try {
		Long   endTime = (Long) tableContext.getAssociatedPropertyValue("NEAREST_RECOVERY");
		payload.put("nearestRecoveryTime", Utils.getEventTime(endTime));
		Integer componentStatus = (Integer) tableContext.getAssociatedPropertyValue("ManagedEDRComponent.COMPONENT_STATUS");
		// The null check has to come before the cast to int, because unboxing a null Integer
		// throws NullPointerException. The isolation status is added only for component status 1.
		if(componentStatus!=null && componentStatus == 1 && tableContext.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS")!=null){
		    int isoStatus = (Integer)tableContext.getAssociatedPropertyValue("EDRDeviceIsolation.ISOLATION_STATUS");
		    payload.put("isolationStatus", isoStatus);
		}
	      } catch (Exception ex) {
		EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Exception while renderEDRProfileInfo",ex);
	    }

	}

}
