package com.welmevio.spec.reader;

import java.util.List;

import com.welmevio.spec.model.LocatedTagData;
import com.welmevio.spec.model.ReadEvent;

/**
 * Works out where the tags of a set of reads are.
 */
public interface InventoryResolver {

	public List<LocatedTagData> resolve(List<ReadEvent> events);
}
