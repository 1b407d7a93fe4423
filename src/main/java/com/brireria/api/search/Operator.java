/*
 * AND and OR connect the clauses inside a condition, and each reports itself as an operator
 * clause.
 */
package com.brireria.api.search;

/**
 * 邏輯運算子：連接Condition中前後的子句。
 *
 */
public enum Operator implements Clause {
	AND,
	OR;
	
	@Override
	public final ClauseType getClauseType() {
		return ClauseType.OPERATOR;
	}
	
}
