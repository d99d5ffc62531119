// Stand-in for React Native's JavaOnlyMap: the map that the JS side passes in and receives.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Keeps entries in the order they were put, so toString lists them that way, unlike React Native's
 * HashMap-backed JavaOnlyMap.
 */
public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> values = new LinkedHashMap<>();

    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
