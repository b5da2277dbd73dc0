// Stand-in for the host's graph utility: the colour map graphs draw their entries with.
package com.me.devicemanagement.framework.webclient.graphs.util;

public class GraphUtil {

    private static final GraphUtil INSTANCE = new GraphUtil();
    private static final String[] COLOR_MAP = {"#4A90E2", "#F5A623", "#7ED321", "#D0021B", "#9013FE", "#50E3C2", "#8B572A", "#B8E986"};

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    /** The colour at index, going round the map past its end. */
    public String getColorFromColorMap(int index) {
        return COLOR_MAP[Math.floorMod(index, COLOR_MAP.length)];
    }
}
