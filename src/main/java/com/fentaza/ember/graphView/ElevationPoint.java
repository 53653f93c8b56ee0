/*
 * Holds three mutable float fields that can be compared by value, printed, and sent through
 * Android Parcels. writeToParcel and readFromParcel both use the order t, v, e, and that order
 * must match or values will land in the wrong fields. CREATOR builds an empty instance and then
 * fills it from the parcel.
 */
package com.fentaza.ember.graphView;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ElevationPoint implements Parcelable {
    public float t;
    public float v;
    public float e;

    public static final Creator<ElevationPoint> CREATOR = new Creator<ElevationPoint>() {
        @Override
        public ElevationPoint createFromParcel(Parcel in) {
            ElevationPoint p = new ElevationPoint();
            p.readFromParcel(in);
            return p;
        }

        @Override
        public ElevationPoint[] newArray(int i) {
            return new ElevationPoint[i];
        }
    };

    /**
     * Needed by CREATOR, which sets the fields after construction.
     */
    public ElevationPoint() {

    }

    public ElevationPoint(float t, float v, float e) {
        this.t = t;
        this.v = v;
        this.e = e;
    }

    public final void set(float t, float v, float e) {
        this.t = t;
        this.v = v;
        this.e = e;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ElevationPoint that = (ElevationPoint) o;
        // Float.compare, unlike ==, treats NaN as equal to NaN and 0.0 as different from -0.0,
        // which matches the boxed Float hashes used by hashCode.
        if (Float.compare(that.t, t) != 0) {
            return false;
        }
        if (Float.compare(that.v, v) != 0) {
            return false;
        }
        return Float.compare(that.e, e) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(t, v, e);
    }

    @Override
    public String toString() {
        return "ElevationPoint(" + t + ", " + v + ", " + e + ")";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.t);
        dest.writeFloat(this.v);
        dest.writeFloat(this.e);
    }

    public void readFromParcel(Parcel source) {
        this.t = source.readFloat();
        this.v = source.readFloat();
        this.e = source.readFloat();
    }
}
