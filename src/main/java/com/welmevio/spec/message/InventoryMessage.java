/*
 * Declares access to a message's inventory, both as an EPC-keyed Inventory and as an InventoryX,
 * plus a way to add hidden attribute names.
 */
package com.welmevio.spec.message;

import java.util.Collection;

import com.welmevio.spec.model.Inventory;
import com.welmevio.spec.model.InventoryX;

import net.ihg.framework.message.Message;

/** A message that carries an inventory. */
public interface InventoryMessage extends Message {

	Inventory getInventory();

	void setInventory(Inventory inv);

	InventoryX getInventoryX();

	void addHiddenAttributes(Collection<String> atts);
}
