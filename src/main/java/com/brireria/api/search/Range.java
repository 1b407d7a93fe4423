/*
 * Describes a one- or two-sided range on one field: a lower bound with its comparator, an upper
 * bound with its comparator, or both. The constructor requires a field and at least one bound.
 * Each bound that is set needs a comparator, and that comparator must be GE, GT, LE or LT. A
 * comparator passed with a null bound is stored without a check. Bounds are strings, so the
 * constructor never checks that the lower bound is below the upper one.
 */
package com.brireria.api.search;

import com.zallenor.utils.StringUtils;

import java.util.Objects;

/**
 * 範圍：以一個欄位當作基準，設定大下限和範圍值。
 * 
 * 設定方式可以是只設定下限，或是設定上限，或是上、下限都有。
 * 範例：<br>
 * lowerbound=1, lowerComparator=Comparator.GE(<b>&gt;=</b>), field=age, upperComparator=Comparator.LT(<b>&lt;</b>), upperbound=10
 * 
 * lowerComparator和upperComparator都不能是 <b>=</b>，在這裡Comparator只能以比較來使用（GE、GT、LE、LT）。
 * <br>
 * 
 * 當然如果你只想要比1 <b>&gt;=</b> age，請將upperbound設定成null：<br>
 * lowerbound=1, lowerComparator=Comparator.GE(<b>&gt;=</b>), field=age, upperComparator=null, upperbound=null<br>
 * 或是age < 10, 請將lowerbound設定成null：<br>
 * lowerbound=null, lowerComparator=null, field=age, upperComparator=Comparator.LT(<b>&lt;</b>), upperbound=10<br>
 * <b>記住lowerbound和lowerComparator一定是一起設定成null。upperbound和upperComparator也是。</b><br>
 * <br>
 *
 */
public class Range implements Clause {
	
	/**
	 * These are the member names of the range object in the JSON that the search reader parses.
	 */
	public static final String KEY_LOWERBOUND = "lowerbound";
	public static final String KEY_LOWERCOMPARATOR = "lowercomparator";
	public static final String KEY_FIELD = "field";
	public static final String KEY_UPPERCOMPARATOR = "uppercomparator";
	public static final String KEY_UPPERBOUND = "upperbound";
	public static final String KEY_RANGE = "range";
	
	private String lowerbound;
	private Comparator lowerComparator;
	private String field;
	private Comparator upperComparator;
	private String upperbound;
	
	/**
	 * 
	 * @param lowerbound 下限
	 * @param upperbound 上限
	 * 
	 */
	public Range(String lowerbound, Comparator lowerComparator,
			     String field,
			     Comparator upperComparator, String upperbound) {
		// An empty field is rejected just like a null one.
		if(field == null || field.length() == 0) {
			throw new IllegalArgumentException("field is null");
		}
		
		// At least one side must exist. Range(null, null, "age", LT, "10") passes, while
		// Range(null, null, "age", null, null) throws.
		if(lowerbound == null && upperbound == null) {
			throw new IllegalArgumentException("lowerbound and upperbound both are null");
		}
		
		if(lowerbound != null) {
			if(lowerComparator == null) {
				throw new IllegalArgumentException("lowerbound is not null but lowerComparator is null");
			}
			checkComparator(lowerComparator);
		}
		
		if(upperbound != null) {
			if(upperComparator == null) {
				throw new IllegalArgumentException("upperbound is not null but upperComparator is null");
			}
			checkComparator(upperComparator);
		}
		
		this.lowerbound = lowerbound;
		this.lowerComparator = lowerComparator;
		this.field = field;
		this.upperComparator = upperComparator;
		this.upperbound = upperbound;
	}
	
	public String getLowerbound() {
		return lowerbound;
	}
	
	public Comparator getLowerComparator() {
		return lowerComparator;
	}
	
	public String getField() {
		return field;
	}
	
	public Comparator getUpperComparator() {
		return upperComparator;
	}
	
	public String getUpperbound() {
		return upperbound;
	}
	
	@Override
	public final ClauseType getClauseType() {
		return ClauseType.RANGE;
	}

	/**
	 * Only the ordering comparators are allowed. EQ, CT and NC fall to the default branch and
	 * throw.
	 */
	private static void checkComparator(Comparator c) {
		switch(c) {
		case GE:
		case GT:
		case LE:
		case LT:
			return;
		default:
			throw new IllegalArgumentException(c +" cannot use in Range. GE, GT, LE, LT only");
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Range) {
			Range rhs = (Range)obj;
			if(field == null || !field.equals(rhs.field))
				return false;
			
			// The branch depends on which bounds this object has, and comparators are enum
			// constants, so == compares them. A side that is null here must also be null on rhs,
			// so a lower-only range never equals a range with the same lower side plus an upper
			// side.
			if(lowerbound != null && upperbound != null) {
				if( lowerbound.equals(rhs.lowerbound) &&
					lowerComparator == rhs.lowerComparator &&
					upperbound.equals(rhs.upperbound) &&
					upperComparator == rhs.upperComparator) {
					return true;
				}
			} else if(lowerbound == null) {
				if(rhs.lowerbound == null &&
				   upperbound.equals(rhs.upperbound) &&
				   upperComparator == rhs.upperComparator)
					return true;
			} else if(upperbound == null) {
				if(rhs.upperbound == null &&
				   lowerbound.equals(rhs.lowerbound) &&
				   lowerComparator == rhs.lowerComparator)
					return true;
			}
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Equal ranges share the field and both bounds, so hashing only these keeps hashCode
		// consistent with equals.
		return Objects.hash(field, lowerbound, upperbound);
	}
	
	/**
	 * Each variant leaves out the side that is absent. The final line is reached only when both
	 * bounds are null, which the constructor does not allow.
	 */
	@Override
	public String toString() {
		if(lowerbound != null && upperbound != null) {
			return StringUtils.objcat('"', lowerbound, '"', lowerComparator, '"', field, '"', upperComparator, '"', upperbound, '"');
		} else if(lowerbound == null) {
			return StringUtils.objcat(field, '"', upperComparator, '"', upperbound, '"');
		} else if(upperbound == null) {
			return StringUtils.objcat('"', lowerbound, '"', lowerComparator, '"', field);
		}
		
		return StringUtils.objcat("INVALID RANGE:", '"', lowerbound, '"', lowerComparator, '"', field, '"', upperComparator, '"', upperbound, '"');
	}

}
