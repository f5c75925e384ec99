package com.welmevio.spec.device;

import java.util.List;
import java.util.Set;

import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.reader.RFIDReader;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A way of reading with a device (asynchronous, sequential, EAS alarm, ...), bound to one device.
 */
public interface RFIDReadMode extends XMLMarshallable {

	public RFIDOperationMode getMode();

	public RFIDOperationMode getEffectiveMode();

	public void setDevice(Device device);

	public Device getDevice();

	public void setTrigger(ReadTrigger trigger);

	public Object getParameter(String key);

	/** Throws when the device cannot run this mode. */
	public void isCompatible() throws DeviceException;

	public boolean isAsynch();

	public boolean isSWFilterEnabled();

	public boolean acceptsTag(TagDataX tag);

	public void connect() throws Exception;

	public void start() throws DeviceException;

	public void stop();

	public boolean shutdown();

	public void stopReader(RFIDReader reader) throws Exception;

	public void readAllX(List<TagDataX> tags, Set<DeviceController.ReadOptions> options) throws Exception;

	public RFIDReadMode copy();
}
