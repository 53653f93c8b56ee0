/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // React Native gives a native-backed map here, not a JavaOnlyMap.
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
