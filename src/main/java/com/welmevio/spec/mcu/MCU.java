package com.welmevio.spec.mcu;

import java.util.Map;

import com.welmevio.framework.spec.Param;
import com.welmevio.framework.spec.ParamException;
import com.welmevio.os.io.GPIOManagement;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.device.discovery.NetworkDevice;
import com.welmevio.spec.op.Op;

/**
 * The microcontroller of a device: its I/O lines (as features), parameters and network device.
 */
public interface MCU {

	public String getID();

	public String getDescription();

	public Device getDevice();

	public boolean init();

	public void shutdown();

	public GPIOManagement getGPIOManagement();

	public NetworkDevice getNetworkDevice();

	/** The MCU this one passes operations on to, or null. */
	public MCU getSlave();

	/** The feature of the class (e.g. GPOFeature) with the number, or null. */
	@SuppressWarnings("rawtypes")
	public MCUFeature getFeature(Class clazz, int number);

	/** The features by id. */
	public Map<String, MCUFeature> getFeatures();

	public Object executeOp(Op op, Map<? extends Param, Object> params) throws MCUException;

	public Object getParameter(Param param) throws ParamException;

	public int getIntParameter(Param param) throws ParamException;

	public long getLongParameter(Param param) throws ParamException;

	public void setParameter(Param param, Object value) throws ParamException;

	public void setParameterIfNotExists(Param param, Object value) throws ParamException;
}
