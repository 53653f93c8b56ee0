/*
 * Maps each event constant to its JavaScript event name, read through value().
 */
package com.fentaza.ember.couchbase;

public enum CBEvent
{
	ON_MEASUREMENTS_CHANGED("onMeasurementsChanged");

	private String value;

	CBEvent(String value)
	{
		this.value = value;
	}

	String value()
	{
		return this.value;
	}
}
