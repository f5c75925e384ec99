package com.welmevio.util.alias;

import net.ihg.util.InitializableBase;

/**
 * A named type of the class factory (an alias such as FLOAT or STRING whose setting javaClass
 * names the Java class of its values).
 */
public class TypeDefinition extends InitializableBase {

	private String javaClass;

	@Override
	public void onInit() {
		super.onInit();
		javaClass = getConfigurationHelper().getString("javaClass");
	}

	public String getJavaClass() {
		return javaClass;
	}

	public String toString() {
		return "TypeDefinition[" + javaClass + "]";
	}
}
