/*
 * Common interface for query clauses, letting conditions, operators, ranges and terms report which
 * kind they are.
 */
package com.brireria.api.search;

/**
 * 查詢子句：Condition、Operator、Range、Term的共同介面。
 *
 */
public interface Clause {
	
	public enum ClauseType {
		CONDITION,
		OPERATOR,
		RANGE,
		TERM
	}
	
	public ClauseType getClauseType();
	
}
