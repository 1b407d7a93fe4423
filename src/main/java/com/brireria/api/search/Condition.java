/*
 * Holds clauses in the order they were added, and addClause returns this so calls can be chained.
 * Equality and hash follow the list's contents and order. toString prints the clauses inside
 * parentheses, separated by spaces, so nested conditions print as nested groups.
 */
package com.brireria.api.search;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 查詢條件組：依序存放Term、Range、Operator和巢狀的Condition。
 *
 */
public class Condition implements Clause {
	
	private List<Clause> clauseList = new LinkedList<Clause>();
	
	public Condition addClause(Clause clause) {
		clauseList.add(clause);
		return this;
	}
	
	public List<Clause> getClauseList() {
		// Returns the internal list itself, so any change a caller makes alters this condition.
		return clauseList;
	}
	
	@Override
	public final ClauseType getClauseType() {
		return ClauseType.CONDITION;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Condition) {
			return clauseList.equals(((Condition)obj).clauseList);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return clauseList.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		Iterator<Clause> i = clauseList.iterator();
		while(i.hasNext()) {
			sb.append(i.next());
			// A space goes only between clauses, so an empty condition prints as ().
			if(i.hasNext()) {
				sb.append(' ');
			}
		}
		sb.append(')');
		return sb.toString();
	}
	
}
