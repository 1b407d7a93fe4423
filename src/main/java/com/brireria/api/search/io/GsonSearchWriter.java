/*
 * Serializes a Search into JSON through a Gson JsonWriter, producing an object shaped like
 * {"search":{"condition":[...],"paging":{...}}}. Every constructor ends in the JsonWriter-based
 * one. The byte-stream variants first wrap the stream in an OutputStreamWriter using UTF-8 or the
 * named charset. write walks the condition tree recursively through the overloaded static
 * writeJson methods, one per clause kind, and then writes the optional paging block. With
 * autoClose set, write closes the writer afterwards whether it succeeds or fails, so such an
 * instance serves one search only.
 */
package com.brireria.api.search.io;

import com.brireria.api.search.Clause;
import com.brireria.api.search.Condition;
import com.brireria.api.search.Operator;
import com.brireria.api.search.Paging;
import com.brireria.api.search.Range;
import com.brireria.api.search.Search;
import com.brireria.api.search.Sorting;
import com.brireria.api.search.Term;
import com.zallenor.utils.IOUtils;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class GsonSearchWriter implements SearchWriter
{
	private JsonWriter  out;
	/**
	 * When true, write closes out after its single search, on success and on failure; the
	 * constructors without the flag set it to true.
	 */
	private boolean    autoClose;
	
	// ============================== Constructor ==============================
	public GsonSearchWriter(OutputStream out)
	{
		this(new JsonWriter(new OutputStreamWriter(out, Charset.forName("utf-8"))), true);
	}

	public GsonSearchWriter(OutputStream out, boolean autoClose)
	{
		this(new JsonWriter(new OutputStreamWriter(out, Charset.forName("utf-8"))), autoClose);
	}

	public GsonSearchWriter(OutputStream out, String encoding)
	{
		// Charset.forName throws at construction time for an unknown or malformed charset name.
		this(new JsonWriter(new OutputStreamWriter(out, Charset.forName(encoding))), true);
	}

	public GsonSearchWriter(OutputStream out, String encoding, boolean autoClose)
	{
		this(new JsonWriter(new OutputStreamWriter(out, Charset.forName(encoding))), autoClose);
	}

	public GsonSearchWriter(Writer out)
	{
		this(new JsonWriter(out), true);
	}

	public GsonSearchWriter(Writer out, boolean autoClose)
	{
		this(new JsonWriter(out), autoClose);
	}

	public GsonSearchWriter(JsonWriter out)
	{
		this(out, true);
	}

	public GsonSearchWriter(JsonWriter out, boolean autoClose)
	{
		this.out = out;
		this.autoClose = autoClose;
	}

	// ======================== Method from SearchWriter =======================
	@Override
	public void write(Search search) throws IOException
	{
		try
		{
			writeJson(search, out);
		}
		catch (IOException | RuntimeException e)
		{
			// On failure the writer is handed to IOUtils.closeQuitely, and then the original
			// exception is rethrown unchanged.
			if(autoClose)
			{
				IOUtils.closeQuitely(out);
			}
			throw e;
		}
		if(autoClose)
		{
			close();
		}
	}

	@Override
	public void flush() throws IOException
	{
		out.flush();
	}
	
	@Override
	public void close() throws IOException
	{
		out.close();
	}

	// ============================== Static Methods ==============================
	/**************************************************
	 ** Writing
	 **************************************************/
	private static void writeJson(Search search, JsonWriter out) throws IOException
	{
		out.beginObject();
		out.name("search");
		out.beginObject();
		// The condition becomes the "condition" member of the inner object. Flushing here pushes
		// that text to the underlying writer before paging is added.
		writeJson(search.getCondition(), out);
		out.flush();
		// Paging is optional: a null paging leaves the inner object with only its "condition"
		// member.
		if(search.getPaging() != null)
		{
			writeJson(search.getPaging(), out);
		}
		out.endObject();
		out.endObject();
	}
	/**
	 * Package-visible helper that renders a search as a compact JSON string, with no indentation,
	 * into a throwaway StringWriter.
	 */
	static String toJsonString(Search search) throws IOException
	{
		return toJsonString(search, false);
	}
	private static String toJsonString(Search search, boolean indent) throws IOException
	{
		StringWriter sw = new StringWriter();
		JsonWriter out = new JsonWriter(sw);
		if(indent)
		{
			// A tab per nesting level gives pretty-printed output; without it JsonWriter emits no
			// whitespace.
			out.setIndent("\t");
		}
		writeJson(search, out);
		IOUtils.closeQuitely(out);
		return sw.toString();
	}
	
	private static void writeJson(Paging paging, JsonWriter out) throws IOException
	{
		out.name("paging");
		out.beginObject();
		out.name("offset").value(paging.getOffset());
		out.name("length").value(paging.getLength());
		// An empty sorting list omits the "sorting" key entirely rather than writing [].
		if(!paging.getSortingList().isEmpty())
		{
			out.name("sorting");
			out.beginArray();
			for(Sorting s : paging.getSortingList())
			{
				out.beginObject();
				out.name("field").value(s.getField());
				out.name("direction").value(s.getDirection().toString());
				out.endObject();
			}
			out.endArray();
		}
		out.endObject();
	}
	private static void writeJson(Range range, JsonWriter out) throws IOException
	{
		out.beginObject();
		out.name("range");
		out.beginObject();
		// Each bound and its comparator appear only when that bound is non-null, so a range with
		// only an upper bound carries no lower keys at all.
		if (range.getLowerbound() != null) {
			out.name("lowerbound").value(range.getLowerbound());
			out.name("lowercomparator").value(range.getLowerComparator().toString());
		}
		out.name("field").value(range.getField());
		if (range.getUpperbound() != null) {
			out.name("uppercomparator").value(range.getUpperComparator().toString());
			out.name("upperbound").value(range.getUpperbound());
		}
		out.endObject();
		out.endObject();
	}
	private static void writeJson(Term term, JsonWriter out) throws IOException
	{
		out.beginObject();
		out.name("term");
		out.beginObject();
		out.name("field").value(term.getField());
		out.name("comparator").value(term.getComparator().toString());
		out.name("value").value(term.getValue());
		out.endObject();
		out.endObject();
	}
	private static void writeJson(Operator operator, JsonWriter out) throws IOException
	{
		out.beginObject();
		out.name("operator").value(operator.toString());
		out.endObject();
	}
	private static void writeJson(Condition condition, JsonWriter out) throws IOException
	{
		// A name is emitted first, so the caller must already be inside an object: at the top
		// level this is the "search" object, and nested conditions get their own wrapper below.
		out.name("condition");
		out.beginArray();
		for(Clause c : condition.getClauseList())
		{
			Clause.ClauseType type = c.getClauseType();
			// A clause type matching none of the four cases falls through and writes nothing.
			switch (type)
			{
			case CONDITION:
				// The wrapper gives each nested condition the form {"condition":[...]} inside the
				// parent array, because a bare name cannot appear directly in an array.
				out.beginObject();
				writeJson((Condition) c, out);
				out.endObject();
				break;
			case OPERATOR:
				writeJson((Operator)c, out);
				break;
			case RANGE:
				writeJson((Range)c, out);
				break;
			case TERM:
				writeJson((Term)c, out);
				break;
			}
		}
		out.endArray();
	}
	
}
