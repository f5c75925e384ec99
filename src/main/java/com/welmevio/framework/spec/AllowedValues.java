package com.welmevio.framework.spec;

import java.util.Collection;

/**
 * The identifiers allowed for one kind of object.
 */
public interface AllowedValues {

	Collection<String> getAllowed();
}
