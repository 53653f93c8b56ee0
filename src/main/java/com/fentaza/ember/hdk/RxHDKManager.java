/*
 * Manages one Bluetooth LE link to a sensor board. It scans for boards that advertise either of
 * two primary services, connects, discovers services and picks the LEGACY or SPORTS_SCIENCE_MODE
 * set of characteristics, then drives the board through a queue of request commands. Commands
 * leave commandQueue one per send attempt, and each accepted reply notification parsed in
 * heliumProfileDidUpdateReply usually releases the next one; a mode-change command forces a 3000
 * ms pause before the next. Replies fan out to publish subjects and single-slot callbacks, while
 * system exceptions and waveforms feed an HRV pipeline. Calls must run in this order: getInstance,
 * scanEmberDevices, connect, initializeHeliumProfile, setBoardPower(true), addParameter,
 * startMeasurement.
 */
package com.fentaza.ember.hdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;

import com.fentaza.ember.hdk.measurement.DesaturationIndex;
import com.fentaza.ember.hdk.measurement.FunctionalSpO2;
import com.fentaza.ember.hdk.measurement.HRV;
import com.fentaza.ember.hdk.measurement.Measurement;
import com.fentaza.ember.hdk.measurement.PerfusionIndex;
import com.fentaza.ember.hdk.measurement.PlethVariabilityIndex;
import com.fentaza.ember.hdk.measurement.PulseRate;
import com.fentaza.ember.hdk.measurement.RRp;
import com.fentaza.ember.hdk.measurement.RespirationRate;
import com.fentaza.ember.hdk.measurement.Sp0C;
import com.fentaza.ember.hdk.measurement.SpC0;
import com.fentaza.ember.hdk.measurement.SpHb;
import com.fentaza.ember.hdk.measurement.SpMet;
import com.fentaza.ember.hdk.measurement.Temperature;
import com.fentaza.ember.hdk.message.Command;
import com.fentaza.ember.hdk.message.HDKMessage;
import com.fentaza.ember.hdk.message.Response;
import com.fentaza.ember.hdk.periodic.BoardInfo;
import com.fentaza.ember.hdk.periodic.SensorInfo;
import com.fentaza.ember.hdk.periodic.SensorSerialNumber;
import com.fentaza.ember.hdk.periodic.SpotInfo;
import com.fentaza.ember.hdk.periodic.SystemException;
import com.fentaza.ember.hdk.periodic.WaveForm;
import com.fentaza.ember.hdk.utils.HDKUtils;
import com.fentaza.ember.hdk.utils.HexUtils;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func9;
import rx.subjects.PublishSubject;

/**
 * This class provides accessor to MX5 sensor board via Helium protocol services.
 * Hdk device detection is done using recommended ScanSettings.
 */
public class RxHDKManager {
    private static final String TAG = "";

    //Threshold to wait for HDK answer in spot check mode
    private static final int SPOTCHECK_OPERATION_MODE_WAIT_TIME = 3000;
    /**
     * Scan results weaker than this many dBm are dropped, so a board seen at -55 passes and one at
     * -72 is filtered out.
     */
    private static final int RSSI_THRESHOLD = -60;

    /**
     * An HRV gets confidence 100 once this many beep values have been collected; HALF_MN_SAMPLES
     * (3750 / 2 = 1875) is the fewest values for which any HRV is built.
     */
    public static final int MAX_SAMPLES = 3750;
    public static final int HALF_MN_SAMPLES = MAX_SAMPLES / 2;

    /**
     * Byte values sent after CONFIGURE_SPOTCHECK_MODE: startContinuous sends the NORMAL value and
     * startSpotCheck sends the SIMPLE value.
     */
    private static final int SPOTCHECK_OPERATION_MODE_NORMAL = 0;
    private static final int SPOTCHECK_OPERATION_MODE_SIMPLE = 1;

    /**
     * A waveform whose signal IQ lies strictly between 0 and this value, and which carries a pulse
     * beep, restarts beep collection in checkSignalRange.
     */
    private static final int HRV_SIGNALIQ_THRESHOLD = 95;

    /**
     * NORMAL runs startContinuous with periodic output; SIMPLE runs startSpotCheck, which reads
     * each parameter once after the board reports data ready.
     */
    public enum OperationMode {NORMAL, SIMPLE}

    /**
     * Stays UNKNOWN until setupCharacteristics finds one of the two primary services.
     */
    public enum ProfileVersion {UNKNOWN, LEGACY, SPORTS_SCIENCE_MODE}

    /**
     * Both fields are static, so they are shared by every instance; getInstance compares against
     * the stored context.
     */
    private static RxHDKManager rxHDKManager;
    private static Context context;
    private RxBleClient rxBleClient;
    private OperationMode currentMode;
    private EmberDevice currentDevice = null;
    /**
     * Completion callback of a pending power-on. It is stored only after the power write succeeds,
     * is called once by the first ACK or the first reply error, and is then cleared.
     */
    private Action1<Throwable> poweredOnAction = null;

