package net.ihg.util;

import net.ihg.util.xmap.XMLMarshallable;

/** A version: dotted version text plus a revision, comparable and marshallable. */
@SuppressWarnings("rawtypes")
public interface GenericVersion extends Comparable, XMLMarshallable {

	/** The dotted version, e.g. "2.1.3". */
	String getVersion();

	/** The third part of the dotted version, or null. */
	String getVersionRevision();

	/** Version, revision (and date when known) joined with '-'. */
	String getCompleteVersion();
}
