/*
 * Maps each comparison operator to its text symbol and back. A static table built once from every
 * constant lets the JSON reader turn a symbol such as ">=" into a constant.
 */
package com.brireria.api.search;

import java.util.HashMap;
import java.util.Map;

/**
 * 比較運算子
 *
 */
public enum Comparator {
	/**
	 * 大於
	 */
	GT(">"),
	/**
	 * 大於等於
	 */
	GE(">="),
	/**
	 * 等於
	 */
	EQ("="),
	/**
	 * 小於等於
	 */
	LE("<="),
	/**
	 * 小於
	 */
	LT("<"),
	/**
	 * 包含
	 */
	CT("@"),
	/**
	 * 不包含
	 */
	NC("!@");
	
	private static final Map<String, Comparator> map;
	static {
		map = new HashMap<String, Comparator>(Comparator.values().length);
		for(Comparator comp : Comparator.values()) {
			map.put(comp.symbol, comp);
		}
	}
	
	/**
	 * Returns null for any symbol not in the table, such as "<>".
	 */
	public static Comparator get(String symbol) {
		return map.get(symbol);
	}
	
	private String symbol;
	
	Comparator(String symbol) {
		this.symbol = symbol;
	}
	
	@Override
	public String toString() {
		return symbol;
	}
	
}
