package net.ihg.framework.condition;

/**
 * Holds when every condition of its list holds.
 */
public class And extends ConditionList {
}
