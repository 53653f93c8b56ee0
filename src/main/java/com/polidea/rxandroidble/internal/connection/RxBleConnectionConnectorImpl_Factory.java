package com.polidea.rxandroidble.internal.connection;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleAdapterStateObservable;
import com.polidea.rxandroidble.internal.RxBleRadio;
import com.polidea.rxandroidble.internal.util.RxBleAdapterWrapper;

import dagger.internal.Factory;

import javax.inject.Provider;

import rx.Observable;

public final class RxBleConnectionConnectorImpl_Factory
    implements Factory<RxBleConnectionConnectorImpl> {
  private final Provider<BluetoothDevice> bluetoothDeviceProvider;

  private final Provider<RxBleRadio> rxBleRadioProvider;

  private final Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider;

  private final Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider;

  private final Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider;

  public RxBleConnectionConnectorImpl_Factory(
      Provider<BluetoothDevice> bluetoothDeviceProvider,
      Provider<RxBleRadio> rxBleRadioProvider,
      Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider,
      Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider,
      Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider) {
    this.bluetoothDeviceProvider = bluetoothDeviceProvider;
    this.rxBleRadioProvider = rxBleRadioProvider;
    this.rxBleAdapterWrapperProvider = rxBleAdapterWrapperProvider;
    this.adapterStateObservableProvider = adapterStateObservableProvider;
    this.connectionComponentBuilderProvider = connectionComponentBuilderProvider;
  }

  @Override
  public RxBleConnectionConnectorImpl get() {
    return new RxBleConnectionConnectorImpl(
        bluetoothDeviceProvider.get(),
        rxBleRadioProvider.get(),
        rxBleAdapterWrapperProvider.get(),
        adapterStateObservableProvider.get(),
        connectionComponentBuilderProvider.get());
  }

  public static Factory<RxBleConnectionConnectorImpl> create(
      Provider<BluetoothDevice> bluetoothDeviceProvider,
      Provider<RxBleRadio> rxBleRadioProvider,
      Provider<RxBleAdapterWrapper> rxBleAdapterWrapperProvider,
      Provider<Observable<RxBleAdapterStateObservable.BleAdapterState>> adapterStateObservableProvider,
      Provider<ConnectionComponent.Builder> connectionComponentBuilderProvider) {
    return new RxBleConnectionConnectorImpl_Factory(
        bluetoothDeviceProvider,
        rxBleRadioProvider,
        rxBleAdapterWrapperProvider,
        adapterStateObservableProvider,
        connectionComponentBuilderProvider);
  }
}
