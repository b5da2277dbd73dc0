// Stand-in for the host's view and graph pages: /views/<name> answers a view's rendered rows, /graphs/<name> a graph's values.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.start.ServerStart;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Views and graphs are defined in /edr-module/views.json. A view request takes the sort from the
 * parameters sortBy ("Table.COLUMN" of the view's select) and sortOrder ("desc", else ascending);
 * its other parameters go to the view's controller. The header X-Login names the signed-in login (401 when unknown),
 * the parameter customerId or the header X-Customer the customer.
 */
public class ViewServlet extends HttpServlet {

    private JSONObject definitions;

    @Override
    public void init() throws ServletException {
        try (InputStream in = ViewServlet.class.getResourceAsStream("/edr-module/views.json")) {
            definitions = new JSONObject(new JSONTokener(in));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        boolean graph = "/graphs".equals(request.getServletPath());
        Object definition = definitions.getJSONObject(graph ? "graphs" : "views").opt(name);
        if (definition == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No view or graph named " + name);
            return;
        }
        User user = ServerStart.findUser(request.getHeader("X-Login"));
        if (user == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            ApiFactoryProvider.CURRENT_USER.set(user);
            String customer = request.getParameter("customerId") != null ? request.getParameter("customerId") : request.getHeader("X-Customer");
            if (customer != null) {
                CustomerInfoUtil.CURRENT_CUSTOMER.set(Long.valueOf(customer));
            }
            HttpServletRequest signedIn = new HttpServletRequestWrapper(request) {
                @Override
                public boolean isUserInRole(String role) {
                    return user.getAllRoles().contains(role);
                }
            };
            JSONObject answer = graph ? graph(name, (String) definition, signedIn) : view(name, (JSONObject) definition, signedIn);
            SYMClientUtil.writeJsonFormattedResponse(response);
            response.getWriter().write(answer.toString());
        } catch (Exception e) {
            throw new ServletException("View or graph " + name + " failed", e);
        } finally {
            ApiFactoryProvider.CURRENT_USER.remove();
            CustomerInfoUtil.CURRENT_CUSTOMER.remove();
        }
    }

    /**
     * Builds the query from the definition (base table, joins, select columns aliased
     * "Table.COLUMN"), lets the controller add to it, runs it and renders every shown column of
     * each row through its transformer: {"rows": [{column: value, or {"value", "payload"} when the
     * transformer gave a payload}]}.
     */
    private JSONObject view(String name, JSONObject definition, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(definition.getString("table")));
        for (Object item : definition.getJSONArray("joins")) {
            JSONObject join = (JSONObject) item;
            JSONObject on = join.getJSONObject("on");
            String[] fromColumns = on.keySet().toArray(new String[0]);
            String[] toColumns = new String[fromColumns.length];
            for (int i = 0; i < fromColumns.length; i++) {
                toColumns[i] = on.getString(fromColumns[i]);
            }
            query.addJoin(new Join(join.getString("from"), join.getString("table"), fromColumns, toColumns,
                    "left".equals(join.getString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        List<String> selected = new ArrayList<>();
        for (Object item : definition.getJSONArray("select")) {
            String[] tableColumn = ((String) item).split("\\.", 2);
            query.addSelectColumn(new Column(tableColumn[0], tableColumn[1], (String) item));
            selected.add((String) item);
        }
        String sortBy = request.getParameter("sortBy");
        TableViewState state = new TableViewState(sortBy, !"desc".equalsIgnoreCase(request.getParameter("sortOrder")));
        if (selected.contains(sortBy)) {
            String[] tableColumn = sortBy.split("\\.", 2);
            query.addSortColumn(new SortColumn(Column.getColumn(tableColumn[0], tableColumn[1]), state.getSortOrder()));
        }
        ViewContext context = new ViewContext(name, request, state);
        ((DMViewRetrieverAction) instance(definition.getString("controller"))).setCriteria(query, context);

        // the columns the controller added to the query, read by their aliases
        for (Object item : definition.getJSONArray("added")) {
            selected.add((String) item);
        }
        JSONObject columnTransformers = definition.optJSONObject("columnTransformers");
        Map<String, DefaultTransformer> shown = new LinkedHashMap<>();
        for (Object item : definition.getJSONArray("columns")) {
            String column = (String) item;
            String transformerClass = columnTransformers != null && columnTransformers.has(column) ? columnTransformers.getString(column) : definition.getString("transformer");
            DefaultTransformer transformer = (DefaultTransformer) instance(transformerClass);
            if (transformer.checkIfColumnRendererable(new TransformerContext(context, column, Collections.emptyMap()))) {
                shown.put(column, transformer);
            }
        }
        JSONArray rows = new JSONArray();
        DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
        while (ds.next()) {
            Map<String, Object> values = new HashMap<>();
            for (String column : selected) {
                values.put(column, ds.getValue(column));
            }
            JSONObject row = new JSONObject();
            for (Map.Entry<String, DefaultTransformer> column : shown.entrySet()) {
                TransformerContext cell = new TransformerContext(context, column.getKey(), values);
                column.getValue().renderCell(cell);
                Object value = orNull(cell.getRenderedAttributes().get("VALUE"));
                Object payload = cell.getRenderedAttributes().get("PAYLOAD");
                row.put(column.getKey(), payload == null ? value : new JSONObject().put("value", value).put("payload", payload));
            }
            rows.put(row);
        }
        return new JSONObject().put("rows", rows);
    }

    /**
     * Calls the graph's producer with the request parameters (and the current customer as
     * customerID, as the host does): {"values", "columns": [{name, label, value, color}], "chartProps"}.
     */
    private JSONObject graph(String name, String producerClass, HttpServletRequest request) throws Exception {
        GraphDataProducer producer = (GraphDataProducer) instance(producerClass);
        HashMap<String, Object> parameters = new HashMap<>();
        request.getParameterMap().forEach((key, values) -> parameters.put(key, values[0]));
        parameters.putIfAbsent("customerID", CustomerInfoUtil.getInstance().getCustomerId());
        JSONArray columns = new JSONArray();
        for (GraphEntry entry : producer.getGraphColumnsWithValues(name, parameters)) {
            columns.put(new JSONObject().put("name", entry.getName()).put("label", entry.getLabel())
                    .put("value", orNull(entry.getValue())).put("color", orNull(entry.getColor())));
        }
        return new JSONObject().put("values", new JSONObject(producer.getGraphValues(name, parameters))).put("columns", columns)
                .put("chartProps", new JSONObject(producer.getChartProps(name, parameters)));
    }

    private static Object instance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }
}
