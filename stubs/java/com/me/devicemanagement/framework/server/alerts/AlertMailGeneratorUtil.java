// Stand-in for the host's alert mailer: no mail server here, so each mail (recipients, subject, body with the placeholders filled from the Properties) is written to <server home>/outbox/mail/.
package com.me.devicemanagement.framework.server.alerts;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AlertMailGeneratorUtil {

    private static final AtomicLong MAIL_COUNT = new AtomicLong();
    private final Logger logger;

    public AlertMailGeneratorUtil(Logger logger) {
        this.logger = logger;
    }

    /**
     * The alert type's template is the message texts alert.mail.<type>.to, .subject and .body;
     * every Properties key found in them is replaced by its value.
     */
    public void sendMail(Long alertType, String module, Long customerId, Properties prop) {
        try {
            String to = fill(I18N.getMsg("alert.mail." + alertType + ".to"), prop).trim();
            if (to.isEmpty()) {
                logger.log(Level.WARNING, "Alert mail {0} has no recipient, not sent", String.valueOf(alertType));
                return;
            }
            JSONObject mail = new JSONObject().put("alertType", alertType).put("module", module).put("customerId", customerId)
                    .put("to", to).put("subject", fill(I18N.getMsg("alert.mail." + alertType + ".subject"), prop))
                    .put("body", fill(I18N.getMsg("alert.mail." + alertType + ".body"), prop));
            Path outbox = Paths.get(SyMUtil.getInstallationDir(), "outbox", "mail");
            Files.createDirectories(outbox);
            Path file = outbox.resolve(SyMUtil.getCurrentTime() + "-" + MAIL_COUNT.incrementAndGet() + ".json");
            Files.write(file, mail.toString(2).getBytes(StandardCharsets.UTF_8));
            logger.log(Level.INFO, "Alert mail {0} to {1} written to {2}", new Object[]{String.valueOf(alertType), to, file});
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Alert mail " + alertType + " not written", exp);
        }
    }

    private static String fill(String text, Properties prop) {
        for (Map.Entry<Object, Object> placeholder : prop.entrySet()) {
            text = text.replace(String.valueOf(placeholder.getKey()), String.valueOf(placeholder.getValue()));
        }
        return text;
    }
}
