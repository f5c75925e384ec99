package com.welmevio.spec.model;

public interface InventoryFilter {

	void filter(Inventory inv) throws InventoryException;
}
