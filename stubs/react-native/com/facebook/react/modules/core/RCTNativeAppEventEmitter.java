/* Stand-in for React Native (the host that loads these modules and views); see README.md. */
package com.facebook.react.modules.core;

/** JavaScript's app event emitter: native modules send their events through it. */
public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
