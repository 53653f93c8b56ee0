/*
 * Keeps a horizontal viewport in the renderers' -1 to 1 space and turns new data, props, touches
 * and scroll commands into changes of it. New measurements or properties go to the current
 * renderer, which is swapped between trend and elevation by graph type, and mark a first zoom and
 * a picture save as pending. contentChanged, which needs a laid-out size, works out the content
 * rect and the renderer's deepest zoom. Every viewport change passes through setViewport's
 * clamping, then viewportChanged moves GraphScrollViewChild children, sends a scroll event to
 * JavaScript and redraws. Drags, pinches and flings may pass the limits when bouncing is on, and
 * settle brings the viewport back.
 */
package com.fentaza.ember.graphView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.OverScroller;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.scroll.ScrollEventType;
import com.facebook.react.views.view.ReactViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws a graph through its renderer and lets a finger scroll and zoom it.
 * The viewport is the renderers': x and y from -1 to 1, the whole range of the data.
 */
public class GraphScrollView extends ReactViewGroup {
  private static final String TAG = "GraphScrollView";
  private static final float AXIS_MIN = -1f;
  private static final float AXIS_MAX = 1f;
  // How far past its ends the graph may be dragged or zoomed where bouncing is allowed
  private static final float OVERSCROLL_FRACTION = 0.1f;
  /**
   * While pinching with bouncesZoom on, the narrowest width is divided by 1.25 and the widest
   * multiplied by 1.25.
   */
  private static final float OVERZOOM_FACTOR = 1.25f;

  private final GraphParser mParser = new GraphParser();
  /**
   * Replaced whenever the graph type moves between elevation and anything else.
   */
  private GraphRenderer mRenderer;
  private String mGraphType;
  private ReadableMap mMeasurements;
  private ReadableMap mProperties;
  /**
   * Set by each data change and cleared by onDraw once the picture is kept, so one picture is
   * saved per change.
   */
  private boolean mPictureDirty;
  /**
   * Set by new data so that the next contentChanged applies the renderer's initial zoom;
   * setCurrentViewport clears it so an explicit viewport wins.
   */
  private boolean mInitialZoomPending;

  /**
   * Starts on the whole range; top and bottom change only through setCurrentViewport and
   * setViewport's clamp.
   */
  private final RectF mCurrentViewport = new RectF(AXIS_MIN, AXIS_MIN, AXIS_MAX, AXIS_MAX);
  private final Rect mContentRect = new Rect();
  // Where the renderers centre "No Data" and "Data Error": the view's own bounds
  private final Rect mLabelArea = new Rect();
  /**
   * The smallest visible fraction of the range that the renderer allows for the current content
   * size.
   */
  private double mDeepestZoom;
  /**
   * With both scales at 1, both fractions are 1 and the width stays the whole range until props
   * change them.
   */
  private float mMinimumZoomScale = 1;
  private float mMaximumZoomScale = 1;
  private boolean mBounces = true;
  private boolean mBouncesZoom = true;

  private final OverScroller mScroller;
  private final GestureDetector mGestureDetector;
  private final ScaleGestureDetector mScaleGestureDetector;
  private boolean mDragging;
  private boolean mFlinging;
  private boolean mAnimating;
  /**
   * Span at the previous scale step, so each step scales by the change since then.
   */
  private float mLastSpanX;

  public GraphScrollView(Context context) {
    super(context);
    // A ViewGroup skips onDraw unless this is turned off.
    setWillNotDraw(false);
    // The trend renderer is used until properties name an elevation graph.
    mRenderer = new GraphTrendRenderer(this, mParser, context);
    mScroller = new OverScroller(context);
    mGestureDetector = new GestureDetector(context, mGestureListener);
    mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
  }

  public void setMinimumZoomScale(float minimumZoomScale) {
    mMinimumZoomScale = minimumZoomScale;
  }

  public void setMaximumZoomScale(float maximumZoomScale) {
    mMaximumZoomScale = maximumZoomScale;
  }

  public void setBounces(boolean bounces) {
    mBounces = bounces;
  }

  public void setBouncesZoom(boolean bouncesZoom) {
    mBouncesZoom = bouncesZoom;
  }

  public void setMeasurements(ReadableMap measurements) {
    mMeasurements = measurements;
    dataChanged();
  }

