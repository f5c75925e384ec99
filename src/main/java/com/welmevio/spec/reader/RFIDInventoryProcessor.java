package com.welmevio.spec.reader;

import java.util.List;

import com.welmevio.spec.model.LocatedTagData;

/**
 * Processes the located tags of an inventory.
 */
public interface RFIDInventoryProcessor {

	public void process(List<LocatedTagData> tags) throws Exception;

	public void resetStatus();
}
