/*
 * Pairs a non-empty field name with a non-null sort direction. The constructor throws
 * IllegalArgumentException otherwise, so any object that is built has the given direction in place
 * of the ASCENDING default.
 */
package com.brireria.api.search;

import com.zallenor.utils.StringUtils;

/**
 * 排序：指定欄位與方向以進行排序。
 *
 */
public class Sorting {
	
	public static final String KEY_SORTING = "sorting";
	public static final String KEY_FIELD = "field";
	public static final String KEY_DIRECTION = "direction";
	
	private String field;
	private Direction direction = Direction.ASCENDING;
	
	public Sorting(String field, Direction direction) {
		if(field != null && field.length() != 0 && direction != null) {
			this.field = field;
			this.direction = direction;
		} else {
			throw new IllegalArgumentException(StringUtils.objcat("field:", field, " direction:", direction));
		}
	}
	
	public String getField() {
		return field;
	}
	
	public Direction getDirection() {
		return direction;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Sorting) {
			Sorting rhs = (Sorting)obj;
			// Equal only when both the field text and the direction match. Direction constants
			// compare with ==.
			if(field == null || direction == null || direction != rhs.direction || !field.equals(rhs.field))
				return false;
			return true;
		}
		
		return false;
	}

	@Override
	public String toString() {
		// Gives field, a colon, then the direction, which is the form Paging.toString joins with
		// commas.
		return StringUtils.objcat(field, ":", direction);
	}
	
}
