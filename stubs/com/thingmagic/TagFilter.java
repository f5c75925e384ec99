// Stand-in for the ThingMagic Mercury API (com.thingmagic), which no registry serves. The reader
// module is a device, so this is a simulated reader: see Reader for the settings that choose the
// simulated tags.
package com.thingmagic;

/** Selects the tags an inventory or a tag operation acts on; the simulated reader knows Gen2.Select. */
public interface TagFilter {
}
