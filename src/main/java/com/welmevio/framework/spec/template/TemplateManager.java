/*
 * Hands out a new, empty template on each call; it must be loaded before it exports anything.
 */
package com.welmevio.framework.spec.template;

/**
 * Creates template instances.
 */
public class TemplateManager {

	public static final TemplateManager GLOBAL = new TemplateManager();

	public <T> TemplateInstance<T> getInstance() {
		return new TemplateInstance<T>();
	}
}
