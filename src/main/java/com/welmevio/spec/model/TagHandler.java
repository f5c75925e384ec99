package com.welmevio.spec.model;

/** Handles the tags whose EPC matches its patterns (sensor tags and the like). */
public interface TagHandler {
}
