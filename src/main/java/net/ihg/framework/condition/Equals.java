package net.ihg.framework.condition;

/**
 * Holds when the attribute equals the value.
 */
public class Equals extends KeyCondition {
}
