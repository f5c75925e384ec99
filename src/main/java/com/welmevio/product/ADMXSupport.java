/*
 * Abstract base for passive RFID multiplexer devices. It holds the model, version and port counts
 * given to its constructor, while its parameter and real-time hooks either do nothing or return
 * null.
 */
package com.welmevio.product;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.reader.impl.RFIDDeviceSupport;
import com.welmevio.spec.reader.PassiveRFIDDevice;
import com.welmevio.spec.reader.RFIDMux;
import com.welmevio.spec.reader.ReaderParam;

abstract public class ADMXSupport extends RFIDDeviceSupport implements
		PassiveRFIDDevice, RFIDMux {
	
	private String model;
	private String version;
	private int inPorts;
	private int outPorts;

	/**
	 * Note the argument order: outPorts comes before inPorts, the reverse of the field order.
	 */
	public ADMXSupport(String model, String version, int outPorts, int inPorts) {
		super();
		this.model = model;
		this.version = version;
		this.inPorts = inPorts;
		this.outPorts = outPorts;
	}

	@Override
	public String getModel() {
		return model;
	}

	public String getVersion_2() {
		return version;
	}

	public int getInPorts() {
		return inPorts;
	}

	public int getOutPorts() {
		return outPorts;
	}
	

	@Override
	protected void notifyParamChange(ReaderParam key, boolean confirmed) {

	}

	@Override
	protected Object getRealTimeParam(ReaderParam key) {
		return null;
	}

	/**
	 * Returns 0 only when equals holds and 1 otherwise, so it never yields a negative value.
	 */
	@Override
	public int compareTo(Object o) {

		return this.equals(o) ? 0 : 1;
	}

	/**
	 * Every parameter query here answers null, and the setters below ignore their input without
	 * throwing.
	 */
	@Override
	public Object getParameter(Param param) {
		return null;
	}

	@Override
	public void setParameter(Param param, Object value) throws ParamException {

	}

	@Override
	public void setParameterIfNotExists(Param param, Object value)
			throws ParamException {

	}

	@Override
	public void setParameterIfNotExists(Param param, int value)
			throws ParamException {

	}

	@Override
	public void setParameterIfNotExists(Param param, long value)
			throws ParamException {

	}

	@Override
	public Object[] getParameterOptions(Param param) {
		return null;
	}
}
