/*
 * Pairs a condition with optional paging. Equality needs a non-null, equal condition and paging
 * that is equal or null on both sides. The hash uses only the condition, so searches that differ
 * only in paging share a hash.
 */
package com.brireria.api.search;

/**
 * 查詢：查詢條件組和資料分頁。
 *
 */
public class Search {
	
	private Condition condition;
	private Paging paging;
	
	public Search(Condition condition, Paging paging) {
		this.condition = condition;
		this.paging = paging;
	}
	
	public Condition getCondition() {
		return condition;
	}
	
	public Paging getPaging() {
		return paging;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Search) {
			Search rhs = (Search)obj;
			// A null condition equals nothing except the same instance.
			if(condition == null || !condition.equals(rhs.condition))
				return false;
			
			if(paging == null)
				return rhs.paging == null;
			
			return paging.equals(rhs.paging);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return condition == null ? 0 : condition.hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[search:condition=").append(condition);
		// Paging is appended after '&' only when it is set.
		if(paging != null) {
			sb.append('&').append(paging);
		}
		sb.append(']');
		return sb.toString();
	}
	
}
