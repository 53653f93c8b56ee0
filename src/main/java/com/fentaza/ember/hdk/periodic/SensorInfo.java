package com.fentaza.ember.hdk.periodic;

import com.fentaza.ember.hdk.Parameter;
import com.fentaza.ember.hdk.Parameter.Type;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class stores sensor information.
*/ 
public class SensorInfo {
	
	/**
	 * These are the raw signed 16-bit codes and are not mapped to the enums below. An unlisted
	 * code is kept as is.
	 */
	private short sensorType;
	private short sensorFamily;
	private short sensorAlgorithmType;
	private short sensorParameters;
	private short sensorAvailableParameters;
	private short sensorExtendedAvailableParameters;
	
	public SensorInfo(byte[] stream) throws Exception {
		// Six big-endian shorts are read from bytes 4 to 15, so the stream needs at least 16 bytes
		// or wrap throws IndexOutOfBoundsException. Bytes 0-3 are not read.
		sensorType = ByteBuffer.wrap(stream, 4, 2).getShort();
		sensorFamily = ByteBuffer.wrap(stream, 6, 2).getShort();
		sensorAlgorithmType = ByteBuffer.wrap(stream, 8, 2).getShort();
		sensorParameters = ByteBuffer.wrap(stream, 10, 2).getShort();
		sensorAvailableParameters = ByteBuffer.wrap(stream, 12, 2).getShort();
		sensorExtendedAvailableParameters = ByteBuffer.wrap(stream, 14, 2).getShort();
	}
	
	/**
	* 
	* This function returns sensor type.
	*
	* @see SensorType
	* 
	* @return Sensor type 
	*/
	public short sensorType() {
		return sensorType;
	}
	
	/**
	* 
	* This function returns sensor family.
	* 
	* @see SensorFamily
	* 
	* @return Sensor family 
	*/
	public short sensorFamily() {
		return sensorFamily;
	}
	
	/**
	* 
	* This function returns the sensor algorithm type.
	* 
	* @see SensorAlgorithm
	* 
	* @return Sensor algorithm type
	*/
	public short sensorAlgorithmType() {
		return sensorAlgorithmType;
	}
	
	/**
	* 
	* This function returns sensor parameters.
	* 
	* @return Sensor parameters
	*/
	public short sensorParameters() {
		return sensorParameters;
	}
	
	/**
	* 
	* This function returns available sensor parameters.
	* 
	* @see Parameter
	* 
	* @return Available sensor parameters
	*/
	public short sensorAvailableParameters() {
		return sensorAvailableParameters;
	}
	
	/**
	* 
	* This function returns extended available sensor parameters.
	* 
	* @see Parameter
	* 
	* @return Extended available sensor parameters
	*/
	public short sensorExtendedAvailableParameters() {
		return sensorExtendedAvailableParameters;
	}

