package net.ihg.framework.condition;

/**
 * Holds when any condition of its list holds.
 */
public class Or extends ConditionList {
}