  public void setProperties(ReadableMap properties) {
    mProperties = properties;
    mGraphType = mParser.parseGraphType(properties);
    boolean elevationGraph = mGraphType != null && mGraphType.contains("Elevation");
    // A null graph type counts as not elevation; the renderer is only rebuilt when this kind
    // differs, so "Trend Graph" keeps an existing trend renderer, and the new one gets the data
    // through dataChanged below.
    if (elevationGraph != mRenderer instanceof GraphElevationRenderer) {
      mRenderer = elevationGraph
          ? new GraphElevationRenderer(this, mParser, getContext())
          : new GraphTrendRenderer(this, mParser, getContext());
    }
    dataChanged();
  }

  private void dataChanged() {
    // Measurements may still be null when properties arrive first; they are passed as they stand.
    mRenderer.setMeasurements(mMeasurements);
    mRenderer.dataChanged();
    // Properties are applied after the renderer takes in the data.
    if (mProperties != null) {
      mRenderer.setProperties(mProperties);
    }
    mPictureDirty = true;
    mInitialZoomPending = true;
    // Before layout contentChanged returns early; the pending flags survive until onSizeChanged
    // calls it again.
    contentChanged();
  }

  public void setCurrentViewport(RectF viewport) {
    mInitialZoomPending = false;
    // Top and bottom are taken directly; setViewport then clamps the width against the zoom limits
    // and the top against the range for this height.
    mCurrentViewport.top = viewport.top;
    mCurrentViewport.bottom = viewport.bottom;
    setViewport(viewport.left, viewport.top, viewport.width(), false, false);
    mRenderer.reset(mCurrentViewport);
    viewportChanged();
  }

  public RectF getCurrentViewport() {
    // A copy, so callers cannot move the viewport through it.
    return new RectF(mCurrentViewport);
  }

