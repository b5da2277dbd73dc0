// Stand-in for the host's cell context: one cell of a view row, its row's other values and what is rendered for it.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class TransformerContext {

    private final ViewContext viewContext;
    private final String propertyName;
    private final Map<String, Object> row;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();

    /** propertyName is "Table.COLUMN" or the column alias; row holds the row's values by the same names. */
    public TransformerContext(ViewContext viewContext, String propertyName, Map<String, Object> row) {
        this.viewContext = viewContext;
        this.propertyName = propertyName;
        this.row = row;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return row.get(propertyName);
    }

    public Object getAssociatedPropertyValue(String name) {
        return row.get(name);
    }

    /** Keys VALUE (the text shown) and PAYLOAD (data for the client). */
    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }
}
