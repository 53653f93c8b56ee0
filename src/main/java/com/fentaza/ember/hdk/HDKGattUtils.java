/*
 * Collects the GATT service and characteristic UUID strings the HDK uses, grouped by service,
 * along with static slots for characteristic objects. UUIDs ending in 0000-1000-8000-00805f9b34fb
 * follow the Bluetooth base UUID form, so their 16-bit part is the standard assigned number, for
 * example 180F for the Battery Service and 2A19 for Battery Level. The BluetoothGattCharacteristic
 * fields are static and mutable, so one set of values is shared by every caller in the process.
 * They start as null until code assigns them.
 */
package com.fentaza.ember.hdk;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * HDKGattUtils
 *
 * GATT service and characteristic UUIDs used by the HDK
 *
 */
public class HDKGattUtils
{
    // Ember Service
    public static final String HDK_BLE_HELIUM_PRIMARY_SVC = "F0007703-0451-4000-B000-000000000000";
    /**
     * The same 7703 short id as the primary service above, written in the base UUID form.
     */
    public static final String HDK_BLE_HELIUM_PRIMARY_SVC_16bits = "00007703-0000-1000-8000-00805f9b34fb";
    public static final String HDK_BLE_HELIUM_REQUEST_CHAR = "F0001DEE-0451-4000-B000-000000000000";
    public static final String HDK_BLE_HELIUM_POWER_CHAR = "F0001D94-0451-4000-B000-000000000000";
    public static final String HDK_BLE_HELIUM_REPLY_CHAR = "F0005AAD-0451-4000-B000-000000000000";
    public static final String HDK_BLE_HELIUM_BT_DEVICE_NAME_CHAR = "0000AB79-0000-1000-8000-00805f9b34fb";

    /**
     * These slots belong to the service above, and the trailing comments give the direction of
     * each one. Being static, any assignment replaces the value for all users at once.
     */
    public static BluetoothGattCharacteristic charRequest; // Sending commands to the mP
    public static BluetoothGattCharacteristic charReply; // Receiving packets from the mP
    public static BluetoothGattCharacteristic charBtDeviceName; // Sending mP the BT stack friendly name
    public static BluetoothGattCharacteristic charMX5Power;

    // Battery Service
    public static final String BATTERY_SERVICE       = "0000180F-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL         = "00002A19-0000-1000-8000-00805f9b34fb";
    public static BluetoothGattCharacteristic charBatteryLevel;

    // Link Loss Alert
    public static final String HDK_BLE_LINKLOSS_PRIMARY_SVC = "00001803-0000-1000-8000-00805f9b34fb";
    public static final String HDK_BLE_LINKLOSS_ALERT_LEVEL_CHAR = "00002A06-0000-1000-8000-00805f9b34fb";

    public static BluetoothGattCharacteristic charLinkLoss;

    // Immediate Alert
    public static final String HDK_BLE_IMMEDIATEALERT_PRIMARY_SVC = "00001802-0000-1000-8000-00805f9b34fb";
    /**
     * Same UUID as HDK_BLE_LINKLOSS_ALERT_LEVEL_CHAR, because both services use the standard Alert
     * Level characteristic (2A06). The service UUID has to be used to tell the two apart.
     */
    public static final String HDK_BLE_IMMEDIATEALERT_ALERT_LEVEL_CHAR = "00002A06-0000-1000-8000-00805f9b34fb";

    public static BluetoothGattCharacteristic charImmediateAlert;

    // System State Monitor
    public static final String HDK_BLE_HELIUM_SSM_PRIMARY_SVC = "F000EBFA-0451-4000-B000-000000000000";
    /**
     * Base UUID form of the EBFA short id from the SSM service above.
     */
    public static final String HDK_BLE_HELIUM_SSM_PRIMARY_SVC_16bits = "0000EBFA-0000-1000-8000-00805f9b34fb";
    public static final String HDK_BLE_HELIUM_SSM_REQUEST_CHAR = "F000FCF2-0451-4000-B000-000000000000";
    public static final String HDK_BLE_HELIUM_SSM_REPLY_CHAR = "F0009F09-0451-4000-B000-000000000000";
    public static final String HDK_BLE_HELIUM_SSM_POWER_CHAR = "F000E079-0451-4000-B000-000000000000";

    // Device Information Service
    public static final String DEVICE_INFORMATION_SERVICE           = "0000180A-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Device Information characteristics, one for each DeviceInfo field, in the same set
     * of nine.
     */
    public static final String MANUFACTURER_NAME                    = "00002A29-0000-1000-8000-00805f9b34fb";
    public static final String MODEL_NUM                            = "00002A24-0000-1000-8000-00805f9b34fb";
    public static final String SERIAL_NUM                           = "00002A25-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION                    = "00002A26-0000-1000-8000-00805f9b34fb";
    public static final String HARDWARE_REVISION                    = "00002A27-0000-1000-8000-00805f9b34fb";
    public static final String SOFTWARE_REVISION                    = "00002A28-0000-1000-8000-00805f9b34fb";
    public static final String SYSTEM_ID                            = "00002A23-0000-1000-8000-00805f9b34fb";
    public static final String REGULATORY_CERTIFICATION_DATA        = "00002A2A-0000-1000-8000-00805f9b34fb";
    public static final String PNP_ID                               = "00002A50-0000-1000-8000-00805f9b34fb";

    //Device Information
    public static BluetoothGattCharacteristic manufacturerName;
    public static BluetoothGattCharacteristic modelNumber;
    public static BluetoothGattCharacteristic serialNumber;
    public static BluetoothGattCharacteristic hardwareRevision;
    public static BluetoothGattCharacteristic firmwareRevision;
    public static BluetoothGattCharacteristic softwareRevision;
    public static BluetoothGattCharacteristic systemId;
    public static BluetoothGattCharacteristic regulatoryCertificationData;
    public static BluetoothGattCharacteristic pnpId;

    /**
     * The Client Characteristic Configuration descriptor (2902), which is written to turn on
     * notifications or indications for a characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805F9B34FB";

    // non-instantiable constructor
    private HDKGattUtils()
    {
        // Throws even when called through reflection, so no instance can be created.
        throw new IllegalAccessError("Non-instantiable class.");
    }
}
