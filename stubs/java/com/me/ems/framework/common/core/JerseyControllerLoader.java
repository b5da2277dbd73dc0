// Stand-in for the host's REST loader: collects each API's controller classes for the start to mount.
package com.me.ems.framework.common.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class JerseyControllerLoader {

    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<String, Set<Class<?>>> controllers = new LinkedHashMap<>();

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    public synchronized void addControllerClasses(String api, Supplier<? extends Collection<Class<?>>>[] suppliers) {
        Set<Class<?>> classes = controllers.computeIfAbsent(api, k -> new LinkedHashSet<>());
        for (Supplier<? extends Collection<Class<?>>> supplier : suppliers) {
            classes.addAll(supplier.get());
        }
    }

    public synchronized Map<String, Set<Class<?>>> getControllerClasses() {
        return new LinkedHashMap<>(controllers);
    }
}
