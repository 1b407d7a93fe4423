/*
 * Streams a JSON document through Gson's JsonReader into a Search built from one Condition and one
 * Paging. parseJson walks the whole document, entering every object and array and acting on the
 * names "condition" (an array) and "paging" (an object), while other values are skipped. The
 * nested parse methods each consume their own JSON structure and add results to the Condition or
 * Paging passed down. Term, Range and Sorting constructors validate what was collected. When
 * autoClose is set, read closes the reader even if parsing throws.
 */
package com.brireria.api.search.io;

import com.brireria.api.search.Comparator;
import com.brireria.api.search.Condition;
import com.brireria.api.search.Direction;
import com.brireria.api.search.Operator;
import com.brireria.api.search.Paging;
import com.brireria.api.search.Range;
import com.brireria.api.search.Search;
import com.brireria.api.search.Sorting;
import com.brireria.api.search.Term;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class GsonSearchReader implements SearchReader {

	private JsonReader in;
	private boolean autoClose;

	/**
	 * With no encoding name, bytes decode as UTF-8, and Charset.forName throws for an unknown
	 * name. Constructors without the flag close the reader after read.
	 */
	public GsonSearchReader(InputStream in) {
		this(new InputStreamReader(in, Charset.forName("utf-8")), true);
	}
	
	public GsonSearchReader(InputStream in, boolean autoClose) {
		this(new InputStreamReader(in, Charset.forName("utf-8")), autoClose);
	}

	public GsonSearchReader(InputStream in, String encoding) {
		this(new InputStreamReader(in, Charset.forName(encoding)), true);
	}
	
	public GsonSearchReader(InputStream in, String encoding, boolean autoClose) {
		this(new InputStreamReader(in, Charset.forName(encoding)), autoClose);
	}

	public GsonSearchReader(Reader in) {
		this(new JsonReader(in), true);
	}
	
	public GsonSearchReader(Reader in, boolean autoClose) {
		this(new JsonReader(in), autoClose);
	}
	
	public GsonSearchReader(JsonReader in) {
		this(in, true);
	}
	
	public GsonSearchReader(JsonReader in, boolean autoClose) {
		this.in = in;
		this.autoClose = autoClose;
	}
	
	@Override
	public Search read() throws IOException {
		try {
			return parseJson(in);
		} finally {
			if(autoClose)
				in.close();
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
	
	private static Search parseJson(JsonReader json) throws IOException {
		Condition c = new Condition();
		Paging p = new Paging();
		
		// Closing tokens are consumed here because hasNext is false at them, which lets the walk
		// climb out of nested containers. The method returns only at the end of the document.
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					// peek checks the value type first, so a "condition" that is not an array, or
					// a "paging" that is not an object, stays unread. The next pass of the loop
					// then enters it or skips it like any other value.
					if("condition".equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.BEGIN_ARRAY) {
						parseCondition(c, json);
					} else if(Paging.KEY_PAGING.equals(name) && 
							  json.hasNext() && json.peek() == JsonToken.BEGIN_OBJECT) {
						parsePaging(p, json);
					}
					break;
				case BEGIN_ARRAY:
					json.beginArray();
					break;
				case BEGIN_OBJECT:
					json.beginObject();
					break;
				default:
					json.skipValue();
					break;
				}
			} else if(json.peek() == JsonToken.END_OBJECT) {
				json.endObject();
			} else if(json.peek() == JsonToken.END_ARRAY) {
				json.endArray();
			} else {
				return new Search(c, p);
			}
		}
	}
	
	/**
	 * offset and length must be JSON numbers, and nextInt throws if a number does not fit an int.
	 * Values of unknown names are skipped on the next pass.
	 */
	private static void parsePaging(Paging paging, JsonReader json) throws IOException {
		json.beginObject();
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					if(Paging.KEY_OFFSET.equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.NUMBER) {
						paging.setOffset(json.nextInt());
					} else if(Paging.KEY_LENGTH.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.NUMBER) {
						paging.setLength(json.nextInt());
					} else if(Sorting.KEY_SORTING.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.BEGIN_ARRAY) {
						parseSorting(paging, json);
					}
					break;
				default:
					json.skipValue();
					break;
				}
			} else {
				json.endObject();
				return;
			}
		}
	}
	
	/**
	 * Entered with the array's opening token still unread. After one recognized member is handled,
	 * endObject closes its object at once, so each object in the array holds exactly one clause
	 * member, as in [{"term":{...}},{"operator":"and"}].
	 */
	private static void parseCondition(Condition cond, JsonReader json) throws IOException {
		
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					if("operator".equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.STRING) {
						// The text is upper-cased before Operator.valueOf, which throws
						// IllegalArgumentException when no constant matches.
						cond.addClause(Operator.valueOf(json.nextString().toUpperCase()));
						json.endObject();
					} else if(Term.KEY_TERM.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.BEGIN_OBJECT) {
						parseTerm(cond, json);
						json.endObject();
					} else if(Range.KEY_RANGE.equals(name) && 
							  json.hasNext() && json.peek() == JsonToken.BEGIN_OBJECT) {
						parseRange(cond, json);
						json.endObject();
					} else if("condition".equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.BEGIN_ARRAY) {
						Condition c = new Condition();
						parseCondition(c, json);
						cond.addClause(c);
						json.endObject();
					}
					break;
				case BEGIN_ARRAY:
					json.beginArray();
					break;
				case BEGIN_OBJECT:
					json.beginObject();
					break;
				default:
					json.skipValue();
					break;
				}
			} else {
				//process end array
				json.endArray();
				break;
			}
		}

	}
	
	/**
	 * Members may come in any order. A missing or non-string member, or an unknown comparator
	 * symbol (which Comparator.get turns into null), leaves a null that makes the Term constructor
	 * throw.
	 */
	private static void parseTerm(Condition cond, JsonReader json) throws IOException {
		String field = null;
		Comparator comp = null;
		String value = null;
		
		json.beginObject();
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					if(Term.KEY_FIELD.equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.STRING) {
						field = json.nextString();
					} else if(Term.KEY_COMPARATOR.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						comp = Comparator.get(json.nextString());
					} else if(Term.KEY_VALUE.equals(name) && 
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						value = json.nextString();
					}
					break;
				default:
					json.skipValue();
					break;
				}
			} else {
				//process end object
				json.endObject();
				cond.addClause(new Term(field, comp, value));
				break;
			}
		}
		
	}

	/**
	 * Follows the same pattern as parseTerm for five members. The Range constructor decides
	 * validity, so an upperbound without an uppercomparator throws.
	 */
	private static void parseRange(Condition cond, JsonReader json) throws IOException {
		String lowerbound = null;
		Comparator lowercomparator = null;
		String field = null;
		Comparator uppercomparator = null;
		String upperbound = null;
		
		json.beginObject();
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					if(Range.KEY_LOWERBOUND.equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.STRING) {
						lowerbound = json.nextString();
					} else if(Range.KEY_LOWERCOMPARATOR.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						lowercomparator = Comparator.get(json.nextString());
					} else if(Range.KEY_FIELD.equals(name) && 
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						field = json.nextString();
					} else if(Range.KEY_UPPERCOMPARATOR.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						uppercomparator = Comparator.get(json.nextString());
					} else if(Range.KEY_UPPERBOUND.equals(name) &&
							  json.hasNext() && json.peek() == JsonToken.STRING) {
						upperbound = json.nextString();
					}
					break;
				default:
					json.skipValue();
					break;
				}
			} else {
				//process end object
				json.endObject();
				cond.addClause(new Range(lowerbound, lowercomparator, field, uppercomparator, upperbound));
				break;
			}
		}
	}
	
	/**
	 * Each time an object ends, its pair is added and the method calls itself for the next object.
	 * Recursion depth therefore grows with the number of sort entries. The innermost call consumes
	 * the END_ARRAY, and the outer calls then just return.
	 */
	private static void parseSorting(Paging paging, JsonReader json) throws IOException {
		String field = null;
		Direction direction = null;
		
		while(true) {
			if(json.hasNext()) {
				JsonToken t = json.peek();
				switch(t) {
				case NAME:
					String name = json.nextName();
					if(Sorting.KEY_FIELD.equals(name) &&
					   json.hasNext() && json.peek() == JsonToken.STRING) {
						field = json.nextString();
					} else if(Sorting.KEY_DIRECTION.equals(name) && 
						      json.hasNext() && json.peek() == JsonToken.STRING) {
						// Direction.valueOf throws IllegalArgumentException when the upper-cased
						// text names no constant.
						direction = Direction.valueOf(json.nextString().toUpperCase());
					}
					break;
				case BEGIN_ARRAY:
					json.beginArray();
					break;
				case BEGIN_OBJECT:
					json.beginObject();
					break;
				default:
					json.skipValue();
					break;
				}
			} else {
				//one sorting object is complete; go on with the next one in the array
				if(json.peek() == JsonToken.END_OBJECT) {
					json.endObject();
					// Throws if this object lacked a field or a direction.
					paging.addSorting(field, direction);
					parseSorting(paging, json);
				} else {
					json.endArray();
				}
				return;
			}
		}

	}
	
}
