// Stand-in for React Native's ReactApplicationContext. The host gives it the application and the
// event emitter that plays the JS side, and reports the activity's resume and pause.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter jsEmitter;
    private final List<LifecycleEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter jsEmitter) {
        super(base);
        this.jsEmitter = jsEmitter;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * In this stub it returns the single emitter passed to the constructor, cast to the requested
     * type, whereas React Native gives each JavaScript module interface through its bridge.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsEmitter);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        listeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : listeners) listener.onHostResume();
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : listeners) listener.onHostPause();
    }
}
