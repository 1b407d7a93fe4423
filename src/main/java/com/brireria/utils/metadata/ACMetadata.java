/*
 * Tika Metadata with named helpers. setValue replaces a name's values, addValue appends one, and
 * addValues appends each array element in order.
 */
package com.brireria.utils.metadata;

import org.apache.tika.metadata.Metadata;

public class ACMetadata extends Metadata {
	private static final long serialVersionUID = 1L;

	public void setValue(String name, String value) {
		set(name, value);
	}

	public void addValue(String name, String value) {
		add(name, value);
	}

	public void addValues(String name, String[] values) {
		for (String value : values) {
			add(name, value);
		}
	}
}
