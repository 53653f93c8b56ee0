/*
 * Plays the JavaScript end of the bridge in tests. context() builds a ReactApplicationContext with
 * one JavaScript object registered as both event emitters, so app events and view events land in
 * the same record. Events are kept in the order they are sent and read back by name with events()
 * or last(). Result is a Promise whose settled flag tests poll until the native side resolves or
 * rejects it.
 */
package com.fentaza.ember;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.List;

/** JavaScript's side of the bridge in the tests: keeps each event it is sent. */
public class JavaScript implements RCTNativeAppEventEmitter, RCTEventEmitter {
    /**
     * Runs parallel to data: index i of both lists is the i-th event, so the two lists grow
     * together under the object's lock.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();

    /** The app's context as React Native's host makes it, with this JavaScript side registered. */
    public static ReactApplicationContext context(Application app, JavaScript javaScript) {
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.registerJSModule(RCTNativeAppEventEmitter.class, javaScript);
        context.registerJSModule(RCTEventEmitter.class, javaScript);
        return context;
    }

    @Override
    public synchronized void emit(String eventName, Object eventData) {
        names.add(eventName);
        data.add(eventData);
    }

    @Override
    public synchronized void receiveEvent(int targetTag, String eventName, WritableMap event) {
        // The target view tag is dropped, so view events are told apart only by name.
        emit(eventName, event);
    }

    public synchronized List<Object> events(String eventName) {
        List<Object> events = new ArrayList<>();
        // Builds a new list on each call, so callers can walk it while emitting goes on.
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(eventName)) {
                events.add(data.get(i));
            }
        }
        return events;
    }

    public Object last(String eventName) {
        List<Object> events = events(eventName);
        // Returns null until an event of that name has arrived; the waiting helpers in the tests
        // treat that as "not yet".
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    /** A promise as JavaScript awaits it. */
    public static class Result implements Promise {
        /**
         * These fields are volatile because a test polls them in a wait loop while the module may
         * settle the promise on another thread.
         */
        public volatile boolean settled;
        public volatile Object value;
        public volatile String error;

        @Override
        public void resolve(Object value) {
            this.value = value;
            // settled is written last, so a poller that sees it true also sees the value or error
            // written before it.
            settled = true;
        }

        @Override
        public void reject(String message) {
            error = message;
            settled = true;
        }

        @Override
        public void reject(Throwable reason) {
            // getMessage() may return null, which leaves settled true with a null error.
            reject(reason.getMessage());
        }

        @Override
        public void reject(String code, String message) {
            reject(message);
        }

        @Override
        public void reject(String code, Throwable reason) {
            reject(reason.getMessage());
        }
    }
}
