/*
 * Represents a single condition made of a field, a comparator and a value, with the field and
 * value as strings. Unlike Range, any comparator is accepted, including EQ, CT and NC. The field
 * and value must both be non-empty.
 */
package com.brireria.api.search;

import com.zallenor.utils.StringUtils;

import java.util.Objects;

/**
 * 查詢條件：指定一個欄位名稱，運算子，和基準值以進行查詢。<br>
 * 範例：如果要查詢age&lt;10欄位資料，Term內容分別是：<br>
 * field="age", comparator=Comparator.LT, value="10"
 * <br>
 * 所有查詢數值一律以String來表示。
 *
 */
public class Term implements Clause {
	
	public static final String KEY_FIELD = "field";
	public static final String KEY_COMPARATOR = "comparator";
	public static final String KEY_VALUE = "value";
	public static final String KEY_TERM = "term";
	
	private String field;
	private String value;
	private Comparator comparator;
	
	/**
	 * Rejects a null or empty field or value, and a null comparator, with one exception whose
	 * message shows all three. A term parsed from JSON that lacks "value" fails here, for example.
	 */
	public Term(String field, Comparator comp, String value) {
		if(field == null || field.length() == 0 || comp == null ||
			value == null || value.length() == 0) {
			throw new IllegalArgumentException(StringUtils.objcat("null argument. field:", field, " comparator:", comp, " value:", value));
		}
		
		this.field = field;
		this.value = value;
		this.comparator = comp;
	}

	@Override
	public final ClauseType getClauseType() {
		return ClauseType.TERM;
	}
	
	public String getField() {
		return field;
	}
	
	public String getValue() {
		return value;
	}
	
	public Comparator getComparator() {
		return comparator;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Term) {
			Term rhs = (Term)obj;
			if(field == null || value == null || comparator == null || comparator != rhs.comparator || !field.equals(rhs.field) || !value.equals(rhs.value))
				return false;
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three members that equals compares, so equal terms get equal hashes.
		return Objects.hash(field, comparator, value);
	}
	
	@Override
	public String toString() {
		return StringUtils.objcat('"', field, '"', comparator, '"', value, '"');
	}

}
