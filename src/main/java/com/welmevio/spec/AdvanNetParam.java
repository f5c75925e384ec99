package com.welmevio.spec;

import java.util.regex.Pattern;

/**
 * Patterns of the SystemParam paths that address the remote system: group 1 is the id or the
 * field path they name.
 * <ul>
 * <li>/advannet/processor/byId/&lt;id&gt;/&lt;field&gt;</li>
 * <li>/advannet/controller/&lt;field&gt;</li>
 * <li>/advannet/services/byId/&lt;id&gt;/&lt;field&gt;</li>
 * </ul>
 */
public class AdvanNetParam {
	public static final Pattern PROCESSOR_ID = Pattern.compile("^/advannet/processor/byId/([^/]+)/.+$");
	public static final Pattern PROCESSOR_FIELD = Pattern.compile("^/advannet/processor/byId/[^/]+/(.+)$");
	public static final Pattern CONTROLLER_FIELD = Pattern.compile("^/advannet/controller/(.+)$");
	public static final Pattern SERVICES_ID = Pattern.compile("^/advannet/services/byId/([^/]+)/.+$");
	public static final Pattern SERVICES_FIELD = Pattern.compile("^/advannet/services/byId/[^/]+/(.+)$");
}
