/*
 * Bridges JavaScript to a CBManager that stores measurements, exposed to React Native under the
 * name "CBManager". The constructor makes a manager without sync settings, and startSyncing
 * replaces it with one built for a sync URL and key, starts replication and subscribes to changes.
 * Most calls hand back their outcome through a Promise. Change notifications are turned into JSON
 * strings and sent to JavaScript as app events. The dbChanges subscription is shared state, and
 * observeChanges ends any live one before making another, so repeated calls leave a single
 * listener.
 */
package com.fentaza.ember.couchbase;

import android.support.annotation.NonNull;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.android.AndroidContext;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class RNCBModule extends ReactContextBaseJavaModule {
  /**
   * Name that JavaScript uses to find this module, returned by getName.
   */
  private static final String MODULE_NAME = "CBManager";
  private static final String TAG = "RNCBModule";

  private CBManager cbManager;
  private ReactApplicationContext reactContext;
  private AndroidContext androidContext;

  private RCTNativeAppEventEmitter emitter;

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Current subscription to measurement changes; null until observeChanges first runs.
   */
  private Subscription dbChanges;

  RNCBModule(ReactApplicationContext reactContext) {
    super(reactContext);
    cbManager = null;
    dbChanges = null;
    this.reactContext = reactContext;
    // Uses the application context, which outlives any single activity.
    androidContext = new AndroidContext(reactContext.getApplicationContext());
    // A failure here is only logged, which leaves cbManager null until startSyncing builds one.
    try {
      cbManager = new CBManager(androidContext);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, e.toString());
    }
  }

  @ReactMethod
  public void startSyncing(@NonNull final String syncUrl, @NonNull final String syncKey, final Promise promise) {
    try {
      cbManager = new CBManager(androidContext, syncUrl, syncKey);
      cbManager.startReplication(syncUrl, syncKey);
      // Subscribes again so that change events come from the new manager and not the one it
      // replaced.
      observeChanges();
      // Resolves only when building, starting replication and subscribing all return without
      // throwing; any exception rejects instead.
      promise.resolve(true);
    } catch (Exception e) {
      e.printStackTrace();
      Log.d(TAG, e.toString());
      promise.reject(e);
    }
  }

  @ReactMethod
  public void closeDB() {
    cbManager.closeDB();
  }

  @ReactMethod
  public void getMeasurements(final Promise promise) {
    // Results arrive on a new thread, and the list of maps is sent as one JSON array string, e.g.
    // "[{...},{...}]" for two measurements.
    cbManager.getMeasurements().observeOn(Schedulers.newThread()).subscribe(new Action1<ArrayList<Map>>() {
      @Override
      public void call(ArrayList<Map> measurements) {
        JSONArray arr = new JSONArray(measurements);
        promise.resolve(arr.toString());
      }
    }, new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        throwable.printStackTrace();
        promise.reject(throwable);
      }
    });
  }

  @ReactMethod
  public void deleteAll(final Promise promise) {
    try {
      // The promise is handed to CBManager to settle; this method rejects it only when the call
      // throws CouchbaseLiteException.
      cbManager.deleteAllMeasurements(getReactApplicationContext(), promise);
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  @ReactMethod
  public void delete(@NonNull final String id, final Promise promise) {
    // The manager's boolean becomes resolve(true) or a reject with a fixed message; save and
    // update follow the same pattern.
    if (cbManager.deleteMeasurement(id)) {
      promise.resolve(true);
    } else {
      promise.reject(new Exception("Failed to delete measurement"));
    }
  }

  @ReactMethod
  public void save(@NonNull final ReadableMap measurement, final ReadableArray dataPoints, final Promise promise) {
    if (cbManager.saveMeasurement(measurement, dataPoints)) {
      promise.resolve(true);
    } else {
      promise.reject(new Exception("Could not save measurement"));
    }
  }

  @ReactMethod
  public void update(@NonNull final ReadableMap measurement, final Promise promise) {
    if (cbManager.updateMeasurement(measurement)) {
      promise.resolve(true);
    } else {
      promise.reject(new Exception("Could not update measurement"));
    }
  }

  @ReactMethod
  public void observeChanges() {
    // Dropping the live subscription first keeps each change from being emitted once per earlier
    // call.
    if (dbChanges != null && !dbChanges.isUnsubscribed()) {
      dbChanges.unsubscribe();
    }

    // Subscription work runs on RxJava's IO scheduler rather than the calling thread.
    dbChanges = cbManager.measurementsChanged()
      .subscribeOn(Schedulers.io())
      .subscribe(measurementsChanged());
  }

  @ReactMethod
  public void migrate(final String migrateURL, final Promise promise) {
    try {
      // As with deleteAll, CBManager settles the promise unless the call throws.
      cbManager.migrate(migrateURL, promise);
    } catch (CouchbaseLiteException e) {
      e.printStackTrace();
      promise.reject(e);
    }
  }

  private Action1<ArrayList> measurementsChanged() {
    return new Action1<ArrayList>() {
      @Override
      public void call(ArrayList arrayList) {
        // The changed list reaches JavaScript as a JSON array string, not as a native array.
        JSONArray arr = new JSONArray(arrayList);
        sendEvent(CBEvent.ON_MEASUREMENTS_CHANGED, arr.toString());
      }
    };
  }

  private void sendEvent(CBEvent type, Object object) {
    // With no active JavaScript instance the event is dropped, because there is nothing to receive
    // it.
    if (!reactContext.hasActiveCatalystInstance()) return;

    // Looked up once and cached for later events.
    if (emitter == null)
      emitter = reactContext.getJSModule(RCTNativeAppEventEmitter.class);

    emitter.emit(type.value(), object);
  }
}
