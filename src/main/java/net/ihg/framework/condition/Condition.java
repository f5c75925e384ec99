package net.ihg.framework.condition;

/**
 * A node of a condition tree. The tree is data: its users evaluate it against their own objects.
 */
public interface Condition {
}
