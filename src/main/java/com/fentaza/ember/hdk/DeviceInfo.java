/*
 * Holds the nine Device Information values read from a board as strings, one for each Device
 * Information characteristic listed in HDKGattUtils, and returns them through plain accessors. The
 * constructor sets the fields once and there are no setters, so an instance does not change after
 * it is built.
 */
package com.fentaza.ember.hdk;

/**
 * Device Information received from Ember board
 */
public class DeviceInfo
{
	private String manufacturerName;
	private String modelNumber;
	private String serialNumber;
	private String firmwareRevision;
	private String hardwareRevision;
	private String softwareRevision;
	private String systemId;
	private String regulatoryCertificationData;
	private String pnpId;

	/**
	 * Package-private, so only code in this package can build one. Arguments are stored as given,
	 * with no null or format checks, so any accessor may return null.
	 */
	DeviceInfo(String manufacturerName, String modelNumber, String serialNumber, String firmwareRevision,
			String hardwareRevision, String softwareRevision, String systemId, String regulatoryCertificationData,
			String pnpId)
	{
		this.manufacturerName = manufacturerName;
		this.modelNumber = modelNumber;
		this.serialNumber = serialNumber;
		this.firmwareRevision = firmwareRevision;
		this.hardwareRevision = hardwareRevision;
		this.softwareRevision = softwareRevision;
		this.systemId = systemId;
		this.regulatoryCertificationData = regulatoryCertificationData;
		this.pnpId = pnpId;
	}

	public String manufacturerName()
	{
		return manufacturerName;
	}

	public String modelNumber()
	{
		return modelNumber;
	}

	public String serialNumber()
	{
		return serialNumber;
	}

	public String firmwareRevision()
	{
		return firmwareRevision;
	}

	public String hardwareRevision()
	{
		return hardwareRevision;
	}

	public String softwareRevision()
	{
		return softwareRevision;
	}

	public String systemId()
	{
		return systemId;
	}

	public String regulatoryCertificationData()
	{
		return regulatoryCertificationData;
	}

	public String pnpId()
	{
		return pnpId;
	}


}
