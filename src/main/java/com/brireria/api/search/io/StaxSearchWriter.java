/*
 * Serializes a Search to XML through a StAX stream writer, as a search element holding a condition
 * element and, when present, a paging element. All constructors end in the XMLStreamWriter-based
 * one. The byte-stream variants wrap the stream in an OutputStreamWriter using UTF-8 or the named
 * charset. The overloaded static writeXML methods recurse over the condition's clauses by clause
 * type and emit each leaf value through StaxUtils.writeElementAndContent. No start-document call
 * is made, so the output is a bare element without an XML declaration; its element names are the
 * ones StaxSearchReader looks for.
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
import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class StaxSearchWriter implements XMLStreamConstants, SearchWriter
{
	private XMLStreamWriter out;
	/**
	 * When true, a successful write closes out afterwards, so the instance serves one search.
	 */
	private boolean         autoClose;
	
	// ============================== Constructor ==============================
	public StaxSearchWriter(OutputStream out) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(new OutputStreamWriter(out, Charset.forName("utf-8"))), true);
	}

	public StaxSearchWriter(OutputStream out, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(new OutputStreamWriter(out, Charset.forName("utf-8"))), autoClose);
	}

	public StaxSearchWriter(OutputStream out, String encoding) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(new OutputStreamWriter(out, Charset.forName(encoding))), true);
	}

	public StaxSearchWriter(OutputStream out, String encoding, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(new OutputStreamWriter(out, Charset.forName(encoding))), autoClose);
	}

	public StaxSearchWriter(Writer out) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(out), true);
	}

	public StaxSearchWriter(Writer out, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamWriter(out), autoClose);
	}

	public StaxSearchWriter(XMLStreamWriter out)
	{
		this(out, true);
	}

	public StaxSearchWriter(XMLStreamWriter out, boolean autoClose)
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
			writeXML(search, out);
			// Closing happens only after writeXML completes. If writeXML throws, the writer stays
			// open and the exception is wrapped in an IOException.
			if(autoClose)
			{
				close();
			}
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	public void flush() throws IOException
	{
		try
		{
			out.flush();
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException
	{
		try
		{
			out.close();
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	// ============================== Static Methods ==============================
	/**************************************************
	 ** Writing
	 **************************************************/
	private static void writeXML(Search search, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("search");
		writeXML(search.getCondition(), out);
		// A null paging leaves the search element holding only its condition; on reading, a
		// default Paging is supplied instead.
		if(search.getPaging() != null)
		{
			writeXML(search.getPaging(), out);
		}
		out.writeEndElement();
	}
	
	private static void writeXML(Paging paging, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("paging");
		StaxUtils.writeElementAndContent(out, "offset", paging.getOffset());
		StaxUtils.writeElementAndContent(out, "length", paging.getLength());
		// Each sorting becomes its own sorting element directly under paging, in list order, which
		// is where parsePaging looks for them. An empty list writes none.
		for(Sorting s : paging.getSortingList())
		{
			writeXML(s, out);
		}
		out.writeEndElement();
	}
	private static void writeXML(Sorting s, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("sorting");
		StaxUtils.writeElementAndContent(out, "field", s.getField());
		// A null direction is left out, and the reader then passes null as the direction.
		if(s.getDirection() != null)
		{
			StaxUtils.writeElementAndContent(out, "direction", s.getDirection());
		}
		out.writeEndElement();
	}
	private static void writeXML(Condition condition, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("condition");
		for(Clause c : condition.getClauseList())
		{
			Clause.ClauseType type = c.getClauseType();
			// A clause type outside these four cases writes nothing.
			switch (type)
			{
			case CONDITION:
				// Nested conditions are written as plain child condition elements; unlike the JSON
				// form they need no wrapper, and the reader recurses into them.
				writeXML((Condition) c, out);
				break;
			case OPERATOR:
				writeXML((Operator)c, out);
				break;
			case RANGE:
				writeXML((Range)c, out);
				break;
			case TERM:
				writeXML((Term)c, out);
				break;
			}
		}
		out.writeEndElement();
	}
	private static void writeXML(Range range, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("range");
		// A bound is written only when both it and its comparator are non-null, so a bound without
		// a comparator does not appear. The field is always written.
		if (range.getLowerbound() != null && range.getLowerComparator() != null) {
			StaxUtils.writeElementAndContent(out, "lowerbound", range.getLowerbound());
			StaxUtils.writeElementAndContent(out, "lowercomparator", range.getLowerComparator());
		}
		StaxUtils.writeElementAndContent(out, "field", range.getField());
		if (range.getUpperbound() != null && range.getUpperComparator() != null) {
			StaxUtils.writeElementAndContent(out, "upperbound", range.getUpperbound());
			StaxUtils.writeElementAndContent(out, "uppercomparator", range.getUpperComparator());
		}
		out.writeEndElement();
	}
	private static void writeXML(Term term, XMLStreamWriter out) throws XMLStreamException
	{
		out.writeStartElement("term");
		StaxUtils.writeElementAndContent(out,  "field" , term.getField());
		// The term comparator is converted with toString before writing, while range comparators
		// are passed to writeElementAndContent as objects.
		StaxUtils.writeElementAndContent(out,  "comparator" , term.getComparator().toString());
		StaxUtils.writeElementAndContent(out,  "value" , term.getValue());
		out.writeEndElement();
	}
	private static void writeXML(Operator operator, XMLStreamWriter out) throws XMLStreamException
	{
		// An operator is a single leaf element whose text is the operator's toString. The reader
		// upper-cases that text and looks it up with Operator.valueOf.
		StaxUtils.writeElementAndContent(out,  "operator" , operator.toString());
	}
}
