package com.welmevio.framework.spec.syndicate;

/**
 * One entry of a feed.
 */
public interface SyndicateEntry {

	String getId();

	String getTitle();

	String getContent();

	long getPublished();
}
