/*
 * Registers GraphScrollViewChild with React Native under the name returned by getName. It creates
 * one view per instance and forwards the scrollDirection prop, which is null when unset, straight
 * to the view.
 */
package com.fentaza.ember.graphView;

import android.support.annotation.Nullable;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class GraphScrollViewChildManager extends ViewGroupManager<GraphScrollViewChild> {
  @Override
  public GraphScrollViewChild createViewInstance(ThemedReactContext c) {
    return new GraphScrollViewChild(c);
  }

  @ReactProp(name = "scrollDirection", customType = "none")
  public void setScrollDirection(GraphScrollViewChild view, @Nullable String scrollDirection) {
    view.setScrollDirection(scrollDirection);
  }

  @Override
  public String getName() {
    return "GraphScrollViewChild";
  }
}
