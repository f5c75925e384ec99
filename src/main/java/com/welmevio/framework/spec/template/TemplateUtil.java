package com.welmevio.framework.spec.template;

import java.nio.charset.StandardCharsets;

public class TemplateUtil {

	/** A template loaded from the text (UTF-8). */
	public static <T> TemplateInstance<T> compile(String template) {
		TemplateInstance<T> t = TemplateManager.GLOBAL.getInstance();
		t.load(template.getBytes(StandardCharsets.UTF_8));
		return t;
	}
}
