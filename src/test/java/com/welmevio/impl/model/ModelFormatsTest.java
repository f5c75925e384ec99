/*
 * Round-trips the model objects through their serialized forms and checks what survives. Antennas
 * go through their XMap and bytes, with and without a location, and a located tag read goes
 * through bytes. DefaultTagDataX is loaded from a raw binary record, and DefaultTagData goes
 * through XMap and three JSON outputs. The tests also cover per-layer objects in the byte form, a
 * single-device inventory through XMap and bytes, and a read-trigger conf through JSON, including
 * a refused one-sensor pair.
 */
package com.welmevio.impl.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.Location;
import com.welmevio.spec.model.TagDataValueId;
import com.welmevio.util.ByteUtil;
import com.welmevio.util.JSONUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.HexStringX;

import net.ihg.util.ApplicationName;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModelFormatsTest {

	/** The agent's shipped aliases (model classes register themselves through them). */
	@BeforeClass
	public static void aliases() {
		ApplicationName.setAppDeployDir(new java.io.File("deploy/conf").getAbsolutePath());
	}

	@Test
	public void antennaRoundTripsThroughItsColonTextAndBytes() throws Exception {
		DefaultAntenna a = new DefaultAntenna("ctl", 4, 1, 2, -55, new Location(23L, 45L, 67L, "loc"),
				new DefaultAntennaConf(new BigDecimal("30"), new BigDecimal("-50"), 200));
		// The XMap and the byte form must each rebuild an antenna equal to the original. The
		// getters then confirm that the orientation, the location id, the second mux port and the
		// conf power came through.
		Map m = a.toXMap();
		DefaultAntenna b = new DefaultAntenna();
		b.fromXMap(m);
		assertEquals(a, b);
		assertEquals(-55, b.getDirectionOrientation());
		assertEquals("loc", b.getLocation().getLocID());

		DefaultAntenna c = new DefaultAntenna();
		c.fromByteArray(a.toByteArray());
		assertEquals(a, c);
		assertEquals(2, c.getMuxPort2());
		// compareTo ignores BigDecimal scale, so 30 and 30.0 both pass, which equals would not
		// allow.
		assertEquals(0, new BigDecimal("30").compareTo(c.getConf().getPower()));
	}

	/** An antenna without a location keeps its fields, conf and hash through its map and its bytes. */
	@Test
	public void antennaWithoutLocationRoundTrips() throws Exception {
		DefaultAntenna a = new DefaultAntenna("ctl", 4, 1, 2, -55, null, new DefaultAntennaConf(new BigDecimal("30"), new BigDecimal("-50"), 200));
		DefaultAntenna b = new DefaultAntenna();
		b.fromXMap(a.toXMap());
		assertEquals(a, b);
		DefaultAntenna c = new DefaultAntenna();
		c.fromByteArray(a.toByteArray());
		assertEquals(a, c);
		// Without a location, the byte form still gives an equal antenna with an equal hash and a
		// null location.
		assertEquals(a.hashCode(), c.hashCode());
		assertEquals(null, c.getLocation());
		assertEquals(0, new BigDecimal("30").compareTo(c.getConf().getPower()));
	}

	@Test
	public void locatedTagDataRoundTripsThroughBytes() throws Exception {
		DefaultLocatedTagData a = new DefaultLocatedTagData();
		a.setTagData(new com.welmevio.spec.model.TagDataXBuilder().setEPC(HexStringX.getArrayFromHexString("3034AB01")).load(new DefaultTagDataX()), "dev", false);
		// The antenna's location, door, differs from the read's own location, shelf, so the check
		// shows which one getLocation returns after the bytes.
		a.setAntenna(new DefaultAntenna("ctl", 2, 0, 0, -1, new Location(1L, 2L, 3L, "door"), null));
		a.setLocation(new Location(23L, 45L, 67L, "shelf"));
		DefaultLocatedTagData b = new DefaultLocatedTagData();
		b.fromByteArray(a.toByteArray());
		assertEquals(a.getEPC(), b.getEPC());
		assertEquals(2, b.getAntenna().getReaderPort());
		assertEquals("shelf", b.getLocation().getLocID());
	}

	@Test
	public void tagDataXReadsItsBinaryLayout() throws Exception {
		byte[] rec = new byte[64];
		// The record is laid out with the timestamp at offset 0 as a long, the RSSI at 10 as a
		// short and the antenna at 14 as a byte. At 26 a short 4 matches the four EPC bytes copied
		// to offset 28.
		ByteUtil.setLong(rec, 1234567L, 0);
		ByteUtil.setShort(rec, (short) -61, 10);
		rec[14] = 3;
		ByteUtil.setShort(rec, (short) 4, 26);
		System.arraycopy(HexStringX.getArrayFromHexString("3034ABCD"), 0, rec, 28, 4);
		DefaultTagDataX t = new DefaultTagDataX();
		t.load(rec, 0);
		assertEquals(1234567L, t.getTimestamp());
		assertEquals(-61, t.getRssi());
		assertEquals(3, t.getAntenna());
		assertEquals("3034ABCD", t.getEPC().toHexString().toUpperCase());
		// 28 + 4 = 32, so the first 32 bytes cover every field set above, and export of the copy
		// must reproduce them.
		assertTrue(Arrays.equals(Arrays.copyOf(rec, 32), Arrays.copyOf(t.copy().export(), 32)));
	}

	@Test
	public void tagDataKeepsItsReadsThroughXMapAndGivesValidJSON() throws Exception {
		// The assertions below show the seventh argument coming back as antenna port 2 and the
		// fourth as RSSI -60.
		DefaultTagData t = new DefaultTagData(HexStringX.getArrayFromHexString("3034ABCD"), 1000L, 1, -60, 0, 0, 2, 0, 0, null, null);
		DefaultTagData u = new DefaultTagData();
		u.fromXMap(t.toXMap());
		assertEquals("3034ABCD", u.getEPC().toUpperCase());
		assertEquals(2, u.getIntDataForId(TagDataValueId.ANTENNA_PORT));
		assertEquals(-60, u.getIntDataForId(TagDataValueId.RSSI));

		// The EPC appears under hexepc and is compared without regard to case. The Writer and
		// OutputStream forms, read as UTF-8, must parse to the same map as toJSON().
		Object json = JSONUtil.fromJSON(t.toJSON().toString());
		assertTrue(json instanceof Map);
		assertTrue(String.valueOf(((Map) json).get("hexepc")).equalsIgnoreCase("3034ABCD"));
		java.io.StringWriter w = new java.io.StringWriter();
		t.toJSON(w);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		t.toJSON(out);
		assertEquals(json, JSONUtil.fromJSON(w.toString()));
		assertEquals(json, JSONUtil.fromJSON(out.toString("UTF-8")));
	}

	/** Layer objects are keyed by the index of their layer, whatever the number of objects. */
	@Test
	public void tagDataBytesKeyLayerObjectsByLayer() throws Exception {
		Map<TagDataValueId, Object> objects = new java.util.HashMap<TagDataValueId, Object>();
		objects.put(TagDataValueId.TID, "E2801160");
		objects.put(TagDataValueId.GPS_LOCATION, "41.4,2.1");
		DefaultTagData t = new DefaultTagData(HexStringX.getArrayFromHexString("3034ABCD"), 1000L, 1, -60, 0, 0, 2, 0, 0, null, objects);
		// addNewLayer makes layer 1 with one TID, while layer 0 keeps its two objects.
		t.addNewLayer(2000L, 1, -61, 0, 0, 3, 0, 0, java.util.Collections.<TagDataValueId, Object>singletonMap(TagDataValueId.TID, "E2801161"));
		com.welmevio.serializable.ByteArrayContainer c = new com.welmevio.serializable.ByteArrayContainer();
		byte[] b = t.toByteArray();
		c.fromByteArray(b, 0, b.length);
		// Each key is p, then the layer index, an underscore and the value id name.
		assertEquals("E2801160", c.get("p0_TID"));
		assertEquals("41.4,2.1", c.get("p0_GPS_LOCATION"));
		assertEquals("E2801161", c.get("p1_TID"));
	}

	/** An inventory keeps its type and device through its map and its bytes, and can be added to after. */
	@Test
	public void inventoryKeepsTypeAndDeviceThroughItsMapAndBytes() throws Exception {
		java.util.List<com.welmevio.spec.model.ReadEvent> reads = new java.util.ArrayList<com.welmevio.spec.model.ReadEvent>();
		reads.add(new DefaultReadEvent(new DefaultTagData(HexStringX.getArrayFromHexString("3034AB01"), 1000L, 1, -60, 0, 0, 1, 0, 0, null, null), "dev1", null));
		reads.add(new DefaultReadEvent(new DefaultTagData(HexStringX.getArrayFromHexString("3034AB02"), 1001L, 1, -62, 0, 0, 2, 0, 0, null, null), "dev1", null));
		DefaultSingleDeviceInventory a = new DefaultSingleDeviceInventory("dev1", reads, Inventory.Type.SYNCHRONOUS, 250L);
		// a is made immutable and activated, and b is then built only from a's XMap.
		a.makeImmutable();
		a.activate();
		DefaultSingleDeviceInventory b = new DefaultSingleDeviceInventory();
		b.fromXMap(a.toXMap());
		assertEquals(Inventory.Type.SYNCHRONOUS, b.getType());
		assertEquals("dev1", b.getDeviceId());
		assertEquals(2, b.size());
		b.addInventory(a);
		// a has an elapsed time of 250 ms, and b holds the same 250 from the map, so adding a to b
		// gives 250 + 250 = 500.
		assertEquals(500L, b.getEllapsedTime());

		DefaultSingleDeviceInventory c = new DefaultSingleDeviceInventory();
		// An empty asynchronous inventory with elapsed time -1 still keeps its type and device
		// through the byte form.
		c.fromByteArray(new DefaultSingleDeviceInventory("dev2", new java.util.ArrayList<com.welmevio.spec.model.ReadEvent>(), Inventory.Type.ASYNCHRONOUS, -1).toByteArray());
		assertEquals(Inventory.Type.ASYNCHRONOUS, c.getType());
		assertEquals("dev2", c.getDeviceId());
	}

	@Test
	public void readTriggerConfRoundTripsAndRefusesAOneSensorPair() throws Exception {
		DefaultReadTriggerConf c = new DefaultReadTriggerConf();
		// The first trigger is GPI 1 reading antennas 1 and 2. The second names two GPIs, 0,1, and
		// is a sensor pair.
		c.fromJSON("{\"onTime\":500,\"singleShot\":true,\"trigger\":[{\"gpi\":1,\"conf\":{\"antennas\":\"1,2\"}},"
				+ "{\"gpi\":\"0,1\",\"isSensorPair\":true,\"conf\":{\"antennas\":\"3\"}}]}");
		DefaultReadTriggerConf d = new DefaultReadTriggerConf();
		d.fromJSON(c.toJSON());
		assertEquals(500, d.getOnTime());
		assertTrue(d.isSingleShot());
		// The antenna map is keyed by the GPI text, so GPI 1 is looked up as "1".
		assertEquals(Arrays.asList(1, 2), d.getAntennaMap().get("1"));
		assertTrue(d.isSensorPair("0,1"));
		assertFalse(d.isSensorPair("1"));
		try {
			// A sensor pair with a single GPI is refused with InvalidFormatException.
			d.fromJSON("{\"trigger\":[{\"gpi\":2,\"isSensorPair\":true,\"conf\":{\"antennas\":\"1\"}}]}");
			fail();
		} catch (InvalidFormatException expected) {
		}
	}
}
