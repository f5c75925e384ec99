/*
 * Runs LinuxOSManagement against the real shell. It checks three things: that a command configured
 * under a system property runs and an unknown command id fails, that a time zone from a temp
 * zoneinfo tree is applied through two configured shell commands while an unknown zone is refused,
 * and that the raw offset comes from the JVM's default time zone. The time-zone and offset tests
 * build their instances through ClassFactoryManager. Global state changed here, the command
 * property and the default time zone, is restored afterwards.
 */
package com.welmevio.os.linux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmevio.os.OSException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.ihg.util.ClassFactoryManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Commands configured by id run on the host's shell; time zones come from the zoneinfo tree. */
public class LinuxOSManagementTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		// Removing the property keeps the hello command from leaking into other tests in the same
		// JVM.
		System.clearProperty("com.welmevio.os.command.hello");
	}

	@Test
	public void aConfiguredCommandRunsAndAnUnknownIdFails() throws Exception {
		// A command id is looked up as a system property named com.welmevio.os.command. followed
		// by the id.
		System.setProperty("com.welmevio.os.command.hello", "echo hi");
		LinuxOSManagement os = new LinuxOSManagement();
		// Trim removes the newline that echo prints.
		assertEquals("hi", os.executeCommand("hello").trim());
		try {
			os.executeCommand("nothing-configured");
			fail();
		} catch (IOException e) {
			assertEquals("COMMAND_ID not found: nothing-configured", e.getMessage());
		}
	}

	/** A zone of the zoneinfo tree is linked as the local time and named in the timezone file; a zone outside it is refused. */
	@Test
	public void aTimeZoneOfTheZoneInfoTreeIsSetAndAnUnknownOneRefused() throws Exception {
		Path dir = tmp.getRoot().toPath();
		// The zone files only need to exist; their contents are a placeholder, not real zone data.
		Path zones = Files.createDirectories(dir.resolve("zoneinfo/Europe"));
		Files.writeString(zones.resolve("Andorra"), "TZif");
		Files.writeString(zones.resolve("Madrid"), "TZif");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("class", LinuxOSManagement.class.getName());
		m.put("zoneInfoDir", dir.resolve("zoneinfo").toString());
		// In this command ${id} becomes the zone file's path, so localtime links to
		// zoneinfo/Europe/Andorra. The second command gets the region name instead.
		m.put("zoneInfoCommand", "ln -sf ${id} " + dir.resolve("localtime"));
		m.put("secondZoneInfoCommand", "echo '${id}' > " + dir.resolve("timezone"));
		LinuxOSManagement os = (LinuxOSManagement) ClassFactoryManager.getGlobal().getInstance(m);
		// Zones are listed as paths relative to zoneInfoDir, e.g. Europe/Andorra.
		assertEquals(Set.of("Europe/Andorra", "Europe/Madrid"), new HashSet<String>(os.getOSTimeZones()));
		os.setOSTimeZoneFromRegion("Europe/Andorra");
		assertEquals(zones.resolve("Andorra"), Files.readSymbolicLink(dir.resolve("localtime")));
		assertEquals("Europe/Andorra", Files.readString(dir.resolve("timezone")).trim());
		try {
			// A region with no file under the zoneinfo tree raises OSException and runs no
			// command.
			os.setOSTimeZoneFromRegion("Mars/Olympus");
			fail();
		} catch (OSException e) {
			assertEquals("INVALID_TIMEZONE Mars/Olympus", e.getMessage());
		}
	}

	/** The first read of the raw offset reads the time zone, however long the refresh period. */
	@Test
	public void theFirstRawOffsetIsTheTimeZones() throws Exception {
		// The default is saved so the finally block can restore it for other tests.
		TimeZone def = TimeZone.getDefault();
		try {
			// Kolkata is UTC+5:30, so 5.5 * 3600000 ms = 19800000.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("class", LinuxOSManagement.class.getName());
			// The period is far longer than the test runs, so the value checked must come from the
			// first read.
			m.put("rawOffsetPeriod", "2000000000");
			LinuxOSManagement os = (LinuxOSManagement) ClassFactoryManager.getGlobal().getInstance(m);
			assertEquals(19800000, os.getOSTimeZoneRawOffset());
		} finally {
			TimeZone.setDefault(def);
		}
	}
}
