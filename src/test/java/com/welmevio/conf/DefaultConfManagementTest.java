/*
 * Builds a DefaultConfManagement over a temporary systems folder holding a copy of the shipped
 * sim.xml, then checks the system mode it returns for two product codes. The deploy alias folder
 * is set once for the class before management() runs.
 */
package com.welmevio.conf;

import static org.junit.Assert.assertEquals;

import com.welmevio.util.CodeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The system-mode catalogue and the stored system configuration. */
public class DefaultConfManagementTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	private DefaultConfManagement management() throws Exception {
		// newFolder makes systems/sim/META-INF/systems; sim.xml is copied there while systemsDir
		// points at the outer systems folder.
		File systems = new File(dir.newFolder("systems", "sim", "META-INF", "systems"), "sim.xml");
		Files.copy(new File("deploy/templates/systems/sim.xml").toPath(), systems.toPath());
		Map<String, Object> conf = new HashMap<String, Object>();
		conf.put("systemsDir", new File(dir.getRoot(), "systems").getPath());
		conf.put("deviceConfigDir", new File(dir.getRoot(), "conf/systemConf.xml").getPath());
		DefaultConfManagement cm = new DefaultConfManagement();
		cm.init(conf);
		return cm;
	}

	@Test
	public void specCodeFindsItsSystemModeOtherRevisionsFallBack() throws Exception {
		DefaultConfManagement cm = management();
		assertEquals("SIM", cm.getSystemModeForSpec(CodeUtil.parseCode("101001")).getID());
		// 101003 differs from 101001 only in its last digit and still gets the SIM mode.
		assertEquals("SIM", cm.getSystemModeForSpec(CodeUtil.parseCode("101003")).getID());
	}
}
