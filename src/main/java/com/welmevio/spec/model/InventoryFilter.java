/*
 * Declares an XML-marshallable filter applied to an Inventory that may throw InventoryException.
 */
package com.welmevio.spec.model;

import net.ihg.util.xmap.XMLMarshallable;

public interface InventoryFilter extends XMLMarshallable {

	void filter(Inventory inv) throws InventoryException;
}
