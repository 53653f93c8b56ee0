/*
 * Wraps a BLE scan result as an RxBleDevice. The constructor copies the address, RSSI, name and
 * device from the scan, and builds a serial from the advertising data. Connection calls are passed
 * on to the stored RxBleDevice, while the name and address come from the copies taken at scan
 * time. Equality and hashing use only the serial, so two scan results for the same board compare
 * equal even when their RSSI values differ.
 */
package com.fentaza.ember.hdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fentaza.ember.hdk.utils.HexUtils;
import com.neovisionaries.bluetooth.ble.advertising.ADManufacturerSpecific;
import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.List;

import rx.Observable;

/**
 * EmberDevice
 *
 *
 * This class wraps the HDK object that helps to interact with Ember module
 *
 */
public class EmberDevice implements RxBleDevice
{
  private String        address;
  private String        serial;
  private String        name;
  private boolean       poweredOn;
  /**
   * RSSI captured once at scan time; nothing here refreshes it.
   */
  private int           signalStrength;
  private RxBleDevice   bleDevice;


  public EmberDevice(ScanResult scanResults)
  {
    address = scanResults.getBleDevice().getMacAddress();
    signalStrength = scanResults.getRssi();
    serial = parseScanRecord(scanResults.getScanRecord().getBytes());
    name = scanResults.getBleDevice().getName();

    //Save BLE device
    bleDevice = scanResults.getBleDevice();
  }

  public String getAddress()
  {
    return address;
  }

  public String getSerial()
  {
    return serial;
  }

  public boolean isPoweredOn()
  {
    return poweredOn;
  }

  public int signalStrength()
  {
    return signalStrength;
  }

  @Override
  public Observable<RxBleConnection.RxBleConnectionState> observeConnectionStateChanges()
  {
    // Throws rather than returning null when no device is stored. The same guard appears in
    // getConnectionState and in the deprecated establishConnection.
    if(bleDevice == null)
    {
      throw new IllegalStateException("Not connected");
    }
    return bleDevice.observeConnectionStateChanges();
  }

  @Override
  public RxBleConnection.RxBleConnectionState getConnectionState()
  {
    if(bleDevice == null)
    {
      throw new IllegalStateException("Not connected");
    }
    return bleDevice.getConnectionState();
  }

  @Override
  @Deprecated
  public Observable<RxBleConnection> establishConnection(Context context, boolean autoConnect) {
    if(bleDevice == null)
    {
      throw new IllegalStateException("Not connected");
    }
    return bleDevice.establishConnection(context,autoConnect);
  }

  @Override
  public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
    return bleDevice.establishConnection(autoConnect);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getMacAddress() {
    //Use the address stored from the scan result
    return address;
  }

  @Override
  public BluetoothDevice getBluetoothDevice() {
    return null;
  }

  //Check they have the same serial
  @TargetApi(21)
  @Override
  public boolean equals(Object o)
  {
    if(o==null)
    {
      return false;
    }
    if (!(o instanceof EmberDevice) )
    {
      return false;
    }
    if(o == this)
    {
      return true;
    }
    // The cast is safe after the instanceof check. Serial strings are compared, which matches
    // hashCode, since that also uses only the serial.
    return (((EmberDevice) o).getSerial().equals(getSerial())); //Compare strings
  }

  @Override
  public int hashCode()
  {
    return getSerial().hashCode();
  }

  /**
   * Builds the serial from the first Manufacturer Specific Data structure of the advertising data.
   */
  private String parseScanRecord(byte[] data)
  {
    String serial = "";

    // Parse the value of the advertising data
    ADPayloadParser parser = ADPayloadParser.getInstance();
    List<ADStructure> structures = parser.parse(data);

    // For each AD structure contained in the advertising data
    for (ADStructure structure : structures)
    {
      if (structure instanceof ADManufacturerSpecific)
      {
        // Manufacturer Specific Data (Type 0xFF).
        String manufacturerData = HexUtils.bytesToHex(structure.getData());

        // Splits the hex text after its fourth character: for example, 1a2b3c4d becomes 1a2b-3c4d,
        // which is uppercased to 1A2B-3C4D on return. Text shorter than four characters makes
        // substring throw.
        serial = manufacturerData.substring(0, 4);
        serial += "-";
        serial += manufacturerData.substring(4, manufacturerData.length());
        // Only the first manufacturer-specific structure is used; any later ones are ignored.
        break;
      }
    }

    // If no manufacturer-specific structure was found, the serial stays empty and is returned as
    // it is.
    return serial.toUpperCase();
  }
}
