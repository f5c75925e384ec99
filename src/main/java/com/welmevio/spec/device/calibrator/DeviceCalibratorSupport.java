/*
 * Base for calibrators that reads its id from the configuration at init and writes the class name
 * and id into the XMap form.
 */
package com.welmevio.spec.device.calibrator;

import java.util.LinkedHashMap;
import java.util.Map;

import net.ihg.util.InitializableBase;
import net.ihg.util.xmap.XMLMarshallable;

/**
 * Base of the calibrators: the id comes from the configuration.
 */
public abstract class DeviceCalibratorSupport extends InitializableBase implements DeviceCalibrator, XMLMarshallable {

	protected String id;

	@Override
	public void onInit() {
		super.onInit();
		// Until onInit runs, id is null and toXMap leaves it out.
		id = getConfigurationHelper().getString("id");
	}

	public String getId() {
		return id;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map toXMap() {
		Map m = new LinkedHashMap();
		m.put("class", getClass().getName());
		if (id != null) m.put("id", id);
		return m;
	}
}
