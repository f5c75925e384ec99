package com.welmevio.spec.device;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.welmevio.spec.model.InventoryProcessor;
import com.welmevio.spec.model.InventoryX;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * Runs the devices of the agent: starts them, schedules their reads and hands the inventories on.
 */
public interface DeviceController extends XMLMarshallable {

	/** Options of a read. */
	public enum ReadOptions {
		/** Use the inventory cached by the device instead of reading again. */
		CACHED,
		/** Return every tag buffered since the device started. */
		READ_ALL_BUFFER_SINCE_START
	}

	/** No options: a plain read whose result is not cached or copied. */
	public static final Set<ReadOptions> NO_CLONES = Collections.unmodifiableSet(EnumSet.noneOf(ReadOptions.class));

	public void start();

	public void stop();

	public void resetStatus();

	public List<Device> getDevices();

	public void addDevice(Device d, boolean first);

	public InventoryX readX(Device device, Set<ReadOptions> options) throws Exception;

	/** The first processor the inventories of the devices go through. */
	public InventoryProcessor getProcessor();

	public void resetRunningCron(Device d, boolean defineIfNotExists);

	public void clearRunningCron(Device d);
}
