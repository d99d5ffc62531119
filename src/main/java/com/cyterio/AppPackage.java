/*
 * Hands React Native the app's native modules, a new MediaDownloaderModule and a new
 * InstagramShareModule bound to the given context on each call, and no view managers.
 */
package com.cyterio;

import com.cyterio.downloader.MediaDownloaderModule;
import com.cyterio.instagramshare.InstagramShareModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with React Native. It has no view managers.
 */
public class AppPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module objects in a mutable list, and TestHost finds them in it by
        // getName.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new MediaDownloaderModule(reactContext));
        modules.add(new InstagramShareModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
