/*
 * Holds the tags from one inventory read by a single device, together with the device id and the
 * inventory type. The list is kept by reference, both from the constructor and from setItems.
 */
package com.welmevio.impl.model;

import com.welmevio.spec.model.InventoryException;
import com.welmevio.spec.model.InventorySetterX;
import com.welmevio.spec.model.InventoryX;
import com.welmevio.spec.model.TagDataX;

import java.util.List;

import net.ihg.util.log.ClassLog;

public class DefaultSingleDeviceInventoryX implements InventoryX, InventorySetterX {
	protected static final ClassLog log = ClassLog.getClassLog("[InventoryX]");
	
	private String deviceId;
	private InventoryX.Type type;
	private List<TagDataX> tags;
	
	public DefaultSingleDeviceInventoryX() {}
	public DefaultSingleDeviceInventoryX(String deviceId, List<TagDataX> tags, InventoryX.Type mode) throws InventoryException {
		this.deviceId = deviceId;
		this.type = mode;
		this.tags = tags;
	}

	public InventoryX.Type getType() {return this.type;}
	public String getDeviceId() {return this.deviceId;}
	@Override
	public List<TagDataX> getItems() {return tags;}
	/**
	 * A null tag list counts as zero items.
	 */
	public int size() {return (tags != null)?tags.size():0;}
	
	public void setType(InventoryX.Type type) {this.type = type;}
	public void setItems(List<TagDataX> items) throws InventoryException {
		this.tags = items;
	}
	public void setDeviceId(String id) {this.deviceId = id;}
}
