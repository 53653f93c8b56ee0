package com.fentaza.ember.hdk.periodic;

import java.nio.ByteBuffer;

/**
 * 
 * This class stores information sent by the sensor reader
 * about the sensor and cable serial number.
*/ 
public class SensorSerialNumber {
    private int sensorSerialNumber;
    private int cableSerialNumber;
	
	public SensorSerialNumber(byte[] stream) throws Exception {
		// Both fields are big-endian 32-bit at bytes 8-11 and 16-19, so the stream needs at least
		// 20 bytes. Bytes 12-15 are skipped. A serial with its top bit set reads as a negative
		// int.
		sensorSerialNumber = ByteBuffer.wrap(stream, 8, 4).getInt();
		cableSerialNumber = ByteBuffer.wrap(stream, 16, 4).getInt();
	}
	
	/**
	* 
	* This function returns the sensor serial number
	* 
	* @return Sensor's serial number 
	*/

    public int sensorSerialNumber() {
        return sensorSerialNumber;
    }
	
	/**
	* 
	* This function returns the cable serial number
	* 
	* @return Cable's serial number 
	*/
    public int cableSerialNumber() {
        return cableSerialNumber;
    }
}
