package com.welmevio.spec.model;

import java.util.Collection;

/** A processor that writes reads and events to CSV files. */
public interface CSVProcessor {

	void shutdown();

	void addHiddenAttribute(String att);

	void addHiddenAttributes(Collection<String> atts);
}
