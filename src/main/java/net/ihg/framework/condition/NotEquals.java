package net.ihg.framework.condition;

/**
 * Holds when the attribute differs from the value.
 */
public class NotEquals extends KeyCondition {
}
