/*
 * Builds a temp sysfs-style tree with two GPIO pins and the three PWM files period, duty and run.
 * A copied deploy is edited so that sim1's MCU is the Linux board, with a speaker on PWM 1 and an
 * MCP4013 potentiometer whose control lines are those pins. After the agent starts, a speaker call
 * on sim1 must set run to 1 with the period and duty of a 2000 Hz tone. Run must then fall back to
 * 0 on its own. The waits are bounded only by the JUnit timeout.
 */
package com.welmevio.mcu.impl.linux;

import static org.junit.Assert.assertEquals;

import com.welmevio.agent.DeployCopy;
import com.welmevio.agent.Start;
import com.welmevio.product.ADRD_M4_100Support;
import com.welmevio.spec.device.DeviceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The speaker of a BeagleBone board: the device's speaker call sets the volume on the MCP4013 and
 * plays the tone on the PWM (period and duty in ns, then run) through its sysfs files, here a temp
 * tree, and stops it when the time is up.
 */
public class LinuxSpeakerFeatureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Trim removes the newline a writer may add, so the file compares as a bare number.
	 */
	private static String read(Path f) throws Exception {
		return new String(Files.readAllBytes(f), StandardCharsets.US_ASCII).trim();
	}

	@Test(timeout = 60000)
	public void speakerPlaysTheToneOnThePwmFilesForItsTime() throws Exception {
		Path sys = tmp.newFolder().toPath();
		for (String pin : new String[] { "62", "63" }) {
			File d = sys.resolve("gpio" + pin).toFile();
			d.mkdirs();
			for (String f : new String[] { "value", "direction", "edge" })
				Files.writeString(new File(d, f).toPath(), f.equals("value") ? "0" : "");
		}
		// The PWM files start at 0, so run becoming 1 shows the speaker call reached the PWM.
		for (String f : new String[] { "period", "duty", "run" })
			Files.writeString(sys.resolve(f), "0");
		String base = sys + "/gpio${pin}";
		// This is the common part of both potentiometer lines, block 1 and output. Each use
		// appends its own number and line.
		String gpio = "<class>com.welmevio.os.io.LinuxBasedGPIOManagement$Gpio</class><block>1</block><outDirection>true</outDirection>";
		DeployCopy d = new DeployCopy(tmp.newFolder().toPath());
		d.replace("conf/META-INF/connectors.xml", "</aliases>", "<SYSFS_GPIO scope=\"singleton\"><class>com.welmevio.os.io.TIAM335XManagement</class>"
				+ "<gpioDirectory>" + base + "</gpioDirectory><gpioValueFile>" + base + "/value</gpioValueFile>"
				+ "<gpioDirectionFile>" + base + "/direction</gpioDirectionFile><gpioEdgeFile>" + base + "/edge</gpioEdgeFile>"
				+ "<exportCommand>true</exportCommand><unexportCommand>true</unexportCommand><directionCommand>true</directionCommand><edgeCommand>true</edgeCommand>"
				+ "<disableADC>true</disableADC><asynchDataSampleDelay>1</asynchDataSampleDelay>"
				+ "<pwmFreqFile>" + sys + "/period</pwmFreqFile><pwmDutyCycleFile>" + sys + "/duty</pwmDutyCycleFile><pwmRunFile>" + sys + "/run</pwmRunFile>"
				+ "<pwms><pwm><class>com.welmevio.os.io.LinuxBasedGPIOManagement$PWM</class><number>1</number><id>speaker</id></pwm></pwms>"
				+ "<MCP4013s><MCP4013><class>com.welmevio.os.io.LinuxBasedGPIOManagement$MCP4013Controller</class><number>1</number>"
				+ "<udLine>" + gpio + "<number>7</number><line>30</line></udLine><csLine>" + gpio + "<number>8</number><line>31</line></csLine>"
				+ "</MCP4013></MCP4013s></SYSFS_GPIO></aliases>");
		// The speaker ties feature number 1 to PWM number 1 and potentiometer number 1. The
		// replaced text must match sim1.xml exactly.
		d.replace("conf/sim/META-INF/devices/sim1.xml", "<mcu><class>com.welmevio.mcu.impl.msp430.MSP430</class><gpioType>com.welmevio.os.io.TIAM335XManagementSimulator</gpioType></mcu>",
				"<mcu><class>" + LinuxBasedMCU.class.getName() + "</class><gpioType>SYSFS_GPIO</gpioType><dateCommand>date -R</dateCommand>"
						+ "<speakers><speaker><class>" + LinuxSpeakerFeature.class.getName() + "</class><featureClass>com.welmevio.spec.mcu.SpeakerFeature</featureClass><number>1</number><pwmNumber>1</pwmNumber>"
						+ "<potentiometerNumber>1</potentiometerNumber></speaker></speakers></mcu>");
		Start start = d.start();
		try {
			while (!start.isStarted()) Thread.sleep(100);
			// The cast only holds if the device registered as sim1 is an ADRD_M4_100Support.
			ADRD_M4_100Support sim1 = (ADRD_M4_100Support) DeviceManager.getGlobal().getManagement().getDeviceForID("sim1");
			// The first argument is the frequency the period check below expects.
			sim1.speakerAsynch(2000, 5, 0, 0, 1500);
			while (!read(sys.resolve("run")).equals("1")) Thread.sleep(20);
			// 2 kHz is a period of 500000 ns, half of it high
			assertEquals("500000", read(sys.resolve("period")));
			// A 2000 Hz tone has a period of 1e9 / 2000 = 500000 ns; half of that, 250000 ns, is
			// the duty.
			assertEquals("250000", read(sys.resolve("duty")));
			while (!read(sys.resolve("run")).equals("0")) Thread.sleep(20);
		} finally {
			// Stopping in finally shuts the agent down even when an assertion fails.
			start.stop();
		}
	}
}
