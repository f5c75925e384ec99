/*
 * Base class for inventory processors. Subclasses supply process for each batch of located tags.
 * Initialization runs the parent setup and then loads the configuration helper.
 */
package com.welmevio.reader.impl.inventory;

import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.reader.RFIDInventoryProcessor;

import java.util.List;

import net.ihg.util.InitializableBase;
import net.ihg.util.log.ClassLog;
import net.ihg.util.log.ClassLogFactory;

public abstract class InventoryProcessorSupport extends InitializableBase implements RFIDInventoryProcessor {

	protected static ClassLog log = ClassLogFactory.getLog("InventoryProcessor");

	@Override
	public void onInit() {
		super.onInit();
		getConfigurationHelper();
	}


	@Override
	public abstract void process(List<LocatedTagData> tags) throws Exception;


	/**
	 * Nothing to clear at this level; subclasses that keep state override it.
	 */
	@Override
	public void resetStatus() {

	}

}
