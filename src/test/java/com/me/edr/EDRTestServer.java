/*
 * Starts one server for the whole test run and gives tests two ways in: HTTP calls to the running
 * server, and SQL run straight against its database. The server URL is kept in a static field that
 * `base()` fills on first use. `send` and `rows` both go through `base()` before doing anything,
 * so the server is always up before the first request or query. The `HttpClient` is created once
 * and shared by every request.
 */
package com.me.edr;

import com.adventnet.persistence.PersistenceImpl;
import com.me.devicemanagement.framework.start.ServerStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the program once per test run as the start does: in-memory database, free port, a
 * temporary server home.
 */
public class EDRTestServer {

    private static String base;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Synchronized, so tests running at the same time start the server only once. The system
     * properties are set before `start()` runs so that they are in place when the server starts.
     * Port 0 lets a free port be chosen, and `start()` returns the port that goes into the URL.
     */
    public static synchronized String base() throws Exception {
        if (base == null) {
            System.setProperty("server.home", Files.createTempDirectory("edr-home").toString());
            System.setProperty("edr.db.url", "jdbc:h2:mem:edrtest;DB_CLOSE_DELAY=-1");
            System.setProperty("edr.port", "0");
            // `base` is assigned only after `start()` returns, so a start that throws leaves it
            // null and the next call tries again.
            base = "http://127.0.0.1:" + new ServerStart().start();
        }
        return base;
    }

    /** Calls the EDR API as the login named (null: no sign-in). */
    public static HttpResponse<String> api(String method, String path, String body, String login) throws Exception {
        return send(method, "/api/edr/" + path, body, login);
    }

    /**
     * A null body sends an empty request with no body, and a null login leaves out the `X-Login`
     * header, so the server sees no sign-in. `Content-Type` is JSON on every request, even when
     * there is no body.
     */
    public static HttpResponse<String> send(String method, String path, String body, String login) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (login != null) {
            request.header("X-Login", login);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls `base()` first because the database only exists once the server has started.
     * Parameters are bound in order from index 1, so `rows(sql, a, b)` fills the first `?` with
     * `a` and the second with `b`.
     */
    public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        base();
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection con = PersistenceImpl.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // `execute()` is false when the statement gave an update count rather than rows, as
            // for MERGE or UPDATE, so those statements answer an empty list.
            if (!ps.execute()) {
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    // A `LinkedHashMap` keeps the columns in SELECT order, keyed by label, so an
                    // alias such as `I` becomes the key. Callers that read the first value of a
                    // row depend on this order.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
