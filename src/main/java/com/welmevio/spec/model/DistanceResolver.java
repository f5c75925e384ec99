/*
 * Declares one method that gives the ReadEventDistance between two ReadEvents.
 */
package com.welmevio.spec.model;

public interface DistanceResolver {

	ReadEventDistance resolveDistance(ReadEvent old, ReadEvent last);
}