    /**
     * Set by connect and null before that. Almost every public method dereferences it, so connect
     * must have emitted first.
     */
    private RxBleConnection rxBleConnection;
    /**
     * PublishSubjects hand items only to subscribers that are present when the item is emitted;
     * nothing is replayed.
     */
    private PublishSubject<Measurement> onMeasurementPublishSubject = PublishSubject.create();
    private PublishSubject<SystemException> onSystemExceptionPublishSubject = PublishSubject.create();
    /**
     * Feeds beep collection for HRV. It is replaced in stopContinuousMeasurement because onError
     * leaves a subject terminated for good.
     */
    private PublishSubject<WaveForm> onWaveForm = PublishSubject.create();
    private PublishSubject<Integer> onLowSignalIQ = PublishSubject.create();
    /**
     * Pending raw command packets in FIFO order. The head is removed only just before its write.
     */
    private ArrayList<byte[]> commandQueue = new ArrayList<>();
    /**
     * True until the first positive ACK after a reset; it gates power-on detection in the reply
     * handler and the error handler.
     */
    private boolean firstReply = true;
    private boolean boardOn = false;
    /**
     * Set when a CONFIGURE_SPOTCHECK_MODE command is written, so the next send attempt waits
     * instead of writing.
     */
    private boolean spotCheckModeWait = false;
    /**
     * True while the mode-change timer runs; every send attempt in that window returns at once.
     */
    private boolean spotCheckModeWaiting = false;
    /**
     * Continuous-mode parameters with their periodicity. Keyed by type, so adding a type again
     * replaces its earlier periodicity.
     */
    private HashMap<Parameter.Type, Measurement> parametersMap = new HashMap<>();
    /**
     * Spot-check parameters, read after SPOTCHECK_DATA_READY. Duplicates are kept, and resetState
     * does not clear this list.
     */
    private ArrayList<Parameter.Type> parametersList = new ArrayList<>();
    private ProfileVersion currentProfileVersion = ProfileVersion.UNKNOWN;
    /**
     * 16-bit advertised service UUIDs; a scan result matching either one is treated as a board.
     */
    private ParcelUuid uuidSSM = ParcelUuid.fromString(HDKGattUtils.HDK_BLE_HELIUM_SSM_PRIMARY_SVC_16bits);
    private ParcelUuid uuid = ParcelUuid.fromString(HDKGattUtils.HDK_BLE_HELIUM_PRIMARY_SVC_16bits);
    private ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
    /**
     * Device information characteristic UUIDs, used both to look up characteristics in
     * setupDeviceInfo and to read them in requestDeviceInfo.
     */
    private UUID manufacturerNameUUID = UUID.fromString(HDKGattUtils.MANUFACTURER_NAME);
    private UUID modelNumberUUID = UUID.fromString(HDKGattUtils.MODEL_NUM);
    private UUID serialNumberUUID = UUID.fromString(HDKGattUtils.SERIAL_NUM);
    private UUID firmwareRevisionUUID = UUID.fromString(HDKGattUtils.FIRMWARE_REVISION);
    private UUID hardwareRevisionUUID = UUID.fromString(HDKGattUtils.HARDWARE_REVISION);
    private UUID softwareRevisionUUID = UUID.fromString(HDKGattUtils.SOFTWARE_REVISION);
    private UUID systemIdUUID = UUID.fromString(HDKGattUtils.SYSTEM_ID);
    private UUID regulatoryCertificationDataUUID = UUID.fromString(HDKGattUtils.REGULATORY_CERTIFICATION_DATA);
    private UUID pnpIdUUID = UUID.fromString(HDKGattUtils.PNP_ID);
    ArrayList<BluetoothGattCharacteristic> deviceInfoCharArray;

    /**
     * Single-slot callbacks: each setter replaces the previous handler, and replies are routed to
     * whichever handler is set when they arrive.
     */
    private Action1<RxBleConnection.RxBleConnectionState> connectionChangedAction;
    private Action1<Throwable> measurementStartedAction;
    private Action1<Integer> batteryChangedAction;
    private Action1<BoardInfo> onBoardInfo;
    private Action1<WaveForm> onMeasurementWaveForm;
    private Action1<SpotInfo> onSpotInfo;
    private Action1<SensorInfo> onSensorInfo;
    private Action1<SensorSerialNumber> onSensorSerialNumber;
    private Action1<PulseRate> onMeasurementPulseRate;

    private Observable<PulseRate> measurementPulseRateObservable;

    /**
     * Created by each continuous start and unsubscribed by resetState.
     */
    private Subscription hrvSubscription;
    /**
     * The one disconnection watcher; each connect unsubscribes the old one before subscribing the
     * new one.
     */
    private Subscription connectionStateSubscription;


    /**
     * The constructor writes itself and its context into the static fields, so the most recently
     * built instance becomes the cached one.
     */
    private RxHDKManager(@NonNull Context context) {
        rxBleClient = RxBleClient.create(context);
        this.rxHDKManager = this;
        this.context = context;
    }

    /**
     * Compares by identity: passing the same Context object returns the cached manager, and any
     * other object builds a new manager that replaces the cache. For example, context A, then B,
     * then A again builds three managers.
     */
    public static RxHDKManager getInstance(@NonNull Context context) {
        if (RxHDKManager.context != context)
            return new RxHDKManager(context);
        else return rxHDKManager;
    }

