/*
 * Binds one class to a shared GsonTools instance, so JSON conversion in both directions uses that
 * class as the declared type.
 */
package com.brireria.utils.json;

import com.google.gson.Gson;

public class TypedGson<T> {
	private final Class<T> klass;
	private final Gson gson;

	public TypedGson(Class<T> klass, boolean prettyPrint) {
		this.klass = klass;
		// No Gson object is built per instance.
		this.gson = (prettyPrint ? GsonTools.gsonPP : GsonTools.gson);
	}

	public String toJson(T obj) {
		return gson.toJson(obj, klass);
	}

	public T fromJson(String json) {
		return gson.fromJson(json, klass);
	}
}
