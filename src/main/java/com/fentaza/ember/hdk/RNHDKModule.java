/*
 * Exposes a Bluetooth sensor manager, the RxHDKManager singleton, to React Native JavaScript as a
 * native module. JavaScript calls arrive through the @ReactMethod methods, which forward to the
 * manager and settle a Promise from its Rx callbacks or from a plain callback. Data pushed by the
 * device flows the other way, through listeners registered once in the constructor, each turning a
 * value into a WritableMap and passing it to sendEvent. Scanning fills the devices map by address
 * and connect looks addresses up there, so a device must have been reported by scanDevices before
 * it can be connected. The connection subscription also serves as the "connected" flag that gates
 * the link-loss, alert and line-frequency setters.
 */
package com.fentaza.ember.hdk;

import android.util.Log;

import com.fentaza.ember.hdk.measurement.Measurement;
import com.fentaza.ember.hdk.periodic.SensorInfo;
import com.fentaza.ember.hdk.periodic.SensorSerialNumber;
import com.fentaza.ember.hdk.periodic.SpotInfo;
import com.fentaza.ember.hdk.periodic.SystemException;
import com.fentaza.ember.hdk.periodic.WaveForm;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.polidea.rxandroidble.RxBleConnection;

import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.functions.Action1;

import static com.fentaza.ember.hdk.HDKEvents.*;

final class RNHDKModule extends ReactContextBaseJavaModule {

    /**
     * Shared singleton obtained with the application context, so every module instance drives the
     * same manager.
     */
    private RxHDKManager rxHDKManager;

    /**
     * Current scan; scanDevices stops it before replacing it.
     */
    private Subscription scanSubscription;
    /**
     * Subscription to the connect stream; while it is non-null and not unsubscribed the module
     * treats a device as connected, which gates setLinkLoss, setImmediateAlert and
     * setLineFrequency.
     */
    private Subscription connectionSubscription;
    /**
     * State listener for the most recently connected device; the old one is unsubscribed before a
     * new one is attached, so only one stream emits ON_CONNECTION_STATE_CHANGED.
     */
    private Subscription connectionStateSubscription;
    /**
     * Devices seen while scanning, keyed by address; a repeated result for the same address
     * overwrites the earlier entry, and nothing here removes entries, so an address from an
     * earlier scan stays connectable.
     */
    private HashMap<String, EmberDevice> devices;

    /**
     * Also the module name JavaScript uses, through getName.
     */
    private final static String TAG = "HDKManager";
    private ReactApplicationContext reactContext;
    /**
     * Resolved lazily in sendEvent the first time an event is sent while a JavaScript instance is
     * active.
     */
    private RCTNativeAppEventEmitter emitter;

    RNHDKModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // Listeners are wired once here rather than per call; the Subscriptions returned for new
        // measurements, system exceptions and low signal are not stored, so nothing in this class
        // ends them.
        rxHDKManager = RxHDKManager.getInstance(reactContext.getApplicationContext());
        rxHDKManager.onStarted(measurementStarted());
        rxHDKManager.onBatteryLevelChanged(onBatteryChanged());
        rxHDKManager.onNewMeasurement().subscribe(onNewMeasurement());
        rxHDKManager.onSystemException().subscribe(onSystemException());
        rxHDKManager.setOnWaveFormValue(onWaveForm());
        rxHDKManager.setRequestSpotInfo(onRequestSpotInformation());
        rxHDKManager.onLowSignalIQ().subscribe(onLowSignalIQ());
        devices = new HashMap<>();

    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        for (Parameter.Type type : Parameter.Type.values()) {
            constants.put(type.toString(), (int) type.getParameterId());
        }
        return constants;
    }

    @ReactMethod
    public void scanDevices() {
        // Each result is stored before it is emitted, so an address JavaScript receives in
        // ON_SCAN_RESULTS can be passed straight to connect.
        Action1<EmberDevice> onScanResult = new Action1<EmberDevice>() {
            @Override
            public void call(EmberDevice emberDevice) {
                devices.put(emberDevice.getAddress(), emberDevice);

                WritableMap map = Arguments.createMap();
                map.putString("address", emberDevice.getAddress());
                map.putString("name", emberDevice.getName());
                map.putString("serial", emberDevice.getSerial());
                sendEvent(ON_SCAN_RESULTS, map);
            }
        };
        // Scan errors are only logged; JavaScript receives no event for them.
        Action1<Throwable> onScanError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.d(TAG, throwable.toString());
            }
        };

        // Stopping first keeps at most one scan subscription alive; otherwise a repeated call
        // would leave the earlier scan emitting duplicate results.
        stopScanning();
        scanSubscription = rxHDKManager.scanEmberDevices()
                .subscribe(onScanResult, onScanError);
    }

    @ReactMethod
    public void stopScanning() {
        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
        }
    }

    @ReactMethod
    public void connect(String address, final Promise promise) {
        // Rejects at once with "Device not found" when no scan has recorded this address.
        if (!devices.containsKey(address)) {
            promise.reject("Device not found");
            return;
        }
        EmberDevice device = devices.get(address);

        // disconnect and the setters rely on this stored subscription, so it must be assigned from
        // the subscribe result rather than kept local.
        connectionSubscription = rxHDKManager.connect(device)
                .subscribe(new Action1<EmberDevice>() {
            @Override
            public void call(EmberDevice emberDevice) {
                // Replacing the listener on each connection emission prevents a previous device's
                // state stream from also emitting events.
                if (connectionStateSubscription != null) {
                    connectionStateSubscription.unsubscribe();
                }
                connectionStateSubscription = emberDevice.observeConnectionStateChanges()
                        .subscribe(new Action1<RxBleConnection.RxBleConnectionState>() {
                            @Override
                            public void call(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                                // Each of the four RxAndroidBle states is forwarded as its name
                                // string under ON_CONNECTION_STATE_CHANGED.
                                switch (rxBleConnectionState) {
                                    case CONNECTING:
                                        sendEvent(ON_CONNECTION_STATE_CHANGED, "CONNECTING");
                                        break;
                                    case CONNECTED:
                                        sendEvent(ON_CONNECTION_STATE_CHANGED, "CONNECTED");
                                        break;
                                    case DISCONNECTED:
                                        sendEvent(ON_CONNECTION_STATE_CHANGED, "DISCONNECTED");
                                        break;
                                    case DISCONNECTING:
                                        sendEvent(ON_CONNECTION_STATE_CHANGED, "DISCONNECTING");
                                        break;
                                }
                            }
                        });

                // Resolves with an empty string once the connect stream emits a device, after the
                // state listener is in place.
                promise.resolve("");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Dropping the subscription on error makes the setters that check it stop treating
                // the device as connected.
                if (!connectionSubscription.isUnsubscribed()) {
                    connectionSubscription.unsubscribe();
                }
                promise.reject(throwable);
            }
        });
    }

    @ReactMethod
    public void disconnect() {
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            connectionSubscription.unsubscribe();
        }
    }

    @ReactMethod
    public void addParameter(int key, int value) {
        // The int is narrowed to a byte before lookup, so values outside -128 to 127 wrap, for
        // example 300 becomes 44; ids from getConstants fit and round-trip unchanged.
        Parameter.Type type = Parameter.Type.getParameterType( (byte) key);
        rxHDKManager.addParameter(type, value);
    }

    @ReactMethod
    public void startMeasurement(final Promise promise) {
        // Resolves null as soon as startMeasurement returns without throwing; only
        // RuntimeExceptions are turned into a rejection, and readings arrive later as
        // ON_NEW_MEASUREMENT events.
        try {
            rxHDKManager.startMeasurement(RxHDKManager.OperationMode.NORMAL);
            promise.resolve(null);
        } catch (RuntimeException e) {
            Log.d(TAG, e.toString());
            promise.reject(e);
        }
    }

	@ReactMethod
    public void initializeHeliumProfile(final Promise promise) {
        rxHDKManager.initializeHeliumProfile().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                if (!success) {
                    promise.reject("No connected device");
                    return;
                }
                promise.resolve(null);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                promise.reject(throwable);
            }
        });
    }

    @ReactMethod
    public void setBoardPower(boolean value, final Promise promise) {
        // The manager reports through one callback: a null Throwable counts as success and
        // resolves true, anything else rejects.
        rxHDKManager.setBoardPower(value, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                //This is a little messy. What's the right way to communicate results back to the javascript if it was a success
                if(error != null) {
                    promise.reject(error);
                    return;
                }
                promise.resolve(true);
            }
        });
    }

    @ReactMethod
    public void stopMeasurement() {
        rxHDKManager.stopContinuousMeasurement();
    }

    /**
     * Registered as the manager's start callback; the payload is the event's own value string, so
     * listeners receive no error detail.
     */
    private Action1<Throwable> measurementStarted() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                //Even if there is an error in rxHDK, I will still send this event
                sendEvent(ON_MEASUREMENT_STARTED, ON_MEASUREMENT_STARTED.value());
            }
        };
    }

    /**
     * Each measurement becomes a map of value, confidence, the parameter type's enum name and the
     * exception code.
     */
    private Action1<Measurement> onNewMeasurement() {
        return new Action1<Measurement>() {
            @Override
            public void call(Measurement measurement) {
                WritableMap map = Arguments.createMap();
                map.putDouble("value", measurement.value());
                map.putDouble("confidence", measurement.confidence());
                map.putString("type", measurement.parameterType().name());
                map.putInt("exception", measurement.exception());
                sendEvent(ON_NEW_MEASUREMENT, map);
            }
        };
    }

    /**
     * Builds a listener that sends the error's toString under ON_MEASUREMENT_ERROR.
     */
    private Action1<Throwable> onMeasurementError() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                sendEvent(ON_MEASUREMENT_ERROR, error.toString());
            }
        };
    }

    /**
     * Only the exception's bitValue is forwarded, under the key "bitValue".
     */
    private Action1<SystemException> onSystemException() {
        return new Action1<SystemException>() {
            @Override
            public void call(SystemException exception) {
                WritableMap map = Arguments.createMap();
                map.putInt("bitValue", exception.bitValue());
                sendEvent(ON_SYSTEM_EXCEPTION, map);
            }
        };
    }

    @ReactMethod
    public void readBatteryLevel(final Promise promise) {
        rxHDKManager.readBatteryLevel().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                promise.resolve(integer);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                promise.reject(throwable);
            }
        });
    }

    private Action1<Integer> onBatteryChanged() {
        return new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                WritableMap map = Arguments.createMap();
                map.putInt("battery", integer);
                sendEvent(ON_BATTERY_CHANGED, map);
            }
        };
    }

    /**
     * One event per waveform value, carrying only the auto-scaled sample under "value".
     */
    private Action1<WaveForm> onWaveForm() {
        return new Action1<WaveForm>() {
            @Override
            public void call(WaveForm waveForm) {
                WritableMap map = Arguments.createMap();
                map.putInt("value", waveForm.autoScaleValue());
                sendEvent(ON_WAVEFORM_VALUE, map);
            }
        };
    }

    /**
     * Forwards the integer from the low-signal stream under "value" in ON_LOW_SIGNALIQ.
     */
    private Action1<Integer> onLowSignalIQ() {
        return new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                WritableMap map = Arguments.createMap();
                map.putInt("value", integer);
                sendEvent(ON_LOW_SIGNALIQ, map);
            }
        };
    }

    @ReactMethod
    public void requestModelName(final Promise promise) {
        // The model name comes from the manager's profile version, not from the device; any
        // version other than the two checked resolves the empty string.
        String modelName = "";

        if(rxHDKManager.profileVersion() == RxHDKManager.ProfileVersion.LEGACY) {
            modelName = "Unlimited Model";
        } else if(rxHDKManager.profileVersion() == RxHDKManager.ProfileVersion.SPORTS_SCIENCE_MODE) {
            modelName = "Sports Science Model";
        }
        promise.resolve(modelName);
    }

    @ReactMethod
    public void requestDeviceInformation(final Promise promise) {
        // Resolves with all nine device information strings, keyed by the accessor names; errors
        // are logged and reject the promise.
        Action1<DeviceInfo> onNext = new Action1<DeviceInfo>() {
            @Override
            public void call(DeviceInfo deviceInfo) {
                WritableMap map = Arguments.createMap();
                map.putString("manufacturerName", deviceInfo.manufacturerName());
                map.putString("modelNumber", deviceInfo.modelNumber());
                map.putString("serialNumber", deviceInfo.serialNumber());
                map.putString("firmwareRevision", deviceInfo.firmwareRevision());
                map.putString("hardwareRevision", deviceInfo.hardwareRevision());
                map.putString("softwareRevision", deviceInfo.softwareRevision());
                map.putString("systemId", deviceInfo.systemId());
                map.putString("regulatoryCertificationData", deviceInfo.regulatoryCertificationData());
                map.putString("pnpId", deviceInfo.pnpId());
                promise.resolve(map);
            }
        };
        Action1<Throwable> onError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.d(TAG, throwable.toString());
                promise.reject(throwable);
            }
        };
        rxHDKManager.requestDeviceInfo()
                .subscribe(onNext, onError);
    }

    @ReactMethod
    public void requestSensorInformation(final Promise promise) {
        Action1<SensorInfo> onNext = new Action1<SensorInfo>() {
            @Override
            public void call(SensorInfo sensorInfo) {
                // The integer sensor fields are copied first, then both parameter lists are
                // converted to string arrays.
                WritableMap map = Arguments.createMap();
                map.putInt("type", sensorInfo.sensorType());
                map.putInt("family", sensorInfo.sensorFamily());
                map.putInt("algorithm", sensorInfo.sensorAlgorithmType());
                map.putInt("params", sensorInfo.sensorParameters());
                map.putInt("availableParams", sensorInfo.sensorAvailableParameters());
                map.putInt("extAvailableParams", sensorInfo.sensorExtendedAvailableParameters());

                // build array of available parameters
                WritableArray availableParams = Arguments.createArray();
                for (int i = 0; i < sensorInfo.availableParametersArray().size(); i++) {
                    Parameter.Type param = sensorInfo.availableParametersArray().get(i);
                    // Uses the same toString as the getConstants keys, so JavaScript can compare
                    // these names with the constants directly.
                    availableParams.pushString(param.toString());
                }

                // build array of extended available parameters
                WritableArray extAvailableParams = Arguments.createArray();
                for (int i = 0; i < sensorInfo.extAvailableParametersArray().size(); i++) {
                    Parameter.Type param = sensorInfo.extAvailableParametersArray().get(i);
                    extAvailableParams.pushString(param.toString());
                }
                // The keys "avaiableParamsArray" and "extAvaiableParamsArray" are spelled exactly
                // as JavaScript must read them.
                map.putArray("avaiableParamsArray", availableParams);
                map.putArray("extAvaiableParamsArray", extAvailableParams);
                promise.resolve(map);
            }
        };
        // The manager takes a single success callback here rather than an Rx stream.
        rxHDKManager.requestSensorInfo(onNext);
    }

    @ReactMethod
    public void requestSensorSerial(final Promise promise) {
        // Resolves a map with both the sensor and cable serial numbers as ints.
        Action1<SensorSerialNumber> onSuccess = new Action1<SensorSerialNumber>() {
            @Override
            public void call(SensorSerialNumber sensorSerialNumber) {
                WritableMap map = Arguments.createMap();
                map.putInt("sensorSerialNumber", sensorSerialNumber.sensorSerialNumber());
                map.putInt("cableSerialNumber", sensorSerialNumber.cableSerialNumber());
                promise.resolve(map);
            }
        };
        rxHDKManager.requestSensorSerialNumber(onSuccess);
    }

    @ReactMethod
    public void setLinkLoss(boolean value) {
        // A call made while no connection subscription is active is ignored without reporting
        // anything back.
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            rxHDKManager.setLinkLoss(value);
        }
    }

    @ReactMethod
    public void setImmediateAlert(boolean value) {
        // Same connection check as setLinkLoss.
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            rxHDKManager.setImmediateAlert(value);
        }
    }

    @ReactMethod
    public void setLineFrequency(int value) {
        // Same connection check; the int is passed to the manager unchanged.
        if (connectionSubscription != null && !connectionSubscription.isUnsubscribed()) {
            rxHDKManager.setLineFrequency(value);
        }
    }

    private void sendEvent(HDKEvents event, Object params) {
        // Events raised while no JavaScript instance is active are dropped, not queued.
        if (!reactContext.hasActiveCatalystInstance()) {
            return;
        }
        // The emitter is looked up once and then reused for every later event.
        if (emitter == null) {
            emitter = reactContext.getJSModule(RCTNativeAppEventEmitter.class);
        }
        emitter.emit(event.value(), params);
    }

    private Action1<SpotInfo> onRequestSpotInformation() {
        // Each spot info becomes ON_COUNTER_SENSOR_CHANGED with the remaining and total counts on
        // the sensor.
        return new Action1<SpotInfo>() {
            @Override
            public void call(SpotInfo spotInfo) {
                WritableMap map = Arguments.createMap();
                map.putInt("counterSensor", spotInfo.countRemainingOnSensor());
                map.putInt("totalCountSensor", spotInfo.totalCountOnSensor());
                sendEvent(ON_COUNTER_SENSOR_CHANGED, map);
            }
        };
    }

    @Override
    public String getName() {
        return TAG;
    }
}
