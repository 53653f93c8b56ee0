package com.fentaza.ember.hdk.periodic;

import com.fentaza.ember.hdk.message.Command;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

/**
 * 
 * This class stores information sent by the system
 * about the waveform.
*/

public class WaveForm {
    // Comands Waveform constants
    private static final int WaveformAcousticDisplayData = 0x40;
    private static final int WaveformSignalIQAudioVisualData = 0x10;
    private static final int WaveformSignalIQData = 0x04;
    private static final int WaveformClippedAutoscaleData = 0x02;
    private static final int WaveformAutoscaleData = 0x01;

    // Respiration Waveform mode
    private static final int WaveformModeRespirationSignalIncluded = 0x01;
    private static final int WaveformModeRespirationSignalFilteredOut = 0x00;
	
	// Respiration Waveform rate
    private static final int WaveformRate16ms = 0x10; 			//62.5Hz
    private static final int WaveformRate32ms = 0x20;			//31.25Hz
    private static final int WaveformRate64ms = 0x40;			//15.625Hz
    private static final int WaveformRate128ms = 0x80;			//7.8125Hz
    /**
     * The other rates equal their period in ms. 256 does not fit in an unsigned byte, so the 256
     * ms rate is written as 0xFF.
     */
    private static final int WaveformRate256ms = 0xFF;			//3.90625Hz

    private short autoscaleValue = 0;
    private int signalIQAV;
    private int pulseBeep;

    public WaveForm(byte[] stream) throws InvalidParameterException {
        // Verify if the dataStream is valid before creating the object
        if (stream.length < 6)
            throw new InvalidParameterException();

        // The length check above covers bytes 3 to 5. The autoscale value is a big-endian signed
        // short at bytes 3-4.
        autoscaleValue = ByteBuffer.wrap(stream, 3, 2).getShort();
        // The low 7 bits give 0 to 127. For example, byte 0xC5 gives 0x45, which is 69.
        signalIQAV = stream[5] & 0x7F;
        // The & 255 stops sign extension. Without it, a byte with its top bit set would shift to
        // -1 instead of 1, so the result is always 0 or 1.
        pulseBeep = (stream[5]&255) >> 7;

    }

 	/**
	* 
	* This function returns the autoscaled value on the sensor.
	* 
	* @return Autoscaled  value on the sensor 
	*/
  	public short autoScaleValue() {
        return autoscaleValue;
    }

 	/**
	* 
	* This function returns signal IQ and audio visual values.
	* 
	* @return Audio visual values 
	*/
    public int signalIQAV() {
        return signalIQAV;
    }
	
 	/**
	* 
	* This function returns the pulse beep flag (top bit of the signal IQ byte).
	* 
	* @return Pulse beep flag 
	*/
    public int pulseBeep() {
        return pulseBeep;
    }

    /**
   	* 
   	* This function returns the default waveform mode command 
	* <code>byte[]</code>.
   	* 
   	* @return Default waveform mode 
   	*/
    public static byte[] defaultWaveFormMode() {
        // This is a two-byte command: the command code, then a mode byte of 0x00.
        return new byte[]{Command.CONFIGURE_WAVEFORM_MODE, 0x00};
    }

 	/**
	* 
	* This function returns the default periodic configuration command 
	* <code>byte[]</code>.
	* 
	* @return Default periodic config value 
   	*/
    public static byte[] defaultPeriodicConfiguration() {
        byte[] periodic = new byte[5];
        periodic[0] = Command.CONFIGURE_PERIODIC_WAVEFORM_OUTPUT;
        // 0x11 is the OR of WaveformSignalIQAudioVisualData (0x10) and WaveformAutoscaleData
        // (0x01).
        periodic[1] = 0x11;
        periodic[2] = 0x00;
        periodic[3] = 0x00;
        // 0x10 is the same value as WaveformRate16ms.
        periodic[4] = 0x10;

        return periodic;
    }
}