    /**
     * Runs a low-latency scan while subscribed. It keeps results that pass the signal-strength
     * filter and then the service filter, wraps each one in an EmberDevice and delivers it on the
     * main thread.
     */
    public Observable<EmberDevice> scanEmberDevices() {
        return rxBleClient
                .scanBleDevices(scanSettings, ScanFilter.empty())
                .filter(new Func1<ScanResult, Boolean>() {
                    @Override
                    public Boolean call(ScanResult scanResult) {
                        return scanResult.getRssi() >= RSSI_THRESHOLD;
                    }
                })
                .filter(new Func1<ScanResult, Boolean>() {
                    @Override
                    public Boolean call(ScanResult scanResult) {
                        List<ParcelUuid> serviceUuids = scanResult.getScanRecord().getServiceUuids();
                        // Results with no service UUID list, or an empty one, are dropped; either
                        // the legacy or the SSM UUID is enough to accept a result.
                        return serviceUuids != null
                                && !serviceUuids.isEmpty()
                                && (serviceUuids.contains(uuid)
                                || serviceUuids.contains(uuidSSM));
                    }
                })
                .flatMap(new Func1<ScanResult, Observable<EmberDevice>>() {
                    @Override
                    public Observable<EmberDevice> call(ScanResult scanResult) {
                        return Observable.just(new EmberDevice(scanResult));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stores the connection for all later calls and re-subscribes the disconnection watcher, so
     * losing this connection resets the manager's state.
     */
    public Observable<EmberDevice> connect(@NonNull final EmberDevice emberDevice) {
        return emberDevice.establishConnection(false).observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<RxBleConnection, Observable<EmberDevice>>() {
                    @Override
                    public Observable<EmberDevice> call(RxBleConnection connection) {
                        // Each emitted connection overwrites the field, so the newest connection
                        // is used by every later read and write.
                        rxBleConnection = connection;
                        if (connectionStateSubscription != null) {
                            connectionStateSubscription.unsubscribe();
                        }
                        connectionStateSubscription = emberDevice.observeConnectionStateChanges().subscribe(observeConnectionChanges());
                        return Observable.just(emberDevice);
                    }
                });
    }

    /**
     * Needs connect to have run first and emits false without a connection. Discovery fills the
     * shared characteristic fields in HDKGattUtils, which command writes, power, alerts and
     * battery reads all depend on.
     */
    public Observable<Boolean> initializeHeliumProfile() {

        if (rxBleConnection == null) {
            return Observable.just(false);
        }
        return rxBleConnection.discoverServices().observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<RxBleDeviceServices, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(RxBleDeviceServices bleDeviceServices) {
                        // Setup runs before true is emitted, so a subscriber that receives true
                        // can already use the characteristics and reply notifications.
                        setupCharacteristics(bleDeviceServices);
                        return Observable.just(true);
                    }
                });
    }

    /**
     * Adds a parameter for continuous mode. startContinuous sends only the low 16 bits of
     * periodicity, split high byte first: 1000 becomes 0x03 0xE8, and 70000 (0x11170) becomes 0x11
     * 0x70.
     */
    public void addParameter(Parameter.Type parameterType, int periodicity) throws RuntimeException {
        parametersMap.put(parameterType, new Measurement(parameterType, periodicity));
    }

    /**
     * Adds a parameter for spot-check mode. Each entry, duplicates included, becomes one
     * REQUEST_PARAMETER command after SPOTCHECK_DATA_READY.
     */
    public void addParameter(Parameter.Type parameterType) {
        parametersList.add(parameterType);
    }

    /**
     * Must be set before initializeHeliumProfile, because setupBattery passes the action current
     * at that time to subscribe; a later call does not change the running notification
     * subscription.
     */
    public void onBatteryLevelChanged(Action1<Integer> batteryChangedAction) {
        this.batteryChangedAction = batteryChangedAction;
    }

    /**
     * One-shot read of the characteristic found by setupBattery, converted by
     * HDKUtils.byteToInteger and delivered on the main thread.
     */
    public Observable<Integer> readBatteryLevel() {
        return rxBleConnection.readCharacteristic(HDKGattUtils.charBatteryLevel.getUuid())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(HDKUtils.byteToInteger());
    }

    public void onConnectionStateChanged(Action1<RxBleConnection.RxBleConnectionState> connectionChangedAction) {
        this.connectionChangedAction = connectionChangedAction;
    }

    /**
     * sendCommandFromQueue calls this with null when a REQUEST_SPOTCHECK write succeeds, and with
     * the error when that write fails. Continuous mode queues no REQUEST_SPOTCHECK, so it is not
     * called there.
     */
    public void onStarted(Action1<Throwable> measurementStartedAction) {
        this.measurementStartedAction = measurementStartedAction;
    }

    /**
     * Becomes true on the first ACK after power-on. It becomes false after a successful power-off,
     * after a disconnect, or after a reply error while power-on is pending.
     */
    public boolean isBoardOn() {
        return boardOn;
    }

    public void setBoardPower(boolean on, final Action1<Throwable> onComplete) {
        // Asking for the state the board is already in writes nothing; the callback receives an
        // exception at once.
        if (on == boardOn) {
            String failMessage = "Board is already " + (on ? "on" : "off");
            Log.d(TAG, failMessage);
            onComplete.call(new Exception(failMessage));
            return;
        }

        // A successful write does not yet complete a power-on. The callback is parked in
        // poweredOnAction until heliumProfileDidUpdateReply sees the first ACK or
        // heliumProfileReplyError sees a failure.
        Action1<byte[]> powerOnAction = new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                poweredOnAction = onComplete;
            }
        };

        Observable<byte[]> observable =
                rxBleConnection.writeCharacteristic(HDKGattUtils.charMX5Power.getUuid(), new byte[]{(byte) (on ? 0x01 : 0x00)}).observeOn(AndroidSchedulers.mainThread());

