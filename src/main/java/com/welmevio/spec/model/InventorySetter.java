/*
 * Declares setters for an inventory's type and its reads, with a replace flag.
 */
package com.welmevio.spec.model;

import java.util.Collection;

public interface InventorySetter {

	void setType(Inventory.Type type);

	void setItems(Collection<ReadEvent> items, boolean replace) throws InventoryException;
}
