/*
 * Forwards an alert mail to the framework's alert mail generator, which logs through the EDR
 * common logger, but only when a mail server is configured.
 */
package com.me.edr.core.alertmail;

import com.me.devicemanagement.framework.server.alerts.AlertMailGeneratorUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.edr.core.util.EDRLogger;

import java.util.Properties;
import java.util.logging.Level;

public class EDRAlertMailGeneratorUtil {
	public void sendMail(Long alertType, String module, Long customerId, Properties prop) {
		boolean isMailConfigured = ApiFactoryProvider.getMailSettingAPI().isMailServerConfigured();
		if (isMailConfigured == true) {
			AlertMailGeneratorUtil mailGenerator = new AlertMailGeneratorUtil(EDRLogger.COMMON_LOGGER);
			mailGenerator.sendMail(alertType, module, customerId, prop);
		}
		else {
			// No mail is sent in this branch; the logged text also carries the full property set.
			EDRLogger.COMMON_LOGGER.log(Level.SEVERE, "Mail Server not configured | Alert Type:"+alertType+"Module:"+module+"Customer ID:"+customerId+"Properties"+prop);
		}
	}

}
