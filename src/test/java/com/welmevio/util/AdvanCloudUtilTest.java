/*
 * Parses the JSON that AdvanCloudUtil builds for a tag alarm and for disabled EPCs back into maps
 * and checks its log type, id, items and start time. It also checks CSVUtil's file output and the
 * antenna value AdvanNetEventUtil gives for a tag event and an alarm.
 */
package com.welmevio.util;

import static org.junit.Assert.assertEquals;

import com.welmevio.device.impl.DefaultTagAlarmEvent;
import com.welmevio.device.impl.DefaultTagEventX;
import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.event.AlarmEvent;
import com.welmevio.spec.event.DisabledTag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvanCloudUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@SuppressWarnings("rawtypes")
	private static Map json(String s) {
		// Parsing into a Map lets the tests check fields rather than exact JSON text.
		return (Map) JSONUtil.fromJSON(s);
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void tagAlarmGivesItsEPCsUnderTheLogTypeAndAlarmId() {
		DefaultTagAlarmEvent alarm = new DefaultTagAlarmEvent(AlarmEvent.AlarmType.EPC_EAS);
		alarm.setEPC("3034AA");
		// The alarm id and log type go under logextra.id and logtype, and the one EPC set becomes
		// one item.
		Map m = json(AdvanCloudUtil.prepareJSONForTagAlarm(alarm, "alarm-7", "alarm", null));
		assertEquals("alarm", m.get("logtype"));
		Map extra = (Map) m.get("logextra");
		assertEquals("alarm-7", extra.get("id"));
		assertEquals(1, ((List) extra.get("items")).size());
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void disabledEPCsStartAtTheirEarliestDisableUnderTheLogType() {
		// The set keeps 3034AA at 2000 ahead of 3034BB at 1000, so a start time of 1000 shows the
		// earliest time is taken, not the first entry's.
		Set<DisabledTag> disabled = new LinkedHashSet<DisabledTag>(Arrays.asList(new DisabledTag("3034AA", 2000), new DisabledTag("3034BB", 1000)));
		Map m = json(AdvanCloudUtil.prepareJSONForAlarmDisabledEPCs(disabled, "alarm-7", "disabled", null));
		assertEquals("disabled", m.get("logtype"));
		Map extra = (Map) m.get("logextra");
		assertEquals(1000L, ((Number) extra.get("starttimestamp")).longValue());
		assertEquals(2, ((List) extra.get("items")).size());
	}

	@Test
	public void toCSVWritesARowPerLine() throws Exception {
		File f = tmp.newFile("t.csv");
		CSVUtil.toCSV(new Object[][] { { "a", 1 }, { "b", 2.5 } }, f);
		String nl = System.getProperty("line.separator");
		// Each row ends with the platform line separator, the last included, and values are joined
		// by commas in their string form, 2.5 for the double.
		assertEquals("a,1" + nl + "b,2.5" + nl, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void eventAntennaPacksTheMuxesAboveThePort() throws Exception {
		DefaultTagEventX ev = new DefaultTagEventX();
		ev.setTagDataX(TagDataUtil.createTagDataX(new DefaultTagDataX(), new byte[] { 0x30, 0x34 }, 2, 1, 3, -50, true));
		// 786 is hex 312: the arguments 2, 1 and 3 fill one hex digit each, with 2 lowest, which
		// puts the muxes above the port.
		assertEquals(786, AdvanNetEventUtil.getAntenna(ev));
		DefaultTagAlarmEvent alarm = new DefaultTagAlarmEvent(AlarmEvent.AlarmType.EPC_EAS);
		alarm.setAntennaPort(3);
		// An alarm carries only a port, so its antenna is the port itself.
		assertEquals(3, AdvanNetEventUtil.getAntenna(alarm));
	}
}
