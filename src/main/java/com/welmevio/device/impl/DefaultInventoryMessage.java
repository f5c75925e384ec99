/*
 * Carries an inventory together with the agent, device and location ids, and converts it to and
 * from a flat XMap. toXMap writes the inventory's device id, type, elapsed time and the first
 * TagData of each ReadEvent, then removes each key listed as hidden. fromXMap rebuilds an
 * inventory from those keys, with one ReadEvent per tag. getInventoryX gives the same tags
 * converted to TagDataX. Hidden keys build up through addHiddenAttributes and apply to every later
 * toXMap.
 */
package com.welmevio.device.impl;

import com.welmevio.spec.message.DeviceMessage;
import com.welmevio.spec.message.LocationMessage;
import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.ReadEvent;
import com.welmevio.spec.model.TagData;
import com.welmevio.spec.model.TagDataX;
import com.welmevio.spec.model.WelmevioObjectFactory;
import com.welmevio.util.TagDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.ihg.framework.message.AbstractMessage;
import net.ihg.serializable.InvalidFormatException;
import net.ihg.util.xmap.XMLMarshallableUtil;

/**
 * The message that carries an inventory (alias "inventory"): the agent, device and location it
 * comes from, and the inventory's device, type, time and tags. The hidden attributes are left out
 * of its XMap.
 */
public class DefaultInventoryMessage extends AbstractMessage implements LocationMessage, DeviceMessage {

	private Inventory inventory;
	private String deviceId;
	private String advanNetId;
	private String location;
	/**
	 * Names of keys to drop from the result of toXMap; a HashSet, so repeated names count once.
	 */
	private Collection<String> hidden = new HashSet<String>();

	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inv) {
		this.inventory = inv;
	}

	/** The inventory's tags in their X form; an ASYNCHRONOUS inventory gives an ASYNCHRONOUS one. */
	public InventoryX getInventoryX() {
		if (inventory == null) {
			return null;
		}
		List<TagDataX> tags = new ArrayList<TagDataX>();
		// Only the first TagData of each ReadEvent is used, so any further reads in a ReadEvent
		// are left out.
		for (ReadEvent re : inventory.getItems().values()) {
			tags.add(TagDataUtil.toTagDataX(re.getFirst()));
		}
		// Any type other than ASYNCHRONOUS, null included, becomes SYNCHRONOUS.
		return WelmevioObjectFactory.getGlobal().createInventoryX(inventory.getDeviceId(), tags,
				Inventory.Type.ASYNCHRONOUS.equals(inventory.getType()) ? InventoryX.Type.ASYNCHRONOUS : InventoryX.Type.SYNCHRONOUS);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String id) {
		this.deviceId = id;
	}

	public void setAdvanNetId(String id) {
		this.advanNetId = id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void addHiddenAttributes(Collection<String> atts) {
		if (atts != null) {
			// A null collection adds nothing.
			hidden.addAll(atts);
		}
	}

	@Override
	public Map toXMap() {
		Map m = super.toXMap();
		XMLMarshallableUtil.setString(m, "advanNetId", advanNetId);
		XMLMarshallableUtil.setString(m, "deviceId", deviceId);
		XMLMarshallableUtil.setString(m, "location", location);
		if (inventory != null) {
			XMLMarshallableUtil.setString(m, "inventoryDeviceId", inventory.getDeviceId());
			XMLMarshallableUtil.setEnum(m, "inventoryType", inventory.getType());
			XMLMarshallableUtil.setLong(m, "time", inventory.getEllapsedTime());
			List<TagData> tags = new ArrayList<TagData>();
			for (ReadEvent re : inventory.getItems().values()) {
				tags.add(re.getFirst());
			}
			XMLMarshallableUtil.setList(m, "tags", tags, "tag", true);
		}
		// This runs after every key is set, so any key can be hidden, including the superclass's
		// own keys and "tags"; hiding "location" drops it from the map.
		m.keySet().removeAll(hidden);
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		super.fromXMap(m);
		advanNetId = XMLMarshallableUtil.getString(m, "advanNetId");
		deviceId = XMLMarshallableUtil.getString(m, "deviceId");
		location = XMLMarshallableUtil.getString(m, "location");
		Inventory.Type type = XMLMarshallableUtil.getEnum(m, "inventoryType", Inventory.Type.class);
		// "inventoryType" decides whether an inventory is rebuilt; a map without it leaves
		// inventory unchanged, even when "tags" is present.
		if (type != null) {
			String invDeviceId = XMLMarshallableUtil.getString(m, "inventoryDeviceId");
			List<ReadEvent> reads = new ArrayList<ReadEvent>();
			for (Object td : XMLMarshallableUtil.getMapOfMarshallables(m, "tags", "tag")) {
				// Each tag becomes one read event on the inventory's device, with null as the
				// third argument.
				reads.add(WelmevioObjectFactory.getGlobal().createReadEvent((TagData) td, invDeviceId, null));
			}
			// A missing "time" gives -1.
			inventory = WelmevioObjectFactory.getGlobal().createInventory(invDeviceId, reads, type, XMLMarshallableUtil.getLong(m, "time", -1));
		}
	}
}
