package com.fentaza.ember.hdk.periodic;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class stores an exception thrown by the system if any.
*/
public class SystemException {
    private int exceptionBitValue;

    public SystemException(byte[] stream)  throws IndexOutOfBoundsException {
        // This is a big-endian 32-bit bit set at bytes 4-7, so the stream needs at least 8 bytes.
        exceptionBitValue = ByteBuffer.wrap(stream, 4, 4).getInt();
    }

	/**
	* 
	* This function returns the exception thrown as <code>Exception</code>
	* 
	* @see Exception
	*
	* @return Exception thrown by the system
	*/
    public Exception value() {
        // The lookup needs an exact match, and every constant but None is a single bit. So any
        // value with two or more bits set returns null: 0x81 (NoCableConnected plus
        // NoSensorConnected) gives null. Zero gives None. To test single flags, use bitValue().
        return Exception.exception(exceptionBitValue);
    }
	
	/**
	* 
	* Returns the exception thrown as <code>int</code>
	* 
	* @return Exception thrown by the system as <code>int</code>
	*/
    public int bitValue() {
        return exceptionBitValue;
    }
    
	/**
     * This enum contains different fault conditions of the system.
    */
    public enum Exception {
		/**
		* No error
		* */
		None(0),
		/**
		* Cable is not connected
		* */
		NoCableConnected(1),
		/**
		* Cable life expired
		* */
		CableLifeExpired(2),
		/**
		* Cable is not compatible
		* */
		IncompatibleCable(4),
		/**
		* Cable is not recognized
		* */
		UnrecognizedCable(8),
		/**
		* Cable type is defective
		* */
		DefectiveCable(16),
		/**
		* Cable type is near expiration date
		* */
		CableNearExpiration(32),
		/**
		* Reserved 1
		* */
		Reserved1(64),
		/**
		* No sensor connected
		* */
		NoSensorConnected(128),
		/**
		* Sensor expired
		* */
		SensorLifeExpired(256),
		/**
		* Imcompatible sensor
		 */
		IncompatibleSensor(512),
		/**
		* Unrecognized sensor
		 */
		UnrecognizedSensor(1024),
		/**
		* Defective sensor
		*/
		DefectiveSensor(2048),
		/**
		* Check cable and sensor connection
		*/
		CheckCableAndSensorFault(4096),
		/**
		* Reserved 2
		*/
		Reserved2(8192),
		/**
		* Sensor is near its expiration date
		*/
		SensorNearExpiration(16384),
		/**
		* No detected adhesive sensor
		*/
		NoAdhesiveSensor(32768),
		/**
		* Adhesive sensor life expired
		*/
		AdhesiveSensorLifeExpired(65536),
		/**
		* Incompatible adhesive sensor
		*/
		IncompatibleAdhesiveSensor(131072),
		/**
		* Unrecognized adhesive sensor
		*/
		UnrecognizedAdhesiveSensor(262144),
		/**
		* Defective adhesive sensor
		*/
		DefectiveAdhesiveSensor(524288),
		/**
		* Sensor initializing
		*/
		SensorInitializing(1048576),
		/**
		* Sensor off patient
		*/
		SensorOffPatient(2097152),
		/**
		* Pulse serach
		*/
		PulseSearch(4194304),
		/**
		* Interference detected
		*/
		InterferenceDetected(8388608),
		/**
		* Low perfusion index
		*/
		LowPerfusionIndex(16777216),
		/**
		* Demo mode
		*/
		DemoMode(33554432),
		/**
		* Adhesive near expiration date
		*/
		AdhesiveNearExpiration(67108864),
		/**
		* Reserved 3
		*/
		Reserved3(134217728),
		/**
		* Check sensor connection
		*/
		CheckSensorConnection(268435456),
		/**
		* SpO2 only mode
		*/
		SpO2OnlyMode(536870912),
		/**
		* Reserved 4
		*/
		Reserved4(1073741824),
		/**
		* Reserved 5
		*/
		Reserved5(0x80000000);

		private static Map<Integer, Exception> valuesMap = new HashMap<Integer, Exception>();

		static {
			for (Exception type : Exception.values()) valuesMap.put(type.value(), type);
		}

		/**
		 * 0x80000000 is a legal int literal equal to Integer.MIN_VALUE. So Reserved5 matches what
		 * getInt() returns when only the top bit is set.
		 */
		Exception(int bitValue) { exceptionBitValue = bitValue; }

		private Integer exceptionBitValue;

		public int value() {
			return exceptionBitValue;
		}

		static public Exception exception(int bitValue) {
			// The int is boxed for the lookup. HashMap compares Integer keys by value, so boxing
			// does not affect the match.
			return valuesMap.get(bitValue);
		}
    }
}
