/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** JavaScript's receiver of the events of a view, named by the view's id. */
public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
