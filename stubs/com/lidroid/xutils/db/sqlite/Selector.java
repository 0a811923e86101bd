// Stand-in for xUtils 2's Selector: the bean class to read and one condition on a column.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private String whereClause;
	private Object whereValue;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** op is an SQL comparison such as "="; value goes to the query as a parameter. */
	public Selector where(String columnName, String op, Object value) {
		whereClause = "\"" + columnName + "\" " + op + " ?";
		whereValue = value;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The condition with one "?" for getWhereValue(), or null when there is none. */
	public String getWhereClause() {
		return whereClause;
	}

	public Object getWhereValue() {
		return whereValue;
	}
}
