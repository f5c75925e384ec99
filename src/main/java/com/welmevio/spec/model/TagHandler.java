package com.welmevio.spec.model;

import net.ihg.util.xmap.XMLMarshallable;

/** Handles the tags whose EPC matches its patterns (sensor tags and the like). */
public interface TagHandler extends XMLMarshallable {
}
