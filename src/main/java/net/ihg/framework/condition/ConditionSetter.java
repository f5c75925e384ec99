/*
 * Lets an object be handed the condition it is to apply.
 */
package net.ihg.framework.condition;

public interface ConditionSetter {

	void setCondition(Condition cond);
}
