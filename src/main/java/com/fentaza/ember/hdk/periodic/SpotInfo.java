package com.fentaza.ember.hdk.periodic;

import java.nio.ByteBuffer;

/**
 * 
 * This class stores spot info information.
*/
public class SpotInfo {
	private short mode;
	private short remainingCredits;
	private short totalCountSensor;
	private short progressBar;
	private short state;
	private short retryWindows;

	public SpotInfo(byte[] stream) throws IndexOutOfBoundsException {
		// Six big-endian signed shorts are read from bytes 4 to 15, so the stream needs at least
		// 16 bytes. A field of 0x8000 or more comes back negative.
		mode = ByteBuffer.wrap(stream, 4, 2).getShort();
		remainingCredits = ByteBuffer.wrap(stream, 6, 2).getShort();
		totalCountSensor = ByteBuffer.wrap(stream, 8, 2).getShort();
		progressBar = ByteBuffer.wrap(stream, 10, 2).getShort();
		state = ByteBuffer.wrap(stream, 12, 2).getShort();
		retryWindows = ByteBuffer.wrap(stream, 14, 2).getShort();
	}

	/**
	* 
	* This function returns the current count remaining on the sensor
	* 
	* @return Current count remaining on the sensor 
	*/
	public short countRemainingOnSensor() {
		return remainingCredits;
	}

	/**
	* 
	* This function returns the total count on the sensor
	* 
	* @return Total count on the sensor 
	*/
	public short totalCountOnSensor () {
		return totalCountSensor;
	}

	/**
	* 
	* This function returns the sensor mode.
	* 
	* @return Sensor mode 
	*/
	public short modeOnSensor () {
		return mode;
	}
	
	/**
	* 
	* This function returns progress bar
	* 
	* @return Progress bar
	*/
	public short progressBarOnSensor() {
		return progressBar;
	}

	/**
	* 
	* This function returns the state on the sensor.
	* 
	* @return Sensor state
	*/
	public short stateOnSensor() {
		return state;
	}
	
	/**
	* 
	* This function returns spot retry windows on sensor.
	* 
	* @return Spot check's retry windows on sensor
	*/
	public short retryWindowsOnSensor () {
		return retryWindows;
	}
}
