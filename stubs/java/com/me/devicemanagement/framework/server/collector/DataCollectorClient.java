// Stand-in for the host's client of the outside data collection service: records each post as a JSON line in <server home>/outbox/collector/<form>.jsonl.
package com.me.devicemanagement.framework.server.collector;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.json.JSONObject;

public class DataCollectorClient {

    public static synchronized boolean post(String formName, int batch, List<JSONObject> records) throws Exception {
        Path outbox = Paths.get(SyMUtil.getInstallationDir(), "outbox", "collector");
        Files.createDirectories(outbox);
        JSONObject post = new JSONObject().put("form", formName).put("batch", batch).put("postedTime", SyMUtil.getCurrentTime()).put("records", records);
        Files.write(outbox.resolve(formName + ".jsonl"), (post + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }
}
