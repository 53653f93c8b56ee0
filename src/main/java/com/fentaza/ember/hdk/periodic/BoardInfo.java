package com.fentaza.ember.hdk.periodic;

import com.fentaza.ember.hdk.Parameter;
import com.fentaza.ember.hdk.Parameter.Type;
import com.fentaza.ember.hdk.utils.HexUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * This class stores system board information.
*/
public class BoardInfo {
	private byte[] serialNumber;
	private ArrayList<Type> baseParametersArray = new ArrayList<>();
	private ArrayList<Type> extendedParametersArray = new ArrayList<>();

	public BoardInfo(byte[] stream) throws IndexOutOfBoundsException {
		// Bytes 3 to 6 hold the four serial-number bytes. The stream needs at least 11 bytes, or
		// the wrap for bytes 9-10 below throws IndexOutOfBoundsException.
		serialNumber = Arrays.copyOfRange(stream, 3, 7);
		
		// Both masks are big-endian 16-bit values, extended at bytes 7-8 and base at bytes 9-10.
		// Bits that match no constant are ignored.
		short extendedParametersValue = ByteBuffer.wrap(stream, 7, 2).getShort();
		short baseParametersValue= ByteBuffer.wrap(stream, 9, 2).getShort();

		if ((extendedParametersValue & Parameter.BASE_EXT_PARAMETER_RRP) != 0)
			extendedParametersArray.add(Type.RRP);
		// The order of these checks sets the order of the list returned by baseParameters().
		if ((Parameter.BASE_PARAMETER_FUNCTIONAL_SPO2 & baseParametersValue) != 0)
			baseParametersArray.add(Type.FUNCTIONAL_SPO2);
		if ((Parameter.BASE_PARAMETER_PULSE_RATE & baseParametersValue) != 0)
			baseParametersArray.add(Type.PULSE_RATE);
		if ((Parameter.BASE_PARAMETER_PERFUSION_INDEX & baseParametersValue) != 0)
			baseParametersArray.add(Type.PERFUSION_INDEX);
		if ((Parameter.BASE_PARAMETER_SPCO & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPC0);
		if ((Parameter.BASE_PARAMETER_SPMET & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPMET);
		if ((Parameter.BASE_PARAMETER_SPHB & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPHB);
		if ((Parameter.BASE_PARAMETER_SPOC & baseParametersValue) != 0)
			baseParametersArray.add(Type.SP0C);
		if ((baseParametersValue & Parameter.BASE_PARAMETER_PLETH_VARIABILITY_INDEX) != 0)
			baseParametersArray.add(Type.PLETH_VARIABLITY_INDEX);
	}

	/**
	* 
	* This function returns board's serial number.
	* 
	* @return Board's serial number 
	*/
	public String serialNumber() {
		String hexString = HexUtils.bytesToHex(serialNumber);
		StringBuffer buffer = new StringBuffer(hexString);
		// A dash goes at the midpoint of the hex text, so eight hex characters become four, a
		// dash, then four.
		buffer.insert(hexString.length()/2, "-");
		
		return buffer.toString();
	}

	/**
	* 
	* This function retrieves available base parameters.
	* 
	* @return The list of available base parameters on the board
	*/
	public ArrayList<Type> baseParameters() {
		// This returns the same list every call, not a copy, so a caller's changes are seen by
		// later calls.
		return baseParametersArray;
	}
	
	/**
	* 
	* This function retrieves available extended parameters.
	* 
	* @return The list of available extended parameters on the board
	*/
	public ArrayList<Type> extendedParameters() {
		return extendedParametersArray;
	}
}
