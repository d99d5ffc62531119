// Stand-in for React Native's JavaOnlyArray: the array that the JS side passes in. Like the
// bridge, getString throws for an entry that is not a string.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values;

    private JavaOnlyArray(Object... values) {
        this.values = Arrays.asList(values);
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) values.get(index);
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }
}
