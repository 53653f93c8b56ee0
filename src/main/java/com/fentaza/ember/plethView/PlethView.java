/*
 * Draws a scrolling pleth waveform as a gradient-filled area inside a React Native view. addData
 * stores each sample negated and, after a prefill of 180 zeros, blended with a synthetic sine wave
 * whose share decays only after pulseFound; start resets the buffer, scale, clock and blending.
 * onDraw reads a 201-sample window whose start advances with time since the first full frame,
 * widens the vertical scale to include every sample it reads, and calls invalidate to keep
 * animating. With too few samples it draws a flat band instead.
 */
package com.fentaza.ember.plethView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.facebook.react.views.view.ReactViewGroup;

import java.util.ArrayList;

public class PlethView extends ReactViewGroup {

    private long mStartTime;
    private final double mPadding = 1.2;

    final int mDataPointsRequired = 200;

    final int mPrefillCount = 180;

    final int mPlethMax = 32000;

    private double mDecayRate;
    private double mDecayMultiplier;

    private double mSineWaveAngle;
    private boolean mPulseFound;

    private int mMin;
    private int mMax;

    /**
     * 60 * 60 is only an initial capacity; the list keeps growing until start() or stop() clears
     * it.
     */
    private ArrayList<Number> mValues = new ArrayList<Number>(60 * 60);
    private long mFrameCount;
    private int mLastRenderedIndex;

    // Drawing bounds
    private Rect mContentRect = new Rect();

    // Gradient
    private Path mGradientPath;
    private Paint mGradientPaint;

