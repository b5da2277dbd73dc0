// Stand-in for the host's graph producer base: no chart properties or values of its own; entries built from the values.
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

@SuppressWarnings("rawtypes")
public class GraphDataProducer {

    protected Logger logger = Logger.getLogger(getClass().getName());

    public HashMap<String, String> getChartProps(String graphName, HashMap parameterMap) throws Exception {
        return new HashMap<>();
    }

    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        return new HashMap<>();
    }

    /** One entry per value, in key order, labelled with the key's message text. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        LinkedList<GraphEntry> entries = new LinkedList<>();
        for (Map.Entry<String, Long> value : new TreeMap<>(getGraphValues(graphName, parameterMap)).entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(value.getKey());
            entry.setLabel(I18N.getMsg(value.getKey()));
            entry.setValue(value.getValue());
            entry.setColor(GraphUtil.getInstance().getColorFromColorMap(entries.size()));
            entries.add(entry);
        }
        return entries;
    }
}
