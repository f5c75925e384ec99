/*
 * Builds MCUs through ClassFactoryManager from configuration maps and checks the features they
 * expose. The first test asks a simulator MCU for two GPI lines and one GPO line, naming the
 * implementation and interface class for each kind. The second gives an MSP430 a voltage sensor
 * and a proxy device whose supported-sensor list is empty.
 */
package com.welmevio.mcu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmevio.mcu.impl.msp430.MSP430;
import com.welmevio.mcu.impl.msp430.MSP430ForSimulators;
import com.welmevio.mcu.impl.msp430.MSP430GPIFeature;
import com.welmevio.mcu.impl.msp430.MSP430GPOFeature;
import com.welmevio.mcu.impl.msp430.MSP430SensorFeature;
import com.welmevio.spec.device.Device;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;
import com.welmevio.spec.mcu.SensorFeature;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The GPI and GPO line features named by an MCU's configuration are built, one a line; a feature the device lacks is not given. */
public class MCUSupportGPIFeatureTest {

	@Test
	public void theConfiguredLineFeaturesAreBuilt() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", MSP430ForSimulators.class.getName());
		conf.put("lazyLoading", "true");
		// Two GPI lines plus one GPO line gives the three features expected below.
		conf.put("maxGPINo", "2");
		conf.put("maxGPONo", "1");
		conf.put("gpiFeatureImplClass", MSP430GPIFeature.class.getName());
		conf.put("gpiFeatureClass", GPIFeature.class.getName());
		conf.put("gpoFeatureImplClass", MSP430GPOFeature.class.getName());
		conf.put("gpoFeatureClass", GPOFeature.class.getName());
		MSP430ForSimulators mcu = (MSP430ForSimulators) ClassFactoryManager.getGlobal().getInstance(conf);
		// No device is attached, yet the line features are still expected.
		mcu.setDevice(null);
		assertEquals(3, mcu.getFeatures().size());
		assertTrue(mcu.getFeature(GPIFeature.class, 2) instanceof MSP430GPIFeature);
		// GPI lines are numbered from 1, so the second GPI line reports feature number 2.
		assertEquals(2, mcu.getFeature(GPIFeature.class, 2).getFeatureNumber());
		assertTrue(mcu.getFeature(GPOFeature.class, 1) instanceof MSP430GPOFeature);
	}

	@Test
	public void aSensorTheDeviceLacksIsNotGivenOnFirstRequest() {
		Map<String, Object> sensor = new HashMap<String, Object>();
		sensor.put("class", MSP430SensorFeature.class.getName());
		sensor.put("featureClass", SensorFeature.class.getName());
		sensor.put("number", "1");
		sensor.put("sensorType", "SENSOR_VOLTAGE");
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", MSP430.class.getName());
		conf.put("lazyLoading", "true");
		conf.put("sensors", Collections.singletonMap("sensor", sensor));
		MSP430 mcu = (MSP430) ClassFactoryManager.getGlobal().getInstance(conf);
		// The proxy returns an empty list for getSupportedSensors and null for every other call.
		mcu.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				(p, m, a) -> m.getName().equals("getSupportedSensors") ? Collections.emptyList() : null));
		// Sensor 1 is configured, but the device lists no supported sensors, so the first request
		// for it returns null.
		assertNull(mcu.getFeature(SensorFeature.class, 1));
	}
}