    public PlethView(Context context) {
        super(context);
        setWillNotDraw(false);

        // Initialize the path and its paint object.
        mGradientPath = new Path();
        mGradientPaint = new Paint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Explicitly set the content rect's bounds to the view size.
        mContentRect.set(0, 0, getWidth(), getHeight());

        // Re-configure the gradient shader upon size changes.
        int c1 = Color.argb(0x7F, 38, 169, 224);
        int c2 = Color.argb(0x7F, 241, 241, 242);

        int centerX1 = (mContentRect.left + mContentRect.right) / 2;

        LinearGradient lgradient = new LinearGradient( centerX1,
                mContentRect.top, centerX1, mContentRect.bottom,
                c1, c2, Shader.TileMode.CLAMP);

        mGradientPaint.setShader(lgradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fill the space given by the parent, with a default width of 500px plus padding.
        setMeasuredDimension(
                Math.max(getSuggestedMinimumWidth(), resolveSize(getPaddingLeft() + 500 + getPaddingRight(), widthMeasureSpec)),
                Math.max(getSuggestedMinimumHeight(), resolveSize(getPaddingTop() + getPaddingBottom() * 2, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Animation needs mDataPointsRequired + 10 = 210 samples, which with the 180 prefilled
        // zeros means 30 samples added through addData.
        if(mValues == null || mValues.size() < mDataPointsRequired + 10){

            // Draw a Flat line of the value for now
            final float flatLineHeight = mContentRect.height() * 0.29411766f;
            mGradientPath.reset();
            mGradientPath.moveTo(mContentRect.left, mContentRect.bottom);
            mGradientPath.lineTo(mContentRect.left, mContentRect.bottom - flatLineHeight);
            mGradientPath.lineTo(mContentRect.right, mContentRect.bottom - flatLineHeight);
            mGradientPath.lineTo(mContentRect.right, mContentRect.bottom);
            mGradientPath.close();
            canvas.drawPath(mGradientPath, mGradientPaint);
            // Returning here skips invalidate(), so the band is redrawn only when something else
            // invalidates the view, such as a manager command.
            return;
        }


        // Start draw timer iff not already running
        if(mStartTime == 0){
            mStartTime = System.currentTimeMillis();
        }

        // Calculate system ms offset
        long tdiff = System.currentTimeMillis() - mStartTime;

        // Advances 60 samples per second of drawing, and the + 2 keeps beginInd - 2, read below,
        // in range; at tdiff = 1500 ms, beginInd = 90 + 2 = 92.
        final int beginInd = (int) (tdiff * 60 / 1000) + 2;

        // note tdiff is millis since drawing started
        float mod1000 = (tdiff % 1000) / 1000f;

        // The drawn range grows with the recorded data plus 20% padding and never shrinks.

        if(beginInd + mDataPointsRequired >= mValues.size()) {
            // The window reads up to index beginInd + 200, so drawing stops, again without
            // invalidate(), once playback catches up with incoming data.
            Log.w("[INFO]", "BUFFER UNDERFLOW ABORTING advance " + beginInd + " size " + mValues.size());
            return;
        }

        // Scans from the first unscanned index through the window end inclusive, so each sample is
        // scanned once and the start() limits of -13333 and 32000 only widen.
        for (int i= mLastRenderedIndex; i <= beginInd + mDataPointsRequired; i++) {
            int valueInt = mValues.get(i).intValue();
            mMin = Math.min(mMin, valueInt);
            mMax = Math.max(mMax, valueInt);
        }

        // Scaling both ends by 1.2 adds headroom; with the start() limits the scale runs from
        // -15999.6 to 38400.
        float maxDraw = (float) (mMax * mPadding);
        float minDraw = (float) (mMin * mPadding);
        mLastRenderedIndex = beginInd + mDataPointsRequired + 1;

        mGradientPath.reset();
        mGradientPath.moveTo(mContentRect.left, mContentRect.bottom);

        // setup variables for cubic smoothing
        float previousY;
        float previousX;

        {
            float quadCurY = mValues.get(beginInd-1).intValue();
            quadCurY = (quadCurY - minDraw) / (maxDraw - minDraw) * mContentRect.height();

            float quadPrevY = mValues.get(beginInd-2).intValue();
            quadPrevY = (quadPrevY - minDraw) / (maxDraw - minDraw) * mContentRect.height();

            float quadPrevX = (-0.005f * mContentRect.width()) - (mContentRect.width() * mod1000 * 0.005f);
            float quadCurX = quadPrevX;

            // Starting point for pulse cubic line
            for (int i = 0; i <= mDataPointsRequired; i++) {
                float valueFloat = mValues.get(beginInd+i).intValue();
                // The ratio is the sample's fraction of the height above the bottom; with the
                // start() limits a 100 px view puts 32000 at (32000 + 15999.6) / 54399.6 * 100,
                // about 88 px.
                valueFloat = (valueFloat - minDraw) / (maxDraw - minDraw) * mContentRect.height();
                previousX = quadPrevX;
                quadPrevX = quadCurX;
                // Sample i sits at i / 200 of the width, shifted left by up to one sample spacing
                // as the millisecond part of tdiff grows, and the shift resets every whole second.
                quadCurX = mContentRect.left + ((i / (float) mDataPointsRequired * mContentRect.width()) - (mContentRect.width() * mod1000 * 0.005f));

                previousY = quadPrevY;
                quadPrevY = quadCurY;
                quadCurY = mContentRect.bottom - valueFloat;

                // Each segment ends at the current point and uses the two points before it as
                // control points, smoothing the curve through the samples.
                mGradientPath.cubicTo(previousX, previousY, quadPrevX, quadPrevY, quadCurX, quadCurY);
            }
        }

        mGradientPath.lineTo(mContentRect.right, mContentRect.bottom);
        mGradientPath.close();
        canvas.drawPath(mGradientPath, mGradientPaint);


        invalidate();
    }

    /**
     * SCAFFOLDING FOR RN COMPONENT
     */

    public void start() {

        mValues.clear();

        mFrameCount = 0;

        // NOTE TUNED THRESHOLDS FOR PLETH
        mMax = mPlethMax;
        mMin = -13333;

        mStartTime = 0;

        mLastRenderedIndex = 0;

        mPulseFound = false;
        // With multiplier 1 and rate 1, addData outputs only synthetic values until pulseFound()
        // lowers the rate.
        mDecayMultiplier = 1.f;
        mDecayRate = 1.f;
        mSineWaveAngle = 0.0f;
    }

    public void stop() {

        mValues.clear();
    }

    public void pulseFound() {

        // After pulse is found apply exponential decay of simulated data (pre-generated sub optimal sine wave) to data
        mDecayRate = 0.9968;
        mPulseFound = true;
    }

    public void addData(double absoluteValue) {

        if(mValues.isEmpty())
            for(int i = 0; i < mPrefillCount; i++)
                mValues.add(0);

        final double value = -absoluteValue;

        // If data contrast made pleth good enough simply feed data, else use synthetic to clean
        if(mDecayMultiplier < .01)
            mValues.add(value);
        else {

            // magic rises from about 0.19 at angle 0 towards 2, raising both the amplitude and the
            // frequency of the synthetic wave as the angle grows by 0.008 per sample.
            double magic = Math.tanh((mSineWaveAngle - 1.7) / 1.5) + 1;
            double syntheticValue = 0.5 * magic * Math.sin(magic * mSineWaveAngle);

            // Linear blend: with multiplier 0.25, the stored value is 75% of the negated sample
            // plus 25% of the synthetic value scaled by 32000.
            mValues.add(value * (1.0f - mDecayMultiplier) + syntheticValue * mPlethMax * mDecayMultiplier);

            mSineWaveAngle += 0.008;
            mDecayMultiplier = mDecayMultiplier * mDecayRate;
        }
    }
}
