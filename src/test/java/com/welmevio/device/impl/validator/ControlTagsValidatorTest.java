package com.welmevio.device.impl.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevio.spec.device.DeviceStatus;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ControlTagsValidatorTest {

	static ControlTagsValidator validator() {
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("tags", "3034AA,3034BB");
		conf.put("readAllTags", "true");
		conf.put("oneTagPerAntenna", "true");
		ControlTagsValidator v = new ControlTagsValidator();
		v.init(conf);
		return v;
	}

	@Test
	public void missingControlTagIsAnError() throws Exception {
		DeviceStatus st = validator().validate(FakeDevice.of("3034AA", "E2B0"));
		assertEquals(DeviceStatus.Status.ERROR, st.getStatus());
		assertTrue(st.getErrorMessages().toString().contains("MISSING_CONTROL_TAGS: [3034BB]"));
	}

	@Test
	public void controlTagsReadOnTheAntennaAreOk() throws Exception {
		assertEquals(DeviceStatus.Status.OK, validator().validate(FakeDevice.of("3034BB", "3034AA")).getStatus());
	}
}
