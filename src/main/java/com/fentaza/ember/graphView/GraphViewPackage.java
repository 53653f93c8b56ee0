/*
 * Registers the graph views with React Native. It adds no native modules and gives the host two
 * view managers, one for the scrolling graph and one for the children that scroll with it.
 */
package com.fentaza.ember.graphView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GraphViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // GraphScrollViewTest reads index 0 as the graph manager and index 1 as the child manager,
        // so this order matters.
        return Arrays.<ViewManager>asList(new GraphScrollViewManager(), new GraphScrollViewChildManager());
    }
}