	/**
	* 
	* This function retrieves available parameters.
	* 
	* @return The list of available parameters in the sensor
	*/
	public ArrayList<Type> availableParametersArray() {
		// A new list is built on each call, in the order of the checks below. A mask of zero gives
		// an empty list, and bits with no matching constant are dropped.
		ArrayList<Type> availableParameters = new ArrayList<>();
		
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_FUNCTIONAL_SPO2) != 0)
			availableParameters.add(Type.FUNCTIONAL_SPO2);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_PULSE_RATE) != 0)
			availableParameters.add(Type.PULSE_RATE);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_PERFUSION_INDEX) != 0)
			availableParameters.add(Type.PERFUSION_INDEX);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_SPCO) != 0)
			availableParameters.add(Type.SPC0);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_SPMET) != 0)
			availableParameters.add(Type.SPMET);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_SPHB) != 0)
			availableParameters.add(Type.SPHB);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_SPOC) != 0)
			availableParameters.add(Type.SP0C);
		if((sensorAvailableParameters & Parameter.BASE_PARAMETER_PLETH_VARIABILITY_INDEX) != 0)
			availableParameters.add(Type.PLETH_VARIABLITY_INDEX);
		
		return availableParameters;
	}

	/**
	* 
	* This function retrieves available extended parameters.
	* 
	* @return The list of available extended parameters in the sensor
	*/
	public ArrayList<Type> extAvailableParametersArray () {
		// Only the RRP bit is decoded. Any other set bit in the extended mask is ignored.
		ArrayList<Type> extAvailableParameters = new ArrayList<>();

		if((sensorExtendedAvailableParameters & Parameter.BASE_EXT_PARAMETER_RRP) != 0)
			extAvailableParameters.add(Type.RRP);

		return extAvailableParameters;
	}

	/**
	 * 
	 * This  enum contains sensor types.
	*/ 
	public enum SensorType {
		/**
		 * No sensor
		 * */
		NO_SENSOR(0),
		/**
		 * unknown sensor
		 * */
		UNKNOWN(1),
		/**
		 * LNOP sensor
		 * */
		LNOP(2),
		/**
		 * Rainbow sensor
		 * */
		RAINBOW(3),
		/**
		 * LNCS sensor
		 * */
		LNCS(4),
		/**
		 * Responsible sensor
		 * */
		RESPONSIBLE(6),
		/**
		 * Universal responsible sensor
		 * */
		UNIVERSAL_RESPONSIBLE(7);


		/**
		 * Keys are the codes from getValue(). The codes are distinct, so no entry overwrites
		 * another. The codes skip 5, and no constant has it.
		 */
		private static Map<Integer, SensorType> valuesMap = new HashMap<Integer, SensorType>();

		static {
			// The map is filled here and not in the constructor, because an enum constructor
			// cannot refer to a non-constant static field. All constants exist by the time this
			// block runs.
			for (SensorType type : SensorType.values()) valuesMap.put(type.getValue(), type);
		}

		SensorType(int type) { bitValue = type; }

		private final int bitValue;
		
		public int getValue() {
			return bitValue;
		}
	}

	/**
	 * 
	 * This enum contains different sensor families.
	*/ 
	public enum SensorFamily {
		/**
		 * ADT sensor
		 * */
		ADT(0),
		/**
		 * NEO sensor
		 * */
		NEO(1),
		/**
		 * PDT sensor
		 * */
		PDT(2),
		/**
		 * DCI sensor
		 * */
		DCI(3),
		/**
		 * TCI sensor
		 * */
		TCI(4),
		/**
		 * TF sensor
		 * */
		TF(5),
		/**
		 * No sensor
		 * */
		NO_SENSOR(8),
		/**
		 * DCIP sensor
		 * */
		DCIP(9);

		/**
		 * Keys are the family codes. They skip 6 and 7, so those codes have no constant.
		 */
		private static Map<Integer, SensorFamily> valuesMap = new HashMap<Integer, SensorFamily>();

		static {
			for (SensorFamily type : SensorFamily.values()) valuesMap.put(type.getValue(), type);
		}

		SensorFamily(int type) { bitValue = type; }

		private final int bitValue;

		public int getValue() {
			return bitValue;
		}
	}

	/**
	 * 
	 * This enum contains sensor algorithms.
	*/
	public enum SensorAlgorithm {
		/**
		 * No algorithm
		 * */
		NONE(0),
		/**
		 * SET algorithm
		 * */
		SET(1),
		/**
		 * Trauma mode algorithm
		 * */
		TRAUMA_MODE(5);

		/**
		 * Only codes 0, 1 and 5 have constants here.
		 */
		private static Map<Integer, SensorAlgorithm> valuesMap = new HashMap<Integer, SensorAlgorithm>();

		static {
			for (SensorAlgorithm type : SensorAlgorithm.values()) valuesMap.put(type.getValue(), type);
		}


		SensorAlgorithm(int type) { bitValue = type; }

		private final int bitValue;

		public int getValue() {
			return bitValue;
		}
	}
}
