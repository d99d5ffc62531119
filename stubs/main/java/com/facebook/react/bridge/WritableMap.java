// Stand-in for React Native's WritableMap: an object handed to JS with an event.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);
}
