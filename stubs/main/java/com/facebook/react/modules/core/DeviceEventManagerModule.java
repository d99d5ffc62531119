// Stand-in for React Native's DeviceEventManagerModule: its emitter hands each event to the JS side.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