  /**
   * Moves the viewport's left and top edges to x and y.
   */
  public void scrollTo(double x, double y, boolean animated) {
    // Stops any running fling or animation first.
    mScroller.forceFinished(true);
    float from = mCurrentViewport.left;
    setViewport((float) x, (float) y, mCurrentViewport.width(), false, false);
    // The clamped target is computed first, then both ends are turned into surface pixels: with an
    // 800 px content rect and width 0.5 the surface is 3200 px, so moving left from -1 to 0
    // scrolls by 1600 px.
    if (animated && !mContentRect.isEmpty()) {
      // Back where it was: the scroller carries it from there
      int startX = toSurfaceX(from);
      mScroller.startScroll(startX, 0, toSurfaceX(mCurrentViewport.left) - startX, 0);
      mCurrentViewport.offsetTo(from, mCurrentViewport.top);
      // Lets computeScroll send ANIMATION_END when the scroller finishes.
      mAnimating = true;
      postInvalidateOnAnimation();
    } else {
      // Without animation, or before layout, the viewport jumps at once and no ANIMATION_END
      // follows.
      viewportChanged();
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    contentChanged();
  }

  // New data or a new size: the content rect and the zoom's limits; new data gets the renderer's
  // first zoom, the newest data at the right
  private void contentChanged() {
    // A zero size leaves the content rect as it was, empty until the first layout, so onDraw draws
    // nothing.
    if (getWidth() == 0 || getHeight() == 0) {
      return;
    }
    Point fixedSize = mRenderer.onMeasure();
    // The left edge is inset by the renderer's axis width, the right and bottom by its fixed size.
    mContentRect.set(getPaddingLeft() + mRenderer.axisWidth(), getPaddingTop(),
        getWidth() - getPaddingRight() - fixedSize.x, getHeight() - getPaddingBottom() - fixedSize.y);
    // The renderer returns its deepest zoom fraction for this rect.
    mDeepestZoom = mRenderer.onSizeChanged(mContentRect);
    if (mInitialZoomPending) {
      mInitialZoomPending = false;
      // For example an initial zoom of 0.25 gives width 0.5 and left 0.5, so the viewport runs 0.5
      // to 1; setViewport still clamps it.
      float width = (float) mRenderer.initialZoom() * (AXIS_MAX - AXIS_MIN);
      setViewport(AXIS_MAX - width, mCurrentViewport.top, width, false, false);
    } else {
      // Re-clamps the current viewport against the limits for the new size.
      setViewport(mCurrentViewport.left, mCurrentViewport.top, mCurrentViewport.width(), false, false);
    }
    mRenderer.reset(mCurrentViewport);
    viewportChanged();
  }

  // The visible fraction of the whole range lies between these two
  private float deepestFraction() {
    // For example a renderer limit of 0.05 with maximumZoomScale 4 gives max(0.05, 0.25) = 0.25,
    // so the width is at least 0.5.
    return (float) Math.max(mDeepestZoom, 1 / mMaximumZoomScale);
  }

  private float widestFraction() {
    // Never wider than the whole range: minimumZoomScale 0.5 gives min(1, 2) = 1.
    return Math.min(1f, 1 / mMinimumZoomScale);
  }

  private void setViewport(float left, float top, float width, boolean overScroll, boolean overZoom) {
    float maxWidth = widestFraction() * (AXIS_MAX - AXIS_MIN);
    // The narrowest width is capped at the widest, so crossed limits still give one allowed width.
    float minWidth = Math.min(maxWidth, deepestFraction() * (AXIS_MAX - AXIS_MIN));
    if (overZoom) {
      minWidth /= OVERZOOM_FACTOR;
      maxWidth *= OVERZOOM_FACTOR;
    }
    width = Math.max(minWidth, Math.min(maxWidth, width));
    // With width 0.5 and overscroll on, slack is 0.05 and maxLeft is max(-1, 0.5) = 0.5, so left
    // may lie from -1.05 to 0.55; for a width over 2 maxLeft is -1.
    float slack = overScroll ? width * OVERSCROLL_FRACTION : 0;
    float maxLeft = Math.max(AXIS_MIN, AXIS_MAX - width);
    left = Math.max(AXIS_MIN - slack, Math.min(maxLeft + slack, left));
    // The height is kept; the top is clamped so the viewport stays inside the range, which pins it
    // at -1 for height 2.
    float height = mCurrentViewport.height();
    top = Math.max(AXIS_MIN, Math.min(AXIS_MAX - height, top));
    mCurrentViewport.set(left, top, left + width, top + height);
  }

  // Back within the ends and the zoom scales, after a bounce
  private void settle() {
    // Compared so a scroll event is only sent when the viewport moved.
    RectF before = new RectF(mCurrentViewport);
    setViewport(mCurrentViewport.left, mCurrentViewport.top, mCurrentViewport.width(), false, false);
    if (!before.equals(mCurrentViewport)) {
      viewportChanged();
    }
  }

  private void viewportChanged() {
    // Pixel offsets of the viewport from the range's start at the current zoom: left 0, width 0.5
    // and an 800 px content rect give (0 + 1) / 0.5 * 800 = 1600.
    float offsetX = (mCurrentViewport.left - AXIS_MIN) / mCurrentViewport.width() * mContentRect.width();
    float offsetY = (mCurrentViewport.top - AXIS_MIN) / mCurrentViewport.height() * mContentRect.height();
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof GraphScrollViewChild) {
        ((GraphScrollViewChild) getChildAt(i)).scrollWithGraph(offsetX, offsetY);
      }
    }
    sendScrollEvent(ScrollEventType.SCROLL);
    invalidate();
  }

  private void sendScrollEvent(ScrollEventType type) {
    ReactContext reactContext = (ReactContext) getContext();
    // Without an active catalyst instance no event is sent.
    if (!reactContext.hasActiveCatalystInstance()) {
      return;
    }
    WritableMap event = Arguments.createMap();
    event.putDouble("left", mCurrentViewport.left);
    event.putDouble("right", mCurrentViewport.right);
    event.putDouble("width", mCurrentViewport.width());
    event.putDouble("height", mCurrentViewport.height());
    // Velocity is read only while the scroller runs, otherwise 0.
    event.putDouble("velocity", mScroller.isFinished() ? 0 : OverScrollerCompat.getCurrVelocity(mScroller));
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), type.getJSEventName(), event);
  }

  // The whole range in pixels at the current zoom
  private int surfaceWidth() {
    // An 800 px content rect at width 0.5 gives 800 * 2 / 0.5 = 3200 px.
    return (int) (mContentRect.width() * (AXIS_MAX - AXIS_MIN) / mCurrentViewport.width());
  }

  private int toSurfaceX(float viewportX) {
    return (int) (surfaceWidth() * (viewportX - AXIS_MIN) / (AXIS_MAX - AXIS_MIN));
  }

  private void fling(int velocityX) {
    mScroller.forceFinished(true);
    // When bouncing, the fling may pass either end by a tenth of the content width in pixels.
    int overScroll = mBounces ? (int) (mContentRect.width() * OVERSCROLL_FRACTION) : 0;
    // The fling runs from 0 to the surface width less the content width, 3200 - 800 = 2400 px in
    // the example above, with y fixed at 0.
    mScroller.fling(toSurfaceX(mCurrentViewport.left), 0, velocityX, 0,
        0, Math.max(0, surfaceWidth() - mContentRect.width()), 0, 0, overScroll, 0);
    mFlinging = true;
    sendScrollEvent(ScrollEventType.MOMENTUM_BEGIN);
    postInvalidateOnAnimation();
  }

  @Override
  public void computeScroll() {
    super.computeScroll();
    if (mScroller.computeScrollOffset()) {
      // Pixels back to viewport units: 1600 of 3200 px gives -1 + 2 * 0.5 = 0.
      float left = AXIS_MIN + (AXIS_MAX - AXIS_MIN) * mScroller.getCurrX() / surfaceWidth();
      // Passing the ends is allowed only when bouncing; settle pulls the viewport back once the
      // fling ends.
      setViewport(left, mCurrentViewport.top, mCurrentViewport.width(), mBounces, false);
      viewportChanged();
      postInvalidateOnAnimation();
    } else if (mFlinging) {
      mFlinging = false;
      settle();
      sendScrollEvent(ScrollEventType.MOMENTUM_END);
    } else if (mAnimating) {
      mAnimating = false;
      sendScrollEvent(ScrollEventType.ANIMATION_END);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Both detectors see every event; the scale detector goes first so onScroll can tell that a
    // pinch is in progress.
    boolean handled = mScaleGestureDetector.onTouchEvent(event);
    handled = mGestureDetector.onTouchEvent(event) || handled;
    int action = event.getActionMasked();
    // A drag ends on up or cancel; a fling that has started settles itself when it ends, so settle
    // runs here only without one.
    if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
      mDragging = false;
      sendScrollEvent(ScrollEventType.END_DRAG);
      if (!mFlinging) {
        settle();
      }
    }
    return handled || super.onTouchEvent(event);
  }

  private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      // A new touch stops a fling, and clearing mFlinging keeps computeScroll from sending
      // MOMENTUM_END for it.
      mScroller.forceFinished(true);
      mFlinging = false;
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Moves during a pinch are left to the scale listener.
      if (mScaleGestureDetector.isInProgress()) {
        return false;
      }
      if (!mDragging) {
        mDragging = true;
        sendScrollEvent(ScrollEventType.BEGIN_DRAG);
      }
      // Pixels to viewport units: 80 px at width 0.5 over 800 px is 0.05; distanceX is positive
      // when the finger moves left, which moves the viewport right.
      float dx = distanceX * mCurrentViewport.width() / mContentRect.width();
      setViewport(mCurrentViewport.left + dx, mCurrentViewport.top, mCurrentViewport.width(), mBounces, false);
      viewportChanged();
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Negated because the scroller's position grows while the content moves left, against the
      // finger's velocity.
      fling((int) -velocityX);
      return true;
    }
  };

  private final ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      mLastSpanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
      mRenderer.onScaleBegin(mCurrentViewport);
      return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(detector);
      // Spreading the fingers zooms in: a span going from 200 to 250 gives 200 / 250 = 0.8 of the
      // width.
      float newWidth = mLastSpanX / spanX * mCurrentViewport.width();
      // Keep the point under the fingers' focus where it is
      float focus = (detector.getFocusX() - mContentRect.left) / mContentRect.width();
      // A focus halfway across the content rect gives focus 0.5, so the point in the viewport's
      // middle stays under the fingers.
      float focusX = mCurrentViewport.left + focus * mCurrentViewport.width();
      setViewport(focusX - focus * newWidth, mCurrentViewport.top, newWidth, mBounces, mBouncesZoom);
      mLastSpanX = spanX;
      viewportChanged();
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // Settles before onScaleEnd so the renderer is handed the clamped viewport.
      settle();
      mRenderer.onScaleEnd(mCurrentViewport);
    }
  };

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Nothing is drawn before the first layout gives a content rect.
    if (mContentRect.isEmpty()) {
      return;
    }
    // The labels are centred on the whole view, reset on each draw.
    mLabelArea.set(0, 0, getWidth(), getHeight());
    mRenderer.render(canvas, mContentRect, mCurrentViewport, mLabelArea);
    if (mPictureDirty) {
      mPictureDirty = false;
      // Saved once per data change, after the first render on screen.
      savePicture();
    }
  }

  // Keeps the picture of the graph for sharing, under its graph type
  private void savePicture() {
    // Without a graph type no file is written.
    if (mGraphType == null || mGraphType.isEmpty()) {
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    mRenderer.render(new Canvas(bitmap), mContentRect, mCurrentViewport, mLabelArea);
    // Named by the graph type without spaces, so "Trend Graph" gives TrendGraph.png, which
    // replaces the previous picture of that type.
    File file = new File(getContext().getFilesDir(), mGraphType.replace(" ", "") + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      // A failed write is only logged; drawing goes on.
      Log.w(TAG, "Could not keep the picture of the graph: " + e);
    }
  }
}
