/*
 * Exposes GraphScrollView to React Native as "GraphScrollView". Props for zoom limits, bouncing,
 * measurements, properties and the viewport are forwarded to the view, and a scrollTo command
 * arrives by numeric id. Native scroll events are mapped to JS handler names, and
 * getCurrentViewport reports the view's viewport back through a promise.
 */
package com.fentaza.ember.graphView;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.ScrollEventType;

import java.util.Map;

class GraphScrollViewManager extends ViewGroupManager<GraphScrollView> {
  private static final String E_VIEWPORT_ERROR = "E_VIEWPORT_ERROR";

  @Override
  public GraphScrollView createViewInstance(ThemedReactContext context) {
    return new GraphScrollView(context);
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    // JS sends command id 1 for scrollTo, and receiveCommand must switch on the same id.
    return MapBuilder.of("scrollTo", 1);
  }

  @Override
  public void receiveCommand(GraphScrollView view, int commandId,
                             @Nullable ReadableArray args) {
    super.receiveCommand(view, commandId, args);
    switch (commandId) {
      case 1:
        // Expects args holding two numbers and then a boolean, passed in that order to the view's
        // scrollTo.
        view.scrollTo(args.getDouble(0), args.getDouble(1), args.getBoolean(2));
        break;
      default:
        break;
    }
  }

  /**
   * Static, so the map can be built without an instance. Each scroll event's JS name is paired
   * with the prop that receives it; for example, the SCROLL event reaches onScroll.
   */
  public static Map createExportedCustomDirectEventTypeConstants() {
    return MapBuilder.builder()
        .put(ScrollEventType.SCROLL.getJSEventName(), MapBuilder.of("registrationName", "onScroll"))
        .put(ScrollEventType.BEGIN_DRAG.getJSEventName(), MapBuilder.of("registrationName", "onScrollBeginDrag"))
        .put(ScrollEventType.END_DRAG.getJSEventName(), MapBuilder.of("registrationName", "onScrollEndDrag"))
        .put(ScrollEventType.ANIMATION_END.getJSEventName(), MapBuilder.of("registrationName", "onScrollAnimationEnd"))
        .put(ScrollEventType.MOMENTUM_BEGIN.getJSEventName(), MapBuilder.of("registrationName", "onMomentumScrollBegin"))
        .put(ScrollEventType.MOMENTUM_END.getJSEventName(), MapBuilder.of("registrationName", "onMomentumScrollEnd"))
        .build();
  }

  @Override
  @Nullable
  public Map getExportedCustomDirectEventTypeConstants() {
    return createExportedCustomDirectEventTypeConstants();
  }

  /**
   * Both zoom limits default to 1 when the prop is unset or removed.
   */
  @ReactProp(name = "minimumZoomScale", defaultFloat = 1)
  public void setMinimumZoomScale(GraphScrollView view, @Nullable float minimumZoomScale) {
    view.setMinimumZoomScale(minimumZoomScale);
  }

  @ReactProp(name = "maximumZoomScale", defaultFloat = 1)
  public void setMaximumZoomScale(GraphScrollView view, @Nullable float maximumZoomScale) {
    view.setMaximumZoomScale(maximumZoomScale);
  }

  @ReactProp(name = "bounces", defaultBoolean = true)
  public void setBounces(GraphScrollView view, @Nullable boolean bounces) {
    view.setBounces(bounces);
  }

  @ReactProp(name = "bouncesZoom", defaultBoolean = true)
  public void setBouncesZoom(GraphScrollView view, @Nullable boolean bounceZoom) {
    view.setBouncesZoom(bounceZoom);
  }

  @ReactProp(name = "measurements")
  public void setMeasurements(GraphScrollView view, ReadableMap measurements) {
    view.setMeasurements(measurements);
  }

  @ReactProp(name = "properties")
  public void setProperties(GraphScrollView view, ReadableMap properties) {
    view.setProperties(properties);
  }

  @ReactProp(name = "currentViewport")
  public void setCurrentViewport(GraphScrollView view, @Nullable String currentViewport) {
    // Parses the four space-separated integers (left, top, right, bottom) that
    // Rect.flattenToString produces, so "0 0 100 50" gives a 100 by 50 rectangle.
    Rect rect = Rect.unflattenFromString(currentViewport);

    view.setCurrentViewport(new RectF(rect));
  }

  /**
   * Reports left, right, width and height but not top. A view failure becomes a rejected promise
   * with code E_VIEWPORT_ERROR.
   */
  @ReactMethod
  public void getCurrentViewport(GraphScrollView view, Promise promise) {
    try {
      WritableMap map = Arguments.createMap();
      RectF currentViewport = view.getCurrentViewport();

      map.putDouble("left", currentViewport.left);
      map.putDouble("right", currentViewport.right);
      map.putDouble("width", currentViewport.width());
      map.putDouble("height", currentViewport.height());

      promise.resolve(map);
    } catch (IllegalViewOperationException e) {
      promise.reject(E_VIEWPORT_ERROR, e);
    }
  }

  @Override
  public String getName() {
    return "GraphScrollView";
  }
}
