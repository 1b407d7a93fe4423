/*
 * Holds shared Gson instances and caches one TypedGson per class and print mode. It also copies a
 * JSON token stream from a reader to a writer. copy peeks token by token until END_DOCUMENT. It
 * hands each token either to an optional filter or to the matching reader and writer calls, so
 * nesting is mirrored one token at a time.
 */
package com.brireria.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GsonTools {

	/**
	 * There are two caches keyed by class, one for compact and one for pretty-printed output. They
	 * are plain HashMaps, guarded only by the synchronized getTypedGson.
	 */
	private static Map<Class, TypedGson> gsonMap = new HashMap<Class, TypedGson>();
	private static Map<Class, TypedGson> gsonPPMap = new HashMap<Class, TypedGson>();
	public static final Gson gson = new Gson();
	public static final Gson gsonPP = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Builds the TypedGson on the first request for a class and mode and returns the same instance
	 * afterwards. Synchronized so two threads cannot each build and store one for the same key.
	 */
	public static synchronized <T> TypedGson<T> getTypedGson(Class<T> klass, boolean pettyPring) {
		Map<Class, TypedGson> map = pettyPring ? gsonPPMap : gsonMap;
		TypedGson<T> tgson = map.get(klass);
		if (tgson == null) {
			tgson = new TypedGson<T>(klass, pettyPring);
			map.put(klass, tgson);
		}

		return tgson;
	}

	public static <T> TypedGson<T> getTypedGson(Class<T> klass) {
		return getTypedGson(klass, false);
	}

	public static void copy(JsonReader in, JsonWriter out) throws IOException {
		copy(in, out, null);
	}

	public static void copy(JsonReader in, JsonWriter out, JsonTokenCopyFilter filter) throws IOException {
		JsonToken token = in.peek();
		while (token != JsonToken.END_DOCUMENT) {
			// An accepted token must be consumed by handleCopy, or peek returns the same token
			// again and the loop never advances.
			if (filter != null && filter.accept(token)) {
				filter.handleCopy(token, in, out);
			} else {
				switch (token) {
					case BEGIN_ARRAY:
						// begin a new array
						in.beginArray();
						out.beginArray();
						break;

					case END_ARRAY:
						// end an array
						in.endArray();
						out.endArray();
						break;

					case BEGIN_OBJECT:
						// begin a new object
						in.beginObject();
						out.beginObject();
						break;

					case END_OBJECT:
						// end an object
						in.endObject();
						out.endObject();
						break;

					case NAME:
						// deserialize a key of JSON object
						out.name(in.nextName());
						break;

					case STRING:
						// deserialize a String
						out.value(in.nextString());
						break;

					case NUMBER:
						// deserialize a number
						BigDecimal decimal = new BigDecimal(in.nextString());
						out.value(decimal);
						break;

					case BOOLEAN:
						// deserialize a boolean
						out.value(in.nextBoolean());
						break;

					case NULL:
						in.nextNull();
						out.nullValue();
						break;

					// Never reached, because the loop stops on END_DOCUMENT.
					case END_DOCUMENT:
						break;

					default:
						break;
				}
			}
			// read next token
			token = in.peek();
		}
	}

	/**
	 * Lets callers take over chosen tokens: accept picks them, and handleCopy must read and write
	 * them itself.
	 */
	public static interface JsonTokenCopyFilter {
		public boolean accept(JsonToken token);

		public void handleCopy(JsonToken token, JsonReader in, JsonWriter out) throws IOException;
	}

}
