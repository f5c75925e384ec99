/*
 * Builds an AudioAction through ClassFactoryManager with a JSON expr and checks the condition
 * ActionSupport derives from its cond field. A single gpi object becomes one GPICondition, and an
 * array becomes a ConditionList of the entries it accepts.
 */
package com.welmevio.reader.impl.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welmevio.os.impl.action.AudioAction;

import java.util.HashMap;
import java.util.Map;

import net.ihg.util.ClassFactoryManager;

import org.junit.Test;

/** An action's "cond" expression becomes its GPI conditions. */
public class ActionSupportTest {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	static ActionSupport action(String expr) {
		Map m = new HashMap();
		m.put("class", AudioAction.class.getName());
		m.put("id", "beep");
		m.put("name", "beep.wav");
		m.put("expr", expr);
		return (ActionSupport) ClassFactoryManager.getGlobal().getInstance(m);
	}

	@Test
	public void oneConditionOrAListOfThemKeepingTheValidOnes() {
		// A gpi with only a line set defaults to high.
		ActionSupport.GPICondition c = (ActionSupport.GPICondition) action("{\"cond\":{\"gpi\":{\"line\":2}}}").condition;
		assertEquals(2, c.getLine());
		assertTrue(c.isHigh());

		ActionSupport.ConditionList l = (ActionSupport.ConditionList) action(
				"{\"cond\":[{\"gpi\":{\"line\":3,\"high\":false}},{\"zone\":1},{\"gpi\":{}}]}").condition;
		assertEquals(2, l.getConditions().size());
		ActionSupport.GPICondition first = (ActionSupport.GPICondition) l.getConditions().get(0);
		assertEquals(3, first.getLine());
		assertFalse(first.isHigh());
		assertEquals(1, ((ActionSupport.GPICondition) l.getConditions().get(1)).getLine());
	}
}
