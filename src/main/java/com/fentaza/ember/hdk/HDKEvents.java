/*
 * Lists the events the HDK reports. Each is paired with a fixed string name that value() returns
 * to code in this package.
 */
package com.fentaza.ember.hdk;

public enum HDKEvents
{
	ON_SCAN_RESULTS("onScanResults"),
	ON_MEASUREMENT_STARTED("onMeasurementStarted"),
	ON_NEW_MEASUREMENT("onNewMeasurement"),
	ON_MEASUREMENT_ERROR("onMeasurementError"),
	ON_BATTERY_CHANGED("onBatteryChanged"),
	ON_WAVEFORM_VALUE("onWaveFormValue"),
	ON_SYSTEM_EXCEPTION("onSystemException"),
	ON_CONNECTION_STATE_CHANGED("onConnectionStateChanged"),
	ON_COUNTER_SENSOR_CHANGED("onRequestSpotInformation"),
	ON_LOW_SIGNALIQ("onLowSignalIQ");

	private String value;

	HDKEvents(String value)
	{
		this.value = value;
	}

	/**
	 * Package-private, so only code in this package can read the string.
	 */
	String value()
	{
		return this.value;
	}
}
