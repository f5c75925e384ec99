package com.welmevio.spec.model;

/** Recent reads by key. */
public interface ReadHistory {

	/** Gives the key and EPC under which a read is kept. */
	interface KeyResolver {
		String resolve(ReadEvent event);

		String getEpc(ReadEvent event);
	}

	ReadEvent getRead(ReadEvent event, int index, KeyResolver resolver);
}
