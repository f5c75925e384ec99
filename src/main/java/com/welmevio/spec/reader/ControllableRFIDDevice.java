package com.welmevio.spec.reader;

import java.io.InputStream;
import java.math.BigDecimal;

import com.welmevio.framework.spec.Identifiable;
import com.welmevio.spec.device.DeviceSpec;
import com.welmevio.spec.device.RFIDDevice;

import net.ihg.util.GenericVersion;

/**
 * RF hardware that is connected to and driven: it has an address, power settings, subscribers
 * and firmware.
 */
public interface ControllableRFIDDevice extends RFIDDevice, Identifiable {

	public boolean init() throws Exception;

	public boolean close();

	public String getIP();

	public void setIP(String ip);

	public BigDecimal getPower();

	public void setPower(BigDecimal power);

	public BigDecimal getReadPower();

	public BigDecimal getSensitivity();

	public void setSensitivity(BigDecimal sensitivity);

	public void subscribe(RFIDDeviceCallback callback);

	/** Subscribes the callback to the events of one type only. */
	public void subscribe(RFIDDeviceCallback callback, RFIDDeviceCallback.Event.EventType type);

	public void unsubscribe(RFIDDeviceCallback callback);

	public void loadFirmware(InputStream is) throws RFIDReaderException;

	public DeviceSpec.FirmwareVersion getFirmware();

	public GenericVersion getVersion();

	public String getClassName();

	public String getNodeId();
}
