/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    ReadableType getType(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableArray getArray(String name);

    ReadableMap getMap(String name);

    ReadableMapKeySetIterator keySetIterator();

    HashMap<String, Object> toHashMap();
}
