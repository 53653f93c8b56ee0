/*
 * Defines the parameter codes for the board: int constants, each with one bit set, for combining
 * into a bitmask, and a Type enum that maps one-byte parameter ids to named values.
 * Type.getParameterType turns a received id byte back into its constant through a map filled once
 * when the enum loads.
 */
package com.fentaza.ember.hdk;

import java.util.HashMap;
import java.util.Map;

public final class Parameter {
	/**
	 * Each constant is a single bit, so they can be OR-ed together: FUNCTIONAL_SPO2 | PULSE_RATE
	 * gives 0x3, and either one can be tested with &.
	 */
	public static final int BASE_PARAMETER_FUNCTIONAL_SPO2 = 0x00000001;
	public static final int BASE_PARAMETER_PULSE_RATE = 0x00000002;
	public static final int BASE_PARAMETER_PERFUSION_INDEX = 0x00000004;
	public static final int BASE_PARAMETER_SPCO = 0x00000008;
	public static final int BASE_PARAMETER_SPMET = 0x00000010;
	public static final int BASE_PARAMETER_SPHB = 0x00000040;
	public static final int BASE_PARAMETER_PLETH_VARIABILITY_INDEX = 0x00004000;
	public static final int BASE_PARAMETER_SPOC = 0x00002000;
	public static final int BASE_EXT_PARAMETER_RRP = 0x00000100;

	// non-instantiable constructor
	private Parameter()
	{
		throw new IllegalAccessError("Non-instantiable class.");
	}

    public enum Type  {

        FUNCTIONAL_SPO2 ((byte) 0x01),
        PULSE_RATE ((byte) 0x02),
        PERFUSION_INDEX ((byte)0x03),
        SPC0  ((byte)0x04),
        SPMET  ((byte)0x05),
        SPHB  ((byte)0x07),
        TEMPERATURE  ((byte)0x0A),
        SYSTEM_EXCEPTIONS  ((byte)0x0C),
        DESATURATION_INDEX  ((byte)0x2A),
        SP0C  ((byte)0x32),
        PLETH_VARIABLITY_INDEX  ((byte)0x33),
        RESPIRATION_RATE  ((byte)0x35),
        RRP  ((byte)0x54),
        HRV  ((byte)0xFA),
        BOARD_FAILURE ((byte)0x0D),
        SENSOR_ID ((byte)0x5E),
        SPOT_CHECK ((byte)0x38),
        SENSOR_INFORMATION ((byte)0x0E),
        SENSOR_SERIAL_NUMBER ((byte)0x5E);

        /**
         * Keyed by the id widened to int. SENSOR_ID and SENSOR_SERIAL_NUMBER share 0x5E, so the
         * later put leaves SENSOR_SERIAL_NUMBER in the map.
         */
        private static Map<Integer, Parameter.Type> valuesMap =
                new HashMap<Integer, Parameter.Type>();

        static {
            for(Parameter.Type value : Parameter.Type.values())
                valuesMap.put((int) value.getParameterId(), value);
        }

        private byte mParamId;

        Type(byte paramInt) {
            this.mParamId = paramInt;
        }

        public byte getParameterId() {
            return this.mParamId;
        }

        public static Parameter.Type getParameterType(byte value) {
            // The byte is sign-extended the same way as on insertion, so HRV's 0xFA is stored and
            // looked up as -6. An id with no matching constant returns null.
            return valuesMap.get((int) value);
        }
    }

}
