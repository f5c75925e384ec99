package com.welmevio.spec.model;

import java.util.List;

/** The TagDataX reads of one device. */
public interface InventoryX {

	enum Type {
		SYNCHRONOUS, ASYNCHRONOUS
	}

	List<TagDataX> getItems();
}
