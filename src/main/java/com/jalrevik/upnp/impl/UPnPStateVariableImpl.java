package com.jalrevik.upnp.impl;

import org.osgi.service.upnp.UPnPLocalStateVariable;

/**
 * A state variable of a hosted service, as its service description declares it. The hosted
 * services keep no evented state of their own, so the current value is the declared default.
 */
public class UPnPStateVariableImpl implements UPnPLocalStateVariable {

	private String name;
	private String upnpDataType;
	private Object defaultValue;
	private String[] allowedValues;
	private Number minimum, maximum, step;
	private boolean sendsEvents;

	/**
	 * defaultValue, minimum, maximum and step are the text the description gives, or null.
	 */
	public UPnPStateVariableImpl(String name, String upnpDataType, String defaultValue, String[] allowedValues,
			String minimum, String maximum, String step, boolean sendsEvents) {
		this.name = name;
		this.upnpDataType = upnpDataType;
		this.defaultValue = TypeMap.getJavaObjectFromClassAndString(getJavaDataType(), defaultValue, upnpDataType);
		this.allowedValues = allowedValues;
		this.minimum = toNumber(minimum);
		this.maximum = toNumber(maximum);
		this.step = toNumber(step);
		this.sendsEvents = sendsEvents;
	}

	/**
	 * A range bound in the variable's own number class, e.g. Long for ui4.
	 */
	private Number toNumber(String value) {
		if (value == null) {
			return null;
		}
		Object number = TypeMap.getJavaObjectFromClassAndString(getJavaDataType(), value);
		return (number instanceof Number) ? (Number) number : Double.valueOf(value.trim());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class getJavaDataType() {
		return TypeMap.getJavaClassFromUPnPType(upnpDataType);
	}

	@Override
	public String getUPnPDataType() {
		return upnpDataType;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Null when the description gives no allowedValueList.
	 */
	@Override
	public String[] getAllowedValues() {
		return allowedValues;
	}

	@Override
	public Number getMinimum() {
		return minimum;
	}

	@Override
	public Number getMaximum() {
		return maximum;
	}

	@Override
	public Number getStep() {
		return step;
	}

	@Override
	public boolean sendsEvents() {
		return sendsEvents;
	}

	@Override
	public Object getCurrentValue() {
		return defaultValue;
	}
}
