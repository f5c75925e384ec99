package com.welmevio.adrd_m4_100;

import com.welmevio.thingmagic.TMSerialReader;
import com.thingmagic.ReaderException;
import com.thingmagic.TagReadData;

import java.util.Collections;
import java.util.List;

/**
 * The serial reader that Reader.create gives the program for a ThingMagic module: it can also
 * read into a list the caller keeps.
 */
public class WelmevioSerialReader extends TMSerialReader {

	public WelmevioSerialReader(String uri) throws ReaderException {
		super(uri);
	}

	/** One inventory of timeout ms over the read plan; the reads are added to tags. */
	public int read(long timeout, List<TagReadData> tags) throws ReaderException {
		TagReadData[] reads = read(timeout);
		Collections.addAll(tags, reads);
		return reads.length;
	}
}
