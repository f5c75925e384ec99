/*
 * Checks that SQL text is a single read-only SELECT statement.
 */
package com.welmevio.util.sql;

import java.util.regex.Pattern;

/**
 * SQL checks.
 */
public class SQLUtil {

	private static final Pattern WRITE = Pattern.compile("\\b(insert|update|delete|drop|alter|create|truncate|grant|revoke|merge|replace)\\b",
			Pattern.CASE_INSENSITIVE);

	private SQLUtil() {
	}

	/** True for a single SELECT statement that writes nothing. */
	public static boolean verifySelectQuery(String sql) {
		if (sql == null)
			return false;
		String s = sql.trim();
		if (s.endsWith(";"))
			s = s.substring(0, s.length() - 1);
		// One trailing semicolon is stripped first; any remaining semicolon, or a write keyword as
		// a whole word, fails, so 'select updated from t' passes.
		return s.toLowerCase().startsWith("select") && s.indexOf(';') < 0 && !WRITE.matcher(s).find();
	}
}
