/*
 * Runs SQLExporterInventoryProcessor against in-memory H2 databases. The processor connects from
 * its configuration and runs its init and per-read statements, while the test opens its own
 * connection to the same named database to wait for the processor and to read the results. One
 * test checks that the created table receives each read's EPC, RSSI and port; the other checks
 * that a failing insert still hands the inventory to the Sink slave.
 */
package com.welmevio.device.impl.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLExporterInventoryProcessorTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, so it survives its
	 * connections being closed.
	 */
	private static final String URL = "jdbc:h2:mem:r2export;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new File("deploy/conf").getAbsolutePath());
	}

	/** The table is created when the check finds none, then each read is inserted by its aliases. */
	@Test(timeout = 20000)
	public void readsAreInsertedIntoTheCreatedTable() throws Exception {
		String aliasesSql = "com.welmevio.util.sql.AliasesStatement";
		// checkSql decides whether sql runs: the table is created only when the query finds no
		// READS table. The insert fills ${epc_hex}, ${rssi} and ${reader_port} from each read.
		SQLExporterInventoryProcessor p = ProcessorChainTest.init(new SQLExporterInventoryProcessor(), ProcessorChainTest.conf(
				"driverClass", "org.h2.Driver", "connString", URL, "user", "sa", "password", "",
				"initSqls", ProcessorChainTest.conf("initSql", ProcessorChainTest.conf("class", aliasesSql,
						"checkSql", "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'READS'",
						"sql", "CREATE TABLE READS (EPC VARCHAR(64), RSSI INT, PORT INT)")),
				"onReadSqls", ProcessorChainTest.conf("onReadSql", ProcessorChainTest.conf("class", aliasesSql,
						"sql", "INSERT INTO READS (EPC, RSSI, PORT) VALUES (${epc_hex}, ${rssi}, ${reader_port})"))));
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			// The table exists only once the processor has run its init statements, so the test
			// waits for it before processing.
			while (!c.getMetaData().getTables(null, null, "READS", null).next())
				Thread.sleep(50);
			p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
			try (ResultSet rs = c.createStatement().executeQuery("SELECT EPC, RSSI, PORT FROM READS")) {
				assertTrue(rs.next());
				// Upper-cased so the comparison does not depend on the case of the hex text.
				assertEquals("3034ABCD", rs.getString(1).toUpperCase());
				// -55 is the default RSSI of ProcessorChainTest.inventory.
				assertEquals(-55, rs.getInt(2));
				assertEquals(1, rs.getInt(3));
			}
		}
	}

	/** A failing insert (no such table) is logged and reported; the chain goes on. */
	@Test(timeout = 20000)
	public void failingInsertDoesNotBreakTheChain() throws Exception {
		String url = "jdbc:h2:mem:r2broken;DB_CLOSE_DELAY=-1";
		// This class has no @Before that clears the shared Sink list, so it is cleared here.
		ProcessorChainTest.Sink.got.clear();
		SQLExporterInventoryProcessor p = ProcessorChainTest.init(new SQLExporterInventoryProcessor(), ProcessorChainTest.conf(
				"driverClass", "org.h2.Driver", "connString", url, "slave", ProcessorChainTest.sink(),
				"onReadSqls", ProcessorChainTest.conf("onReadSql", ProcessorChainTest.conf("class", "com.welmevio.util.sql.AliasesStatement",
						"sql", "INSERT INTO NOPE (EPC) VALUES (${epc_hex})"))));
		try (Connection c = DriverManager.getConnection(url, "", "")) {
			// until the processor has connected too
			while (true) {
				try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
					rs.next();
					// More than one session means the processor is connected as well as this test.
					if (rs.getInt(1) > 1)
						break;
				}
				Thread.sleep(50);
			}
		}
		p.process(ProcessorChainTest.inventory("d1", "3034ABCD"));
		// Despite the failed insert, the Sink slave must still receive the inventory.
		assertEquals(1, ProcessorChainTest.Sink.got.size());
	}
}
