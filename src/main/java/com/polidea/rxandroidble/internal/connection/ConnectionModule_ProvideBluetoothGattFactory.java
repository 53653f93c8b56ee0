package com.polidea.rxandroidble.internal.connection;

import android.bluetooth.BluetoothGatt;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConnectionModule_ProvideBluetoothGattFactory implements Factory<BluetoothGatt> {
  private final Provider<BluetoothGattProvider> bluetoothGattProvider;

  public ConnectionModule_ProvideBluetoothGattFactory(
      Provider<BluetoothGattProvider> bluetoothGattProvider) {
    this.bluetoothGattProvider = bluetoothGattProvider;
  }

  @Override
  public BluetoothGatt get() {
    return Preconditions.checkNotNull(
        ConnectionModule.provideBluetoothGatt(bluetoothGattProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<BluetoothGatt> create(
      Provider<BluetoothGattProvider> bluetoothGattProvider) {
    return new ConnectionModule_ProvideBluetoothGattFactory(bluetoothGattProvider);
  }

  /**
   * Proxies
   * {@link ConnectionModule#provideBluetoothGatt(BluetoothGattProvider)}.
   */
  public static BluetoothGatt proxyProvideBluetoothGatt(
      BluetoothGattProvider bluetoothGattProvider) {
    return ConnectionModule.provideBluetoothGatt(bluetoothGattProvider);
  }
}
