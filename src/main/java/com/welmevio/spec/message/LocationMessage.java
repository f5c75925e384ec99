package com.welmevio.spec.message;

/** A message that names the location (shelf, zone) its data comes from. */
public interface LocationMessage extends InventoryMessage {

	void setLocation(String location);
}
