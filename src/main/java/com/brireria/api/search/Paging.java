/*
 * Holds a page window as a start offset and a page length, which default to 0 and 20, plus an
 * ordered list of sort keys. Setters and addSorting return the same object so calls can be
 * chained, and the JSON reader fills one this way while it parses a paging object.
 */
package com.brireria.api.search;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 資料分頁：分為offset和length，offset是起始點，length是現在這一頁要取得的長度。 <br>
 * 同時可以設定多重排序欄位。
 *
 */
public class Paging {
	
	public static final String KEY_PAGING = "paging";
	public static final String KEY_OFFSET = "offset";
	public static final String KEY_LENGTH = "length";
	
	private int offset = 0;
	private int length = 20;
	private List<Sorting> sortingList;
	
	public Paging() {
		this.sortingList = new LinkedList<Sorting>();
	}
	
	public Paging(int offset, int length) {
		this.offset = offset;
		this.length = length;
		this.sortingList = new LinkedList<Sorting>();
	}
	
	public int getOffset() {
		return offset;
	}
	
	public Paging setOffset(int offset) {
		this.offset = offset;
		return this;
	}
	
	public int getLength() {
		return length;
	}
	
	public Paging setLength(int length) {
		this.length = length;
		return this;
	}
	
	/**
	 * The Sorting constructor throws IllegalArgumentException on an empty field or a null
	 * direction, so that check happens here before anything is added.
	 */
	public Paging addSorting(String field, Direction direction) {
		return addSorting(new Sorting(field, direction));
	}
	
	/**
	 * Null is ignored. Entries keep the order of the calls.
	 */
	public Paging addSorting(Sorting sorting) {
		if(sorting != null)
			sortingList.add(sorting);
		return this;
	}
	
	public List<Sorting> getSortingList() {
		return sortingList;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj)
			return true;
		
		if(obj instanceof Paging) {
			Paging rhs = (Paging)obj;
			if(offset != rhs.offset || length != rhs.length)
				return false;
			
			// Lists compare element by element in order, so the same keys added in a different
			// order are not equal.
			if(sortingList == null || !sortingList.equals(rhs.sortingList))
				return false;
			
			return true;
		}
		
		return false;
	}

	/**
	 * Sort keys follow "&sorting=" and are joined by commas, each in the field:direction form that
	 * Sorting.toString gives.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "[paging:offset=" ).append(offset)
		  .append( "&length=" ).append(length);
		
		if(!sortingList.isEmpty()) {
			sb.append("&sorting=");
			Iterator<Sorting> i = sortingList.iterator();
			while(i.hasNext()) {
				sb.append(i.next());
				if(i.hasNext()) {
					sb.append(',');
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}
}
