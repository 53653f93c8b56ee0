/*
 * Returns an OverScroller's current velocity on API 14 and later, and 0 on older versions that
 * lack the call.
 */
package com.fentaza.ember.graphView;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class OverScrollerCompat {
  private OverScrollerCompat() {
  }

  @TargetApi(14)
  public static float getCurrVelocity(OverScroller overScroller) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return overScroller.getCurrVelocity();
    }
    return 0;
  }
}
