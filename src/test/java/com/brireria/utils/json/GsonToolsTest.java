/*
 * Tests GsonTools.copy, which streams tokens from a JsonReader to a JsonWriter and hands the
 * tokens a filter accepts to that filter's handleCopy. It also tests the per-class TypedGson cache
 * and its compact and pretty-printed output.
 */
package com.brireria.utils.json;

import static org.junit.Assert.*;

import com.brireria.utils.json.GsonTools.JsonTokenCopyFilter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class GsonToolsTest {
	static class Item {
		int id;
		String name;
	}

	/**
	 * Covers names, a string, a number with a trailing zero, an array mixing value kinds, and
	 * nested objects.
	 */
	private static final String JSON = "{\"name\":\"x\",\"n\":12.50,\"list\":[1,true,null,{}],\"secret\":{\"k\":\"s\"}}";

	private static String copy(JsonTokenCopyFilter filter) throws IOException {
		StringWriter out = new StringWriter();
		GsonTools.copy(new JsonReader(new StringReader(JSON)), new JsonWriter(out), filter);
		return out.toString();
	}

	@Test
	public void copyHandsAcceptedTokensToTheFilter() throws Exception {
		// With no filter the copy is verbatim, down to 12.50 keeping its trailing zero.
		assertEquals(JSON, copy(null));
		// drops the "secret" member and upper-cases strings
		assertEquals("{\"name\":\"X\",\"n\":12.50,\"list\":[1,true,null,{}]}", copy(new JsonTokenCopyFilter() {
			public boolean accept(JsonToken token) {
				// Only names and strings reach handleCopy; every other token is copied by copy
				// itself.
				return token == JsonToken.NAME || token == JsonToken.STRING;
			}

			public void handleCopy(JsonToken token, JsonReader in, JsonWriter out) throws IOException {
				if (token == JsonToken.STRING) {
					out.value(in.nextString().toUpperCase());
					return;
				}
				// handleCopy must consume the token it was given. For "secret", skipValue also
				// consumes the whole object value, so neither the name nor its value is written.
				String name = in.nextName();
				if (name.equals("secret")) {
					in.skipValue();
				} else {
					out.name(name);
				}
			}
		}));
	}

	@Test
	public void typedGsonRoundTrip() throws Exception {
		TypedGson<Item> gson = GsonTools.getTypedGson(Item.class);
		// The second lookup must return the very same instance, so TypedGson objects are cached
		// per class.
		assertSame(gson, GsonTools.getTypedGson(Item.class));
		Item item = new Item();
		item.id = 3;
		item.name = "n";
		assertEquals("{\"id\":3,\"name\":\"n\"}", gson.toJson(item));
		Item back = gson.fromJson("{\"id\":4,\"name\":\"m\"}");
		assertEquals(4, back.id);
		assertEquals("m", back.name);
		// A true second argument gives pretty-printed output with two-space indentation.
		assertEquals("{\n  \"id\": 3,\n  \"name\": \"n\"\n}", new TypedGson<Item>(Item.class, true).toJson(item));
	}
}
