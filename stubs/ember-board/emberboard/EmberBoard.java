/* Stand-in for the Ember board (an MX5 pulse CO-oximetry board behind Bluetooth LE), for tests and the example; see README.md. */
package emberboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fentaza.ember.hdk.HDKGattUtils;

import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * An Ember board in range of the phone, on Robolectric's Bluetooth shadows: it advertises while the phone
 * scans, takes a connection, offers the services of HDKGattUtils, and answers the MX5 commands written to it
 * with the frames of a board whose sensor is on a patient. Everything it does runs on the main looper.
 */
public class EmberBoard {
    static final Map<String, EmberBoard> BOARDS = new HashMap<>();

    private static final int ADVERTISING_INTERVAL = 100;
    private static final int ANSWER_DELAY = 5;
    private static final int POWER_UP_TIME = 200;
    private static final int SPOT_CHECK_TIME = 1000;
    private static final int SENSOR_INITIALIZING = 0x00100000;
    private static final int PULSE_SEARCH = 0x00400000;
    private static final int SENSOR_OFF_PATIENT = 0x00200000;
    private static final int GATT_ERROR = 133;

    /** The board's serial, as its manufacturer-specific advertising data holds it. */
    public static final byte[] SERIAL = {0x4D, 0x58, 0x35, 0x00, 0x12, 0x34};
    public static final byte[] BOARD_SERIAL = {0x12, 0x34, (byte) 0xAB, (byte) 0xCD};
    public static final int BASE_PARAMETERS = 0x605F;
    public static final int EXTENDED_PARAMETERS = 0x0100;
    public static final int SENSOR_SERIAL = 0x00C0FFEE;
    public static final int CABLE_SERIAL = 0x00BEEF01;
    public static final String[] DEVICE_INFORMATION = {"Ember Labs", "HDK-MX5", "4D58-35001234", "1.2.0", "B", "3.4.1"};

    private final String address;
    private final int rssi;
    private final boolean sportsScienceMode;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Handler advertiser = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, byte[]> readable = new HashMap<>();
    private BluetoothGattCharacteristic request;
    private BluetoothGattCharacteristic reply;
    private BluetoothGattCharacteristic power;
    private BluetoothGattCharacteristic batteryLevel;
    private BluetoothGattCharacteristic linkLoss;
    private BluetoothGattCharacteristic immediateAlert;
    private BluetoothGatt gatt;

    private byte[] serial = SERIAL;
    private boolean refusing;
    private int offPatientTime;
    private boolean poweredOn;
    private int battery = 87;
    private int spotCheckMode;
    private long patientSince;
    private int waveformSample;
    private final List<byte[]> commands = new ArrayList<>();
    private final Map<UUID, Byte> alertLevels = new HashMap<>();

