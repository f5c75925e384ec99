/*
 * An alarm event that carries the whole set of disabled tags, each with its EPC and disable time.
 */
package com.welmevio.spec.event;

import java.util.Set;

public interface DisabledTagsChangedEvent extends AlarmEvent {

	Set<DisabledTag> getDisabledTags();

	void setDisabledTags(Set<DisabledTag> tags);
}
