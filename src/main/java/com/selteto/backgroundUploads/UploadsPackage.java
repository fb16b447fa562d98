package com.selteto.backgroundUploads;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the background uploads native module with React Native.
 */
public class UploadsPackage implements ReactPackage {

    /**
     * @param reactContext react application context that can be used to create modules
     *
     * @return list of native modules provided by this package
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the context passed in. The list holds exactly one
        // module.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new RNAndroidBackroundUploadsModule(reactContext));
        return modules;
    }

    /**
     * @param reactContext react application context that can be used to create view managers
     *
     * @return an empty list; this package provides no view managers
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
