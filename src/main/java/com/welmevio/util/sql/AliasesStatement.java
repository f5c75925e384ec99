package com.welmevio.util.sql;

import com.welmevio.util.Tuple;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ihg.util.ConfigurationHelper;
import net.ihg.util.InitializableBase;
import net.ihg.util.ObjectHelper;

/**
 * An SQL statement whose values are named by aliases: each ${name} in the SQL is a JDBC
 * parameter, filled from a map of values by name. Parameters are given as index → (class name,
 * "${name}"), or found in the SQL in order (then with no conversion). From the class factory:
 * settings sql and checkSql (a query that tells whether the statement's table exists).
 */
public class AliasesStatement extends InitializableBase {

	private static final Pattern ALIAS = Pattern.compile("\\$\\{([^}]+)\\}");

	private String sql;
	private String checkSql;
	private Map<Integer, Tuple> params;
	private boolean paramsFromQuery;

	public AliasesStatement() {
	}

	public AliasesStatement(String sql, String checkSql, Map<Integer, Tuple> params) {
		this.checkSql = checkSql;
		this.params = params;
		setQuery(sql);
	}

	@Override
	public void onInit() {
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		checkSql = ch.getString("checkSql");
		setQuery(ch.getString("sql"));
	}

	/** Sets the SQL; without given parameters they are taken from its aliases. */
	public void setQuery(String query) {
		this.sql = query;
		if (params == null || params.isEmpty() || paramsFromQuery) {
			paramsFromQuery = true;
			params = new TreeMap<Integer, Tuple>();
			if (query != null) {
				Matcher m = ALIAS.matcher(query);
				int i = 1;
				while (m.find())
					params.put(i++, new Tuple<String, String>(null, m.group()));
			}
		}
	}

	/** The SQL with each alias as a JDBC placeholder. */
	public String getSQL() {
		return sql == null ? null : ALIAS.matcher(sql).replaceAll("?");
	}

	public String getCheckSQL() {
		return checkSql;
	}

	/** Sets each parameter from the value of its alias in values (converted to its class). */
	public void applyParams(PreparedStatement st, Map<String, Object> values) throws SQLException {
		for (Map.Entry<Integer, Tuple> e : params.entrySet()) {
			String alias = String.valueOf(e.getValue().getB());
			Matcher m = ALIAS.matcher(alias);
			String name = m.matches() ? m.group(1) : alias;
			Object v = values.get(name);
			Object type = e.getValue().getA();
			if (v != null && type != null) {
				try {
					v = ObjectHelper.figureOutObject(Class.forName(type.toString()), v);
				} catch (ClassNotFoundException ex) {
					throw new SQLException("Unknown parameter class " + type, ex);
				}
			}
			st.setObject(e.getKey(), v);
		}
	}
}
