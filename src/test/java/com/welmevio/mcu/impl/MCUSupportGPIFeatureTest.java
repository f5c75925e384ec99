package com.welmevio.mcu.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.mcu.impl.msp430.MSP430ForSimulators;
import com.welmevio.mcu.impl.msp430.MSP430GPIFeature;
import com.welmevio.mcu.impl.msp430.MSP430GPOFeature;
import com.welmevio.spec.mcu.GPIFeature;
import com.welmevio.spec.mcu.GPOFeature;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** The GPI and GPO line features named by an MCU's configuration are built, one a line. */
public class MCUSupportGPIFeatureTest {

	@Test
	public void theConfiguredLineFeaturesAreBuilt() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("class", MSP430ForSimulators.class.getName());
		conf.put("lazyLoading", "true");
		conf.put("maxGPINo", "2");
		conf.put("maxGPONo", "1");
		conf.put("gpiFeatureImplClass", MSP430GPIFeature.class.getName());
		conf.put("gpiFeatureClass", GPIFeature.class.getName());
		conf.put("gpoFeatureImplClass", MSP430GPOFeature.class.getName());
		conf.put("gpoFeatureClass", GPOFeature.class.getName());
		MSP430ForSimulators mcu = (MSP430ForSimulators) ClassFactoryManager.getGlobal().getInstance(conf);
		mcu.setDevice(null);
		assertEquals(3, mcu.getFeatures().size());
		assertTrue(mcu.getFeature(GPIFeature.class, 2) instanceof MSP430GPIFeature);
		assertEquals(2, mcu.getFeature(GPIFeature.class, 2).getFeatureNumber());
		assertTrue(mcu.getFeature(GPOFeature.class, 1) instanceof MSP430GPOFeature);
	}
}
