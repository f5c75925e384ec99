/*
 * A filter on single reads that can be saved to and loaded from XML. accepts decides for each
 * TagDataX, and hidden attributes are added one by one or as a collection.
 */
package com.welmevio.spec.filter;

import java.util.Collection;

import com.welmevio.spec.model.TagDataX;

import net.ihg.util.xmap.XMLMarshallable;

/** Accepts or rejects single reads. */
public interface TagXFilter extends XMLMarshallable {

	boolean accepts(TagDataX tag);

	void addHiddenAttribute(String att);

	void addHiddenAttributes(Collection<String> atts);
}
