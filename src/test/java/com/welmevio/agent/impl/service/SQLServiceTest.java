/*
 * Points aliases at the shipped deploy folder, builds reads with tag(), and drives SQLService
 * against named H2 in-memory databases. Each test creates its table and configures the service
 * with a JSON list of queries for TAG_READ. It then starts the service, hands it reads through
 * process, and polls the table, since the service writes on its own time; stop runs in finally.
 * Each test uses its own database name, so tables and rows do not carry over between tests.
 */
package com.welmevio.agent.impl.service;

import static org.junit.Assert.assertEquals;

import com.welmevio.impl.model.DefaultTagDataX;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.TagDataXBuilder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

/** SQLService writing reads to an H2 database in memory. */
public class SQLServiceTest {

	/** The aliases of the shipped deploy folder, as the agent's start sets them. */
	@BeforeClass
	public static void deploy() {
		ApplicationName.setAppDeployDir("deploy/conf");
	}

	/** A read of the EPC (hex) on the antenna, as the readers build them. */
	public static TagDataX tag(String epcHex, int antenna) throws Exception {
		TagDataXBuilder b = new TagDataXBuilder();
		b.setAntenna(antenna);
		b.setTimestamp(System.currentTimeMillis());
		// Two hex digits per byte: the 24 characters of "300833b2ddd9014000000001" give 12 bytes,
		// and an odd length drops the last digit.
		byte[] epc = new byte[epcHex.length() / 2];
		// Radix 16 takes "b2" to 178, and the cast keeps its low 8 bits, giving the byte -78.
		for (int i = 0; i < epc.length; i++) epc[i] = (byte) Integer.parseInt(epcHex.substring(2 * i, 2 * i + 2), 16);
		b.setEPC(epc);
		b.setDeviceID("sim1".getBytes());
		TagDataX t = new DefaultTagDataX();
		// Copies the builder's fields into the DefaultTagDataX that is returned.
		b.load(t);
		return t;
	}

	/** The service enabled on the H2 database at url with the JSON config of its queries. */
	private static Map<String, Object> conf(String url, String config) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("enabled", "true");
		m.put("driverClass", "org.h2.Driver");
		m.put("connectionString", url);
		m.put("config", config);
		return m;
	}

	@Test(timeout = 20000)
	public void eachReadBecomesOneRowOfTheNativeQuery() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM, so the test's
		// connection and the service's see the same tables.
		String url = "jdbc:h2:mem:r3sql;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE reads(epc VARCHAR(64), antenna INT)");
			SQLService sql = new SQLService();
			sql.init(new HashMap<String, Object>());
			// ctx_epc and ctx_antenna are filled per read. The rows are upper-cased before the
			// compare, so the EPC's hex case does not matter.
			Map<String, Object> m = conf(url, "[{\"event\":\"TAG_READ\",\"native_query\":\"INSERT INTO reads VALUES('ctx_epc',ctx_antenna)\"}]");
			sql.fromXMap(m);
			sql.start();
			try {
				// The second argument is the number of reads in the array.
				sql.process(new TagDataX[] { tag("300833b2ddd9014000000001", 1), tag("300833b2ddd9014000000002", 3) }, 2);
				List<String> rows = new ArrayList<String>();
				// Polls until both rows are in, bounded by the test timeout; ORDER BY epc fixes
				// the list order.
				while (rows.size() < 2) {
					Thread.sleep(100);
					rows.clear();
					ResultSet rs = c.createStatement().executeQuery("SELECT epc, antenna FROM reads ORDER BY epc");
					while (rs.next()) rows.add(rs.getString(1) + "@" + rs.getInt(2));
				}
				assertEquals("[300833B2DDD9014000000001@1, 300833B2DDD9014000000002@3]", rows.toString().toUpperCase());
			} finally {
				sql.stop();
			}
		}
	}
	@Test(timeout = 20000)
	public void repeatedReadWithinItsTimeToLiveIsOneRowAndDeletesAreSkipped() throws Exception {
		String url = "jdbc:h2:mem:r3sql2;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE reads(epc VARCHAR(64))");
			SQLService sql = new SQLService();
			sql.init(new HashMap<String, Object>());
			// Two queries for the same event: an insert and a delete.
			Map<String, Object> m = conf(url, "[{\"event\":\"TAG_READ\",\"native_query\":\"INSERT INTO reads VALUES('ctx_epc')\"},"
					+ "{\"event\":\"TAG_READ\",\"native_query\":\"DELETE FROM reads\"}]");
			sql.fromXMap(m);
			sql.start();
			try {
				sql.process(new TagDataX[] { tag("300833b2ddd9014000000001", 1) }, 1);
				// The first EPC is read again within its time to live, so it gives no new row; the
				// second EPC gives one row, two in all. A count of 2 also shows the delete never
				// ran, since it would empty the table.
				sql.process(new TagDataX[] { tag("300833b2ddd9014000000001", 1), tag("300833b2ddd9014000000002", 1) }, 2);
				int rows = 0;
				// Polls up to 5 s for the two rows. It then waits 300 ms more, so a late extra row
				// or a delete would show in the final count.
				for (long end = System.currentTimeMillis() + 5000; rows < 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
					ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM reads");
					rs.next();
					rows = rs.getInt(1);
				}
				Thread.sleep(300);
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM reads");
				rs.next();
				assertEquals(2, rs.getInt(1));
			} finally {
				sql.stop();
			}
		}
	}

	@Test(timeout = 20000)
	public void reconfiguredServiceKeepsWritingReads() throws Exception {
		String url = "jdbc:h2:mem:r3sql3;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE reads(epc VARCHAR(64))");
			SQLService sql = new SQLService();
			sql.init(new HashMap<String, Object>());
			Map<String, Object> m = conf(url, "[{\"event\":\"TAG_READ\",\"native_query\":\"INSERT INTO reads VALUES('ctx_epc')\"}]");
			sql.fromXMap(m);
			sql.start();
			try {
				// Applies the same configuration again while running; the read after it must still
				// be written.
				sql.fromXMap(m);
				sql.process(new TagDataX[] { tag("300833b2ddd9014000000001", 1) }, 1);
				boolean written = false;
				while (!written) {
					Thread.sleep(100);
					// a new connection each time: H2 may hand a session its cached result of the same query
					try (Connection q = DriverManager.getConnection(url)) {
						written = q.createStatement().executeQuery("SELECT epc FROM reads").next();
					}
				}
			} finally {
				sql.stop();
			}
		}
	}
}