    /**
     * A board at address, heard at rssi, offering the Helium profile or, in sports science mode, the SSM one.
     * It starts advertising to the phone of app, whose Bluetooth and location it switches on.
     */
    public EmberBoard(Application app, String address, int rssi, boolean sportsScienceMode) {
        this.address = address;
        this.rssi = rssi;
        this.sportsScienceMode = sportsScienceMode;
        BOARDS.put(address, this);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLocationEnabled(true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Ember");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        buildServices();
        advertise(adapter);
    }

    private void buildServices() {
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService helium = service(sportsScienceMode ? HDKGattUtils.HDK_BLE_HELIUM_SSM_PRIMARY_SVC : HDKGattUtils.HDK_BLE_HELIUM_PRIMARY_SVC);
        request = characteristic(helium, sportsScienceMode ? HDKGattUtils.HDK_BLE_HELIUM_SSM_REQUEST_CHAR : HDKGattUtils.HDK_BLE_HELIUM_REQUEST_CHAR, write);
        reply = characteristic(helium, sportsScienceMode ? HDKGattUtils.HDK_BLE_HELIUM_SSM_REPLY_CHAR : HDKGattUtils.HDK_BLE_HELIUM_REPLY_CHAR, notify);
        power = characteristic(helium, sportsScienceMode ? HDKGattUtils.HDK_BLE_HELIUM_SSM_POWER_CHAR : HDKGattUtils.HDK_BLE_HELIUM_POWER_CHAR, write | read);
        characteristic(helium, HDKGattUtils.HDK_BLE_HELIUM_BT_DEVICE_NAME_CHAR, write | read);
        batteryLevel = characteristic(service(HDKGattUtils.BATTERY_SERVICE), HDKGattUtils.BATTERY_LEVEL, read | notify);
        linkLoss = characteristic(service(HDKGattUtils.HDK_BLE_LINKLOSS_PRIMARY_SVC), HDKGattUtils.HDK_BLE_LINKLOSS_ALERT_LEVEL_CHAR, write | read);
        immediateAlert = characteristic(service(HDKGattUtils.HDK_BLE_IMMEDIATEALERT_PRIMARY_SVC), HDKGattUtils.HDK_BLE_IMMEDIATEALERT_ALERT_LEVEL_CHAR, write);
        BluetoothGattService information = service(HDKGattUtils.DEVICE_INFORMATION_SERVICE);
        String[] strings = {HDKGattUtils.MANUFACTURER_NAME, HDKGattUtils.MODEL_NUM, HDKGattUtils.SERIAL_NUM,
                HDKGattUtils.FIRMWARE_REVISION, HDKGattUtils.HARDWARE_REVISION, HDKGattUtils.SOFTWARE_REVISION};
        for (int i = 0; i < strings.length; i++) {
            readable.put(characteristic(information, strings[i], read).getUuid(), DEVICE_INFORMATION[i].getBytes(StandardCharsets.UTF_8));
        }
        readable.put(characteristic(information, HDKGattUtils.SYSTEM_ID, read).getUuid(), new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08});
        readable.put(characteristic(information, HDKGattUtils.REGULATORY_CERTIFICATION_DATA, read).getUuid(), new byte[]{(byte) 0xFE, 0x00});
        readable.put(characteristic(information, HDKGattUtils.PNP_ID, read).getUuid(), new byte[]{0x01, 0x0D, 0x00, 0x00, 0x00, 0x10, 0x01});
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(HDKGattUtils.CLIENT_CHARACTERISTIC_CONFIG),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    // Flags, the 16-bit service UUID, the manufacturer-specific data with the serial
    private byte[] advertisingData() {
        String service = sportsScienceMode ? HDKGattUtils.HDK_BLE_HELIUM_SSM_PRIMARY_SVC_16bits : HDKGattUtils.HDK_BLE_HELIUM_PRIMARY_SVC_16bits;
        int uuid16 = Integer.parseInt(service.substring(4, 8), 16);
        ByteBuffer data = ByteBuffer.allocate(9 + 2 + serial.length);
        data.put(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) uuid16, (byte) (uuid16 >> 8), (byte) (serial.length + 1), (byte) 0xFF});
        data.put(serial);
        return data.array();
    }

    private void advertise(final BluetoothAdapter adapter) {
        if (gatt == null) {
            ScanRecord record = ScanRecord.parseFromBytes(advertisingData());
            ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        advertiser.postDelayed(() -> advertise(adapter), ADVERTISING_INTERVAL);
    }

    /** The serial that the board advertises from now on. */
    public void setSerial(byte[] serial) {
        this.serial = serial;
    }

    /** The board refuses the phone's connections from now on. */
    public void refuseConnections() {
        refusing = true;
    }

    /** The sensor goes on the patient only millis after the next measurement starts; until then it is off. */
    public void setOffPatientTime(int millis) {
        offPatientTime = millis;
    }

    /** A frame spoiled on the air reaches the phone: an ACK whose checksum doesn't hold. */
    public void sendSpoiledFrame() {
        handler.post(() -> notify(reply, new byte[]{(byte) 0xA1, 0x02, 0x01, 0x00, 0x00, (byte) 0xAF}));
    }

    private void connected(BluetoothGatt newGatt) {
        handler.post(() -> {
            EmberBoardGatt shadow = Shadow.extract(newGatt);
            if (refusing) {
                shadow.getGattCallback().onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = newGatt;
            for (BluetoothGattService service : services) {
                shadow.addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
            shadow.notifyConnection(address);
        });
    }

    byte[] read(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(batteryLevel.getUuid())) {
            return new byte[]{(byte) battery};
        }
        return readable.get(characteristic.getUuid());
    }

    /** The battery's level changes: the board notifies it. */
    public void setBatteryLevel(final int level) {
        handler.post(() -> {
            battery = level;
            notify(batteryLevel, new byte[]{(byte) level});
        });
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /** The last alert level written to the link loss (0x1803) or immediate alert (0x1802) service's Alert Level. */
    public Byte alertLevel(String serviceUuid) {
        return alertLevels.get(UUID.fromString(serviceUuid));
    }

    /** The command packets that the board has taken, in order, without their MX5 framing. */
    public List<byte[]> commands() {
        return commands;
    }

    // A write reaches the board (on the phone's Bluetooth thread)
    void received(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        handler.post(() -> {
            if (characteristic == power) {
                setPower(value[0] == 0x01);
            } else if (characteristic == request) {
                if (poweredOn) {
                    command(value);
                }
            } else if (characteristic == linkLoss || characteristic == immediateAlert) {
                alertLevels.put(characteristic.getService().getUuid(), value[0]);
            }
        });
    }

    private void setPower(boolean on) {
        poweredOn = on;
        handler.removeCallbacksAndMessages(null);
        if (on) {
            // It says it's up with its first ACK
            handler.postDelayed(() -> send(0x01, 0x00), POWER_UP_TIME);
        }
    }

    private void command(byte[] message) {
        int length = message[1] & 0xFF;
        byte[] packet = new byte[length];
        System.arraycopy(message, 2, packet, 0, length);
        if (message.length != length + 4 || message[0] != (byte) 0xA1 || message[length + 3] != (byte) 0xAF
                || message[length + 2] != checksum(packet)) {
            answer(new byte[]{0x02, 0x00});
            return;
        }
        commands.add(packet);
        int command = packet[0] & 0xFF;
        if (command == 0x28) {
            handler.removeCallbacksAndMessages(null);
        }
        if (command != 0x04 && command != 0x09 && command != 0x10 && command != 0x20 && command != 0x21
                && command != 0x28 && command != 0x70 && command != 0x80 && command != 0x81) {
            answer(new byte[]{0x02, 0x01});
            return;
        }
        answer(new byte[]{0x01, packet[0]});
        switch (command) {
            case 0x10:
                answer(parameter(packet[1]));
                break;
            case 0x20:
                report(packet[1], ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
                break;
            case 0x21:
                patientSince = SystemClock.uptimeMillis();
                waveformSample = 0;
                waveform(packet[4] & 0xFF);
                break;
            case 0x70:
                answer(ByteBuffer.allocate(9).put((byte) 0x70).put(BOARD_SERIAL)
                        .putShort((short) EXTENDED_PARAMETERS).putShort((short) BASE_PARAMETERS).array());
                break;
            case 0x80:
                spotCheckMode = packet[1];
                break;
            case 0x81:
                if (spotCheckMode == 1) {
                    handler.postDelayed(() -> send(0x80), SPOT_CHECK_TIME);
                }
                break;
        }
    }

    private void report(final byte parameterId, final int periodicity) {
        handler.postDelayed(() -> {
            send(parameter(parameterId));
            report(parameterId, periodicity);
        }, periodicity);
    }

    private void waveform(final int rate) {
        handler.postDelayed(() -> {
            send(waveformPacket(waveformSample++));
            waveform(rate);
        }, rate);
    }

    // The patient's pulse: a beat every 55 then 65 samples (62.5 Hz); the beat of sample 240 is weak.
    // The sensor initializes for the first 1.5 s of the output, then searches the pulse until 3 s.
    static byte[] waveformPacket(int sample) {
        int phase = sample % 120;
        boolean beat = phase == 0 || phase == 55;
        int sinceBeat = phase < 55 ? phase : phase - 55;
        int value = (int) (20000 * Math.exp(-sinceBeat / 15.0)) - 8000;
        int signalIQ = beat && sample == 240 ? 40 : 100;
        return new byte[]{0x11, (byte) (value >> 8), (byte) value, (byte) ((beat ? 0x80 : 0) | signalIQ)};
    }

    private byte[] parameter(byte parameterId) {
        switch (parameterId) {
            case 0x0C: {
                long time = SystemClock.uptimeMillis() - patientSince - offPatientTime;
                int exception = time < 0 ? SENSOR_OFF_PATIENT : time < 1500 ? SENSOR_INITIALIZING : time < 3000 ? PULSE_SEARCH : 0;
                return ByteBuffer.allocate(6).put((byte) 0x10).put(parameterId).putInt(exception).array();
            }
            case 0x0E:
                return ByteBuffer.allocate(14).put((byte) 0x10).put(parameterId).putShort((short) 3).putShort((short) 0)
                        .putShort((short) 1).putShort((short) BASE_PARAMETERS).putShort((short) BASE_PARAMETERS)
                        .putShort((short) EXTENDED_PARAMETERS).array();
            case 0x5E:
                return ByteBuffer.allocate(18).put((byte) 0x10).put(parameterId).putInt(0).putInt(SENSOR_SERIAL)
                        .putInt(0).putInt(CABLE_SERIAL).array();
            case 0x38:
                return ByteBuffer.allocate(14).put((byte) 0x10).put(parameterId).putShort((short) 1).putShort((short) 42)
                        .putShort((short) 100).putShort((short) 50).putShort((short) 0).putShort((short) 3).array();
            default:
                return ByteBuffer.allocate(10).put((byte) 0x10).put(parameterId).putShort((short) rawValue(parameterId))
                        .putShort((short) 1000).putShort((short) 0).putShort((short) rawExtra(parameterId)).array();
        }
    }

    // What the board sends for a parameter, before the app's scaling
    private static int rawValue(byte parameterId) {
        switch (parameterId) {
            case 0x01: return 975;   // SpO2 97.5 %
            case 0x02: return 62;    // pulse rate
            case 0x03: return 4500;  // perfusion index 4.5
            case 0x04: return 15;    // SpCO 1.5 %
            case 0x05: return 12;    // SpMet 1.2 %
            case 0x07: return 1410;  // SpHb 14.1 g/dl
            case 0x32: return 190;   // SpOC 19.0 ml/dl
            default: return 16;
        }
    }

    private static int rawExtra(byte parameterId) {
        return parameterId == 0x01 ? 900 : parameterId == 0x07 ? 880 : 0;
    }

    private void answer(final byte[] packet) {
        handler.postDelayed(() -> send(packet), ANSWER_DELAY);
    }

    private void send(int... packet) {
        byte[] bytes = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) {
            bytes[i] = (byte) packet[i];
        }
        send(bytes);
    }

    private void send(byte[] packet) {
        byte[] message = new byte[packet.length + 4];
        message[0] = (byte) 0xA1;
        message[1] = (byte) packet.length;
        System.arraycopy(packet, 0, message, 2, packet.length);
        message[packet.length + 2] = checksum(packet);
        message[packet.length + 3] = (byte) 0xAF;
        notify(reply, message);
    }

    private static byte checksum(byte[] packet) {
        int sum = 0;
        for (byte b : packet) {
            sum += b;
        }
        return (byte) sum;
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null) {
            return;
        }
        characteristic.setValue(value);
        EmberBoardGatt shadow = Shadow.extract(gatt);
        shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Lets the phone's main looper, and so the board, run until condition holds; fails after timeoutMillis of
     * real time. Bluetooth's callbacks come on other threads, so it also gives those time.
     */
    public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting for the board");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
