/*
 * Makes feeds and entries held only in memory. Each feed keeps its entries in a linked list,
 * newest first, trimmed to MAX_ENTRIES. Entries are stamped with the time they are created.
 */
package com.welmevio.framework.spec.syndicate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates feeds and their entries. A feed keeps its latest 100 entries.
 */
public class SyndicateManager {

	private static final int MAX_ENTRIES = 100;
	private static final SyndicateManager global = new SyndicateManager();

	public static SyndicateManager getGlobal() {
		return global;
	}

	/**
	 * Each call returns a new, independent feed; nothing records ids, so the same id twice gives
	 * two unrelated feeds.
	 */
	public SyndicateFeed createFeed(final String id, final String title) {
		return new SyndicateFeed() {
			private final LinkedList<SyndicateEntry> entries = new LinkedList<SyndicateEntry>();

			public String getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public synchronized void addEntry(SyndicateEntry entry) {
				// Adding first and then trimming keeps 100 entries: the 101st add drops the
				// oldest. Duplicates are not checked.
				entries.addFirst(entry);
				if (entries.size() > MAX_ENTRIES) {
					entries.removeLast();
				}
			}

			public synchronized List<SyndicateEntry> getEntries() {
				// A copy is returned, so callers can iterate it while others add.
				return new ArrayList<SyndicateEntry>(entries);
			}
		};
	}

	public SyndicateEntry createEntry(final String id, final String title, final String content) {
		// The timestamp is taken when the entry is created, not when a feed receives it.
		final long published = System.currentTimeMillis();
		return new SyndicateEntry() {
			public String getId() {
				return id;
			}

			public String getTitle() {
				return title;
			}

			public String getContent() {
				return content;
			}

			public long getPublished() {
				return published;
			}
		};
	}
}
