package com.fentaza.ember.graphView;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

/**
 * A child of GraphScrollView that scrolls with the graph along its scrollDirection.
 */
public class GraphScrollViewChild extends ReactViewGroup {
  private String mScrollDirection;

  public GraphScrollViewChild(Context context) {
    super(context);
  }

  public void setScrollDirection(String scrollDirection) {
    mScrollDirection = scrollDirection;
  }

  // offsetX and offsetY: how far, in pixels, the graph's content has scrolled
  void scrollWithGraph(float offsetX, float offsetY) {
    // Only these two exact strings move the child. Any other direction, or none set yet, leaves
    // its translation where it is.
    if ("horizontal".equals(mScrollDirection)) {
      setTranslationX(-offsetX);
    } else if ("vertical".equals(mScrollDirection)) {
      setTranslationY(-offsetY);
    }
  }
}
