// Stand-in for React Native's Arguments: its maps live on the JVM instead of in native code.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
