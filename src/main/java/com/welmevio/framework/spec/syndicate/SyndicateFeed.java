package com.welmevio.framework.spec.syndicate;

import java.util.List;

/**
 * A feed of entries, newest first.
 */
public interface SyndicateFeed {

	String getId();

	String getTitle();

	void addEntry(SyndicateEntry entry);

	List<SyndicateEntry> getEntries();
}