        Action1<Throwable> powerError = new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.d(TAG, "Failed to write to power characteristic");
                throwable.printStackTrace();
                onComplete.call(throwable);
            }
        };

        // Power-off completes on write success. State is reset (queue, parametersMap, firstReply,
        // HRV subscription) before boardOn is cleared and the callback receives null.
        if (!on)
            observable.subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] bytes) {
                    resetState();
                    boardOn = false;
                    onComplete.call(null);
                }
            }, powerError);
        else observable.subscribe(powerOnAction, powerError);
    }

    /**
     * Writes a one-byte level to the characteristic found by setupLinkLoss; the result is only
     * logged, and unlike setImmediateAlert it is not moved to the main thread.
     */
    public void setLinkLoss(boolean on) {
        rxBleConnection.writeCharacteristic(HDKGattUtils.charLinkLoss, new byte[]{(byte) (on ? 0x02 : 0x00)}).subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                Log.d(TAG, "Success writing to linkloss characteristic");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.d(TAG, "Failed to write to linkloss characteristic");
            }
        });
    }

    /**
     * Writes a one-byte level to the characteristic found by setupImmediateAlert, observed on the
     * main thread; the outcome is only logged and not reported to the caller.
     */
    public void setImmediateAlert(boolean on) {
        rxBleConnection.writeCharacteristic(HDKGattUtils.charImmediateAlert, new byte[]{(byte) (on ? 0x02 : 0x00)})
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.d(TAG, "Success writing to immediate alert characteristic ");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.d(TAG, "Failed to write to immediate alert characteristic");
                    }
                });
    }

    public void setLineFrequency(int lineFrequency) {
        // 50 maps to 0x00, and any other value, such as 60, maps to 0x01.
        byte[] command = {Command.CONFIGURE_LINE_FREQUENCY, (byte) (lineFrequency == 50 ? 0x00 : 0x01)};
        commandQueue.add(command);
        sendCommandFromQueue();
    }

    public ProfileVersion profileVersion() {
        return currentProfileVersion;
    }

    /**
     * Returns a DeviceInfo object with data read from device information service.
     *
     * @return an {@link Observable<DeviceInfo>}
     */
    public Observable<DeviceInfo> requestDeviceInfo() {
        // zip waits for one value from each of the nine reads before building one DeviceInfo; an
        // error in any read ends the stream with that error. The first six values are decoded as
        // text and the last three as hex.
        return Observable.zip(rxBleConnection.readCharacteristic(manufacturerNameUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(modelNumberUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(serialNumberUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(firmwareRevisionUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(hardwareRevisionUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(softwareRevisionUUID).flatMap(HDKUtils.deviceInfoString()),
                rxBleConnection.readCharacteristic(systemIdUUID).flatMap(HexUtils.bytesToHex()),
                rxBleConnection.readCharacteristic(regulatoryCertificationDataUUID).flatMap(HexUtils.bytesToHex()),
                rxBleConnection.readCharacteristic(pnpIdUUID).flatMap(HexUtils.bytesToHex()),

                new Func9<String, String, String, String, String, String, String, String, String, DeviceInfo>() {
                    @Override
                    public DeviceInfo call(String manufacturerName, String modelNumber, String serialNumber, String firmwareRevision, String hardwareRevision, String softwareRevision, String systemId, String regulatoryCertificationData, String pnpId) {
                        return new DeviceInfo(manufacturerName, modelNumber, serialNumber, firmwareRevision, hardwareRevision, softwareRevision, systemId, regulatoryCertificationData, pnpId);
                    }
                });
    }

    /**
     * Must have added parameters for the mode previously.
     *
     * @param currentMode mode to start measuring in
     * @throws RuntimeException parameters of desired type have not been added.
     */
    public void startMeasurement(OperationMode currentMode) {
        // The mode is stored before starting so stopContinuousMeasurement can check it;
        // startContinuous checks parametersMap, while startSpotCheck checks parametersList.
        this.currentMode = currentMode;
        if (currentMode == OperationMode.NORMAL) {
            startContinuous();
        } else startSpotCheck();
    }

    /**
     * Stops continuous mode measurement of board, resets parameter map and clears command queue.
     *
     * @throws RuntimeException operation mode different than continuous mode.
     */
    public void stopContinuousMeasurement() throws RuntimeException {
        // currentMode is also null after resetState, so calling stop a second time, or after a
        // disconnect, throws IllegalStateException.
        if (currentMode != OperationMode.NORMAL) {
            throw new IllegalStateException("Can't stop simple mode measurement");
        }
        // Pending commands are discarded so the cancel command is the next one sent.
        commandQueue.clear();
        byte[] stopMeasureCommand = new byte[]{Command.CANCEL_ALL_PERIODIC_OUTPUT};
        commandQueue.add(stopMeasureCommand);
        sendCommandFromQueue();
        resetState();
        // onError ends every beep collector subscribed in collectBeeps; the new subject lets later
        // waveforms and a later continuous start work again.
        onWaveForm.onError(new Error("Stop"));
        onWaveForm = PublishSubject.create();

    }

    /**
     * Called for each parsed waveform packet, before the waveform is pushed to onWaveForm for HRV
     * collection.
     */
    public void setOnWaveFormValue(Action1<WaveForm> action) {
        this.onMeasurementWaveForm = action;
    }

    public Observable<Measurement> onNewMeasurement() {
        // Items the subscriber has not requested are dropped instead of buffered; nothing emitted
        // before subscription is delivered.
        return onMeasurementPublishSubject.onBackpressureDrop();
    }

    public Observable<SystemException> onSystemException() {
        return onSystemExceptionPublishSubject.onBackpressureDrop();
    }

    public Observable<Integer> onLowSignalIQ() {
        return onLowSignalIQ.onBackpressureDrop();
    }

    /**
     * Reads information about the hardware that is currently connected.
     * Uses a command queue, to fit in with other commands used in this class.
     *
     * @param action Action to perform when information is read from the board.
     */
    public void requestBoardInfo(Action1<BoardInfo> action) {
        // The answer arrives as a BOARDINFO reply and goes to onBoardInfo. Only the latest action
        // is kept, so two overlapping requests both report to the second action.
        byte[] request = {Command.REQUEST_BOARDINFO};
        commandQueue.add(request);
        this.onBoardInfo = action;
        sendCommandFromQueue();
    }

    /**
     * Reads information about the hardware that is currently connected.
     * Uses a command queue, to fit in with other commands used in this class.
     *
     * @param action Action to perform when information is read from the board.
     */
    public void requestSensorInfo(Action1<SensorInfo> action) {
        // The answer comes back as a PARAMETER_PACKET carrying the SENSOR_INFORMATION id, which
        // notifyParameter routes to onSensorInfo.
        byte[] request = {Command.REQUEST_PARAMETER, Parameter.Type.SENSOR_INFORMATION.getParameterId()};
        commandQueue.add(request);
        this.onSensorInfo = action;
        sendCommandFromQueue();
    }

    /**
     * Allows setting the handler for requestSpotInfo response
     * @param action Action to perform when information is read from the board.
     */
    public void setRequestSpotInfo(Action1<SpotInfo> action) {
        // SpotInfo packets come from the periodic SPOT_CHECK output that startContinuous
        // configures at a periodicity of 1000.
        this.onSpotInfo = action;
    }

    /**
     * Reads information about the hardware that is currently connected.
     * Uses a command queue, to fit in with other commands used in this class.
     *
     * @param action Action to perform when information is read from the board.
     */
    public void requestSensorSerialNumber(Action1<SensorSerialNumber> action) {
        byte[] request = {Command.REQUEST_PARAMETER, Parameter.Type.SENSOR_SERIAL_NUMBER.getParameterId()};
        commandQueue.add(request);
        this.onSensorSerialNumber = action;
        sendCommandFromQueue();
    }

    /**
     * Each discovered service is matched independently. Legacy and SSM are exclusive for one
     * service, but if both services exist, the one iterated later overwrites the shared
     * characteristics and currentProfileVersion.
     */
    private void setupCharacteristics(RxBleDeviceServices bleDeviceServices) {
        for (BluetoothGattService service : bleDeviceServices.getBluetoothGattServices()) {
            if (service.getUuid().equals(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_PRIMARY_SVC))) {
                setupLegacy(service);
            } else if (service.getUuid().equals(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_SSM_PRIMARY_SVC))) {
                setupSSM(service);
            }
            if (service.getUuid().equals(UUID.fromString(HDKGattUtils.BATTERY_SERVICE))) {
                setupBattery(service);
            }
            if (service.getUuid().equals(UUID.fromString(HDKGattUtils.DEVICE_INFORMATION_SERVICE))) {
                setupDeviceInfo(service);
            }
            if (service.getUuid().equals(UUID.fromString(HDKGattUtils.HDK_BLE_LINKLOSS_PRIMARY_SVC))) {
                setupLinkLoss(service);
            }
            if (service.getUuid().equals(UUID.fromString(HDKGattUtils.HDK_BLE_IMMEDIATEALERT_PRIMARY_SVC))) {
                setupImmediateAlert(service);
            }
        }
    }

    private void setupLegacy(BluetoothGattService service) {
        currentProfileVersion = ProfileVersion.LEGACY;
        // These HDKGattUtils fields are static and shared; every later command, power write and
        // reply subscription uses whatever was assigned here last.
        HDKGattUtils.charReply = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_REPLY_CHAR));
        HDKGattUtils.charRequest = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_REQUEST_CHAR));
        HDKGattUtils.charMX5Power = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_POWER_CHAR));
        HDKGattUtils.charBtDeviceName = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_BT_DEVICE_NAME_CHAR));

        // Reply notifications are the path through which board answers enter. Without this
        // subscription, the queue would advance only when a public method calls
        // sendCommandFromQueue.
        rxBleConnection.setupNotification(HDKGattUtils.charReply.getUuid()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(retrieveNotificationValue())
                .subscribe(heliumProfileDidUpdateReply(), heliumProfileReplyError());
    }

    private void setupSSM(BluetoothGattService service) {
        currentProfileVersion = ProfileVersion.SPORTS_SCIENCE_MODE;
        HDKGattUtils.charReply = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_SSM_REPLY_CHAR));
        HDKGattUtils.charRequest = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_SSM_REQUEST_CHAR));
        HDKGattUtils.charMX5Power = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_SSM_POWER_CHAR));
        HDKGattUtils.charBtDeviceName = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_HELIUM_BT_DEVICE_NAME_CHAR));

        rxBleConnection.setupNotification(HDKGattUtils.charReply.getUuid()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(retrieveNotificationValue())
                .subscribe(heliumProfileDidUpdateReply(), heliumProfileReplyError());
    }

    private void setupLinkLoss(BluetoothGattService service) {
        HDKGattUtils.charLinkLoss = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_LINKLOSS_ALERT_LEVEL_CHAR));
    }

    private void setupImmediateAlert(BluetoothGattService service) {
        HDKGattUtils.charImmediateAlert = service.getCharacteristic(UUID.fromString(HDKGattUtils.HDK_BLE_IMMEDIATEALERT_ALERT_LEVEL_CHAR));
    }

    private void setupBattery(BluetoothGattService service) {
        HDKGattUtils.charBatteryLevel = service.getCharacteristic(UUID.fromString(HDKGattUtils.BATTERY_LEVEL));

        // The notification subscription uses whichever batteryChangedAction is set at this moment;
        // errors are only logged.
        rxBleConnection.setupNotification(HDKGattUtils.charBatteryLevel.getUuid())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(retrieveNotificationValue())
                .flatMap(HDKUtils.byteToInteger())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(batteryChangedAction, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.d(TAG, "Got battery change error " + throwable.toString());
                    }
                });
    }

    /**
     * Only stores the characteristics; requestDeviceInfo reads by UUID and does not use these
     * fields.
     */
    private void setupDeviceInfo(BluetoothGattService service) {
        HDKGattUtils.manufacturerName = service.getCharacteristic(manufacturerNameUUID);
        HDKGattUtils.modelNumber = service.getCharacteristic(modelNumberUUID);
        HDKGattUtils.serialNumber = service.getCharacteristic(serialNumberUUID);
        HDKGattUtils.firmwareRevision = service.getCharacteristic(firmwareRevisionUUID);
        HDKGattUtils.hardwareRevision = service.getCharacteristic(hardwareRevisionUUID);
        HDKGattUtils.softwareRevision = service.getCharacteristic(softwareRevisionUUID);
        HDKGattUtils.systemId = service.getCharacteristic(systemIdUUID);
        HDKGattUtils.regulatoryCertificationData = service.getCharacteristic(regulatoryCertificationDataUUID);
        HDKGattUtils.pnpId = service.getCharacteristic(pnpIdUUID);
    }

    /**
     * setupNotification emits an Observable of the notification stream; this identity function
     * lets flatMap flatten it into the byte arrays themselves.
     */
    private Func1<Observable<byte[]>, Observable<byte[]>> retrieveNotificationValue() {
        return new Func1<Observable<byte[]>, Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call(Observable<byte[]> observable) {
                return observable;
            }
        };
    }

    private void startSpotCheck() throws RuntimeException {
        // Spot check needs the list filled by addParameter(type); addParameter(type, periodicity)
        // fills only the map used by continuous mode.
        if (parametersList.isEmpty()) {
            throw new IllegalStateException("Cannot start measurement with no parameters");
        }

        // The mode command goes first, so sendCommandFromQueue pauses 3000 ms before writing the
        // waveform configuration that follows it.
        commandQueue.add(new byte[]{Command.CONFIGURE_SPOTCHECK_MODE, (byte) SPOTCHECK_OPERATION_MODE_SIMPLE});
        commandQueue.add(WaveForm.defaultWaveFormMode());
        commandQueue.add(WaveForm.defaultPeriodicConfiguration());
        // The write result of this command is reported through measurementStartedAction; the
        // values are requested later, on SPOTCHECK_DATA_READY.
        byte[] startmeasure = new byte[]{Command.REQUEST_SPOTCHECK};
        commandQueue.add(startmeasure);
        sendCommandFromQueue();

    }

    private void startContinuous() throws RuntimeException {
        // Continuous mode needs the map filled by addParameter(type, periodicity); the spot-check
        // list does not count here.
        if (parametersMap.isEmpty()) {
            throw new IllegalStateException("Cannot start measurement with no parameters");
        }

        commandQueue.add(new byte[]{Command.CONFIGURE_SPOTCHECK_MODE, (byte) SPOTCHECK_OPERATION_MODE_NORMAL});
        // SPOT_CHECK output at periodicity 1000 is added on every start, and the map key keeps it
        // from appearing twice; resetState removes it again.
        parametersMap.put(Parameter.Type.SPOT_CHECK,
                new Measurement(Parameter.Type.SPOT_CHECK, 1000));
        commandQueue.add(WaveForm.defaultWaveFormMode());
        commandQueue.add(WaveForm.defaultPeriodicConfiguration());
        // One four-byte command per entry: command, parameter id, high byte, low byte. HashMap
        // iteration order is unspecified, so the parameters go out in no fixed order.
        for (Map.Entry<Parameter.Type, Measurement> mapEntry : parametersMap.entrySet()) {
            byte[] command =
                    new byte[]{
                            Command.CONFIGURE_PERIODIC_PERIODIC_OUTPUT,
                            mapEntry.getKey().getParameterId(),
                            (byte) ((mapEntry.getValue().periodicity() & 0xff00) >> 8),
                            (byte) (mapEntry.getValue().periodicity() & 0xff)};
            commandQueue.add(command);
        }
        // The HRV pipeline subscribes before any command is sent, so system exceptions that arrive
        // soon after are not missed by the PublishSubject.
        hrvSubscription = generateHRVFromWaveForm().subscribe(new Action1<HRV>() {
            @Override
            public void call(HRV hrv) {
                onMeasurementPublishSubject.onNext(hrv);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
        sendCommandFromQueue();
    }

    /**
     * Each reply is parsed, dispatched by its type, and then usually releases the next queued
     * command.
     */
    private Action1<byte[]> heliumProfileDidUpdateReply() {
        return new Action1<byte[]>() {
            @Override
            public void call(byte[] replyData) {
                HDKMessage response = new HDKMessage();
                try {
                    // Data that fails to parse is logged and dropped without advancing the queue.
                    response.setMessageData(replyData);
                } catch (IllegalArgumentException illegalArgumentException) {
                    Log.d(TAG, String
                            .format(
                                    Locale.getDefault(),
                                    "Invalid reply with data %s",
                                    HexUtils.bytesToHex(replyData)));
                    return;
                }
                switch (response.getResponseType()) {
                    case ACK: {
                        // Only the first positive ACK after a reset marks the board on and
                        // releases a pending power-on; later ACKs just let the queue advance.
                        if (response.isACK() && firstReply) {
                            firstReply = false;
                            boardOn = true;
                            if (poweredOnAction != null) {
                                poweredOnAction.call(null);
                                poweredOnAction = null;
                            }
                        }
                    }
                    break;
                    case PARAMETER_PACKET: {
                        try {
                            // Parameter parsers that read past the end of short data throw
                            // ArrayIndexOutOfBoundsException, which is logged here; the queue
                            // still advances.
                            notifyParameter(response);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            Log.d(TAG, "Failed to process measurement data " + e.getMessage());
                        }
                    }
                    break;
                    case WAVEFORM_PACKET: {
                        try {
                            // If parsing or the waveform handler throws, the waveform is logged
                            // and is not pushed to the HRV stream.
                            WaveForm waveForm = new WaveForm(response.getMessageData());
                            onMeasurementWaveForm.call(waveForm);
                            onWaveForm.onNext(waveForm);

                        } catch (Exception e) {
                            Log.d(TAG, "Failed to process waveform " + e.toString());
                        }
                    }
                    break;
                    case BOARDINFO: {
                        try {
                            BoardInfo info = new BoardInfo(response.getMessageData());
                            onBoardInfo.call(info);
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to process boardinfo");
                            e.printStackTrace();
                        }
                    }
                    break;
                    // The programming replies are only logged: an end lets the queue advance, but
                    // an error returns before the queue step.
                    case PROGRAMMING_ENDED: {
                        Log.i(TAG, "Got" + Response.PROGRAMMING_ENDED.name());
                    }
                    break;
                    case PROGRAMMING_ERROR: {
                        Log.i(TAG, "Got" + Response.PROGRAMMING_ERROR.name());
                        return;
                    }
                    // NAK, PROGRAMMING_ERROR, SPOTCHECK_WINDOW_EXPIRED and SPOTCHECK_ABORT return
                    // before the queue step, so the remaining commands wait for another send
                    // trigger.
                    case NAK: {
                        Log.d(TAG, String.format("Got NAK with type %s", response.getNakType().name()));
                        return;
                    }
                    case SPOTCHECK_DATA_READY: {
                        Log.d(TAG, "Got " + Response.SPOTCHECK_DATA_READY.name());
                        // Only queues the cancel and read commands; the break then reaches
                        // sendCommandFromQueue, which sends the first of them.
                        requestParametersForSimpleSpotCheck();
                    }
                    break;
                    case SPOTCHECK_WINDOW_EXPIRED: {
                        Log.i(TAG, "Got " + Response.SPOTCHECK_WINDOW_EXPIRED.name());
                        return;
                    }
                    case SPOTCHECK_ABORT: {
                        Log.i(TAG, "Got " + Response.SPOTCHECK_ABORT.name());
                        return;
                    }
                }
                // One send attempt per accepted reply is what paces the queue to the board's
                // answers.
                sendCommandFromQueue();
            }
        };

    }

    /**
     * Disconnections are left to observeConnectionChanges. Any other error arriving before the
     * first reply fails a pending power-on and clears boardOn.
     */
    private Action1<Throwable> heliumProfileReplyError() {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.d(TAG, "Got reply error " + throwable.toString());
                if (throwable instanceof BleDisconnectedException) {
                    return;
                }
                if (firstReply && poweredOnAction != null) {
                    boardOn = false;
                    poweredOnAction.call(throwable);
                    poweredOnAction = null;
                }
            }
        };
    }

    /**
     * The parameter id at index 1 of the command packet selects the type, and each type is parsed
     * from the message data. Measurements go to onMeasurementPublishSubject, system exceptions go
     * to their own subject, and info types go to single-slot callbacks whose exceptions are caught
     * here.
     */
    private void notifyParameter(HDKMessage parameterValueData) {
        switch (Parameter.Type.getParameterType(parameterValueData.getCommandPacket()[1])) {

            case RESPIRATION_RATE: {
                RespirationRate respirationRate = new RespirationRate(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(respirationRate);
            }
            break;
            case RRP: {
                RRp rRp = new RRp(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(rRp);
            }
            break;

            case PERFUSION_INDEX: {
                PerfusionIndex perfusionIndex = new PerfusionIndex(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(perfusionIndex);
            }
            break;
            case SPC0: {
                SpC0 spC0 = new SpC0(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(spC0);
            }
            break;
            case SPMET: {
                SpMet spMet = new SpMet(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(spMet);
            }
            break;
            case SPHB: {
                SpHb spHb = new SpHb(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(spHb);
            }
            break;
            case FUNCTIONAL_SPO2: {
                FunctionalSpO2 spO2 = new FunctionalSpO2(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(spO2);
            }
            break;
            case PULSE_RATE: {
                PulseRate pulseRate = new PulseRate(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(pulseRate);
            }
            break;
            case TEMPERATURE: {
                Temperature temperature = new Temperature(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(temperature);
            }
            break;
            // These values drive pulse detection in generateHRVFromWaveForm.
            case SYSTEM_EXCEPTIONS: {
                SystemException systemException = new SystemException(parameterValueData.getMessageData());
                onSystemExceptionPublishSubject.onNext(systemException);
            }
            break;
            case DESATURATION_INDEX: {
                DesaturationIndex desaturationIndex = new DesaturationIndex(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(desaturationIndex);
            }
            break;
            case SP0C: {
                Sp0C sp0C = new Sp0C(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(sp0C);
            }
            break;
            case PLETH_VARIABLITY_INDEX: {
                PlethVariabilityIndex plethVariabilityIndex = new PlethVariabilityIndex(parameterValueData.getMessageData());
                onMeasurementPublishSubject.onNext(plethVariabilityIndex);
            }
            break;

            case SENSOR_INFORMATION:
                try {
                    SensorInfo sensorInfo = new SensorInfo(parameterValueData.getMessageData());
                    onSensorInfo.call(sensorInfo);

                } catch (Exception e) {
                    Log.d(TAG, "Failed to process sensor info: " + e);
                }
                break;

            case SPOT_CHECK:
                try {
                    SpotInfo spotInfo = new SpotInfo(parameterValueData.getMessageData());
                    onSpotInfo.call(spotInfo);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to process sensor info: " + e);
                }
                break;
            case SENSOR_SERIAL_NUMBER:
                try {
                    SensorSerialNumber sensorSerialNumber = new SensorSerialNumber(parameterValueData.getMessageData());
                    onSensorSerialNumber.call(sensorSerialNumber);
                } catch (Exception e) {
                    Log.d(TAG, "Failed to process sensor serial: " + e);
                }
                break;
            // BOARD_FAILURE and SENSOR_ID packets are accepted but produce no event.
            case BOARD_FAILURE:
                break;
            case SENSOR_ID:
                break;


            // Unknown ids are only logged as hex.
            default: {
                Log.d(TAG, HexUtils.bytesToHex(parameterValueData.getMessageData()));
            }
        }
    }

    /**
     * Sends at most one command per call. Example with startSpotCheck: the first call writes the
     * mode command and sets spotCheckModeWait; the next call starts a 3000 ms timer; the timer's
     * call writes the waveform mode; later replies release the rest.
     */
    private void sendCommandFromQueue() {
        if (commandQueue.isEmpty() || spotCheckModeWaiting) {
            return;
        }
        // The head is only looked at here, so during the wait it stays queued as the first
        // command.
        final HDKMessage command = new HDKMessage(commandQueue.get(0));
        if (spotCheckModeWait) {
            // The board takes the next command once its operation mode has changed: wait without holding this thread
            spotCheckModeWait = false;
            spotCheckModeWaiting = true;
            Observable.timer(SPOTCHECK_OPERATION_MODE_WAIT_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long tick) {
                            spotCheckModeWaiting = false;
                            sendCommandFromQueue();
                        }
                    });
            return;
        }
        // Marks the mode change so that the command after it is delayed.
        if (command.getCommandPacket()[0] == Command.CONFIGURE_SPOTCHECK_MODE) {
            spotCheckModeWait = true;
        }
        // Removed before the write, so a failed write is not retried.
        commandQueue.remove(0);
        rxBleConnection.writeCharacteristic(HDKGattUtils.charRequest.getUuid(), command.getMessageData())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        Log.d(TAG, "Write success: " + HexUtils.bytesToHex(bytes));
                        // Only REQUEST_SPOTCHECK reports success or failure to
                        // measurementStartedAction; other writes are only logged on success.
                        if (command.getCommandPacket()[0] == Command.REQUEST_SPOTCHECK) {
                            if (measurementStartedAction != null) measurementStartedAction.call(null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (command.getCommandPacket()[0] == Command.REQUEST_SPOTCHECK) {
                            if (measurementStartedAction != null) measurementStartedAction.call(throwable);
                        }
                    }
                });
    }

    /**
     * These commands are queued, not sent; the caller's queue step sends them. The cancel command
     * goes first so periodic output stops before the reads.
     */
    private void requestParametersForSimpleSpotCheck() {
        byte[] freezeBufferCommand = new byte[]{Command.CANCEL_ALL_PERIODIC_OUTPUT};
        commandQueue.add(freezeBufferCommand);
        for (Parameter.Type type : parametersList) {
            byte[] getParameterCommand = new byte[]{Command.REQUEST_PARAMETER, type.getParameterId()};
            commandQueue.add(getParameterCommand);
        }
    }

    /**
     * Clears per-measurement state. It keeps parametersList, boardOn, currentProfileVersion and
     * the connection, and it does not touch the spot-check wait flags.
     */
    private void resetState() {
        if (hrvSubscription != null && !hrvSubscription.isUnsubscribed()) {
            hrvSubscription.unsubscribe();
        }
        currentMode = null;
        parametersMap.clear();
        firstReply = true;
        commandQueue.clear();
        currentDevice = null;
    }


    /**
     * On DISCONNECTED the board is marked off and the queue, parameters, mode and HRV subscription
     * are reset; the other connection states are ignored.
     */
    private Action1<RxBleConnection.RxBleConnectionState> observeConnectionChanges() {
        return new Action1<RxBleConnection.RxBleConnectionState>() {
            @Override
            public void call(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
                if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    boardOn = false;
                    resetState();
                }
            }
        };
    }

    /**
     * Maps each system exception to its value and drops repeats. A pair where SensorInitializing
     * is followed by PulseSearch starts beep collection; lists of collected beeps then become HRV
     * values, of which consecutive repeats are dropped.
     */
    private Observable<HRV> generateHRVFromWaveForm() {
        return onSystemException().map(new Func1<SystemException, SystemException.Exception>() {
            @Override
            public SystemException.Exception call(SystemException exception) {
                return exception.value();
            }
        }).distinctUntilChanged().buffer(2, 1)
                .flatMap(new Func1<List<SystemException.Exception>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(List<SystemException.Exception> exceptions) {
                        SystemException.Exception exceptionOne = exceptions.get(0);
                        // The last element is used instead of index 1 because the final buffer at
                        // completion can hold a single value.
                        SystemException.Exception exceptionTwo = exceptions.get(exceptions.size() - 1);
                        return Observable.just(exceptionOne == SystemException.Exception.SensorInitializing
                                && exceptionTwo == SystemException.Exception.PulseSearch);
                    }
                })
                .map(collectBeeps())
                .flatMap(new Func1<Observable<ArrayList<Integer>>, Observable<HRV>>() {
                    @Override
                    public Observable<HRV> call(final Observable<ArrayList<Integer>> arrayListObservable) {
                        return arrayListObservable.flatMap(new Func1<ArrayList<Integer>, Observable<HRV>>() {
                            @Override
                            public Observable<HRV> call(ArrayList<Integer> integers) {
                                // No HRV is built below 1875 collected beeps. From 1875 an HRV is
                                // built, and from 3750 its confidence is set to 100.
                                if (integers.size() < HALF_MN_SAMPLES) {
                                    return null;
                                } else {
                                    HRV hrv = new HRV(integers);
                                    if (integers.size() >= MAX_SAMPLES) {
                                        hrv.setConfidence(100);
                                    }
                                    return Observable.just(hrv);
                                }
                            }
                        });
                    }
                })
                .filter(new Func1<HRV, Boolean>() {
                    @Override
                    public Boolean call(HRV hrv) {
                        return hrv != null;
                    }
                })
                .distinctUntilChanged(new Func2<HRV, HRV, Boolean>() {
                    @Override
                    public Boolean call(HRV hrv, HRV hrv2) {
                        return hrv.value() == hrv2.value();
                    }
                });
    }

    /**
     * For a true signal, subscribes to the onWaveForm subject current at that moment. A later
     * detection adds another collector, and earlier collectors run until that subject terminates.
     */
    private Func1<Boolean, Observable<ArrayList<Integer>>> collectBeeps() {
        return new Func1<Boolean, Observable<ArrayList<Integer>>>() {
            @Override
            public Observable<ArrayList<Integer>> call(Boolean signalFound) {
                if (!signalFound) {
                    return Observable.empty();
                } else {
                    Log.i(TAG, "Pulse was found, start collecting data");
                    return onWaveForm.onBackpressureBuffer()
                            .flatMap(checkSignalRange())
                            .scan(new ArrayList<Integer>(), collectBeepData());
                }
            }
        };
    }

    private Func1<WaveForm, Observable<WaveForm>> checkSignalRange() {
        return new Func1<WaveForm, Observable<WaveForm>>() {
            @Override
            public Observable<WaveForm> call(WaveForm waveForm) {
                // A waveform with IQ 80 and a pulse beep triggers a reset; IQ 0, IQ 95 and above,
                // or no pulse beep all pass through unchanged.
                if (waveForm.signalIQAV() < HRV_SIGNALIQ_THRESHOLD && waveForm.signalIQAV() > 0 && waveForm.pulseBeep() > 0) {
                    Log.i(TAG, "Signal quality " + waveForm.signalIQAV() + " below threshold, reset");
                    onLowSignalIQ.onNext(waveForm.signalIQAV());
                    // The null value is the reset marker that collectBeepData turns into an empty
                    // list.
                    return Observable.just(null);
                } else return Observable.just(waveForm);
            }
        };
    }

    /**
     * A null restarts the count with a fresh empty list, a WaveForm appends its pulseBeep value,
     * and any other object is logged and leaves the list as it is.
     */
    private Func2<ArrayList<Integer>, Object, ArrayList<Integer>> collectBeepData() {
        return new Func2<ArrayList<Integer>, Object, ArrayList<Integer>>() {
            @Override
            public ArrayList<Integer> call(ArrayList<Integer> integers, Object obj) {
                if (obj == null) {
                    return new ArrayList<>();
                }
                if (obj instanceof WaveForm) {
                    WaveForm wf = (WaveForm) obj;
                    integers.add(wf.pulseBeep());
                    return integers;
                } else {
                    Log.d(TAG, obj.toString());
                    return integers;
                }
            }
        };
    }
}
