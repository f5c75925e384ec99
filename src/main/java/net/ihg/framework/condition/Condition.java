package net.ihg.framework.condition;

import net.ihg.util.xmap.XMLMarshallable;

/**
 * A node of a condition tree. The tree is data: its users evaluate it against their own objects.
 */
public interface Condition extends XMLMarshallable {
}
