package com.fentaza.ember.hdk.periodic;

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
		serialNumber = Arrays.copyOfRange(stream, 3, 7);
		
		short extendedParametersValue = ByteBuffer.wrap(stream, 7, 2).getShort();
		short baseParametersValue= ByteBuffer.wrap(stream, 9, 2).getShort();

		if ((extendedParametersValue & Type.RRP.getParameterId()) != 0)
			extendedParametersArray.add(Type.RRP);
		if ((Type.FUNCTIONAL_SPO2.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.FUNCTIONAL_SPO2);
		if ((Type.PULSE_RATE.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.PULSE_RATE);
		if ((Type.PERFUSION_INDEX.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.PERFUSION_INDEX);
		if ((Type.SPC0.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPC0);
		if ((Type.SPMET.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPMET);
		if ((Type.SPHB.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.SPHB);
		if ((Type.DESATURATION_INDEX.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.DESATURATION_INDEX);
		if ((Type.SP0C.getParameterId() & baseParametersValue) != 0)
			baseParametersArray.add(Type.SP0C);
		if ((baseParametersValue & Type.PLETH_VARIABLITY_INDEX.getParameterId()) != 0)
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
