/*
 * Returns a pinch's horizontal and vertical spans on API 11 and later. Older versions have only
 * the combined span, so both methods return that same value there.
 */
package com.fentaza.ember.graphView;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
  private ScaleGestureDetectorCompat() {
  }

  @TargetApi(11)
  public static float getCurrentSpanX(ScaleGestureDetector scaleGestureDetector) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return scaleGestureDetector.getCurrentSpanX();
    }
    else {
      return scaleGestureDetector.getCurrentSpan();
    }
  }

  @TargetApi(11)
  public static float getCurrentSpanY(ScaleGestureDetector scaleGestureDetector) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return scaleGestureDetector.getCurrentSpanY();
    }
    else {
      return scaleGestureDetector.getCurrentSpan();
    }
  }
}
