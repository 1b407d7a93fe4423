/*
 * Reads a Search back from XML with a StAX cursor, recognizing the element names that
 * StaxSearchWriter produces. parseXML(XMLStreamReader) scans the whole document and hands each
 * condition or paging start tag to a dedicated parser. Each of those parsers consumes events up to
 * its own matching end tag and returns, so the caller's loop resumes just after that element.
 * Conditions recurse into nested condition elements, while terms, ranges and sortings collect
 * their child texts into locals and build their object at the closing tag. XML errors surface from
 * read as IOException, and with autoClose the reader is closed afterwards either way.
 */
package com.brireria.api.search.io;

import com.brireria.api.search.Comparator;
import com.brireria.api.search.Condition;
import com.brireria.api.search.Direction;
import com.brireria.api.search.Operator;
import com.brireria.api.search.Paging;
import com.brireria.api.search.Range;
import com.brireria.api.search.Search;
import com.brireria.api.search.Term;
import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StaxSearchReader implements XMLStreamConstants, SearchReader
{
	private XMLStreamReader in;
	/**
	 * When true, read closes the stream reader in its finally block, so the instance parses one
	 * document only.
	 */
	private boolean autoClose;
	// ============================== Constructor ==============================
	public StaxSearchReader(InputStream in) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in, "utf-8"), true);
	}

	public StaxSearchReader(InputStream in, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in, "utf-8"), autoClose);
	}

	public StaxSearchReader(InputStream in, String encoding) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in, encoding), true);
	}

	public StaxSearchReader(InputStream in, String encoding, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in, encoding), autoClose);
	}

	public StaxSearchReader(Reader in) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in), true);
	}

	public StaxSearchReader(Reader in, boolean autoClose) throws XMLStreamException
	{
		this(StaxUtils.createXMLStreamReader(in), autoClose);
	}

	public StaxSearchReader(XMLStreamReader in)
	{
		this(in, true);
	}

	public StaxSearchReader(XMLStreamReader in, boolean autoClose)
	{
		this.in = in;
		this.autoClose = autoClose;
	}

	// ======================== Method from SearchReader =======================
	@Override
	public Search read() throws IOException
	{
		try
		{
			return parseXML(in);
		}
		catch (XMLStreamException e)
		{
			// Only XMLStreamException is wrapped here. A NumberFormatException from paging, or an
			// IllegalArgumentException from an unmatched direction or operator name, propagates
			// unchanged.
			throw new IOException(e);
		}
		finally
		{
			if(autoClose)
			{
				close();
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			in.close();
		}
		catch (XMLStreamException e)
		{
			throw new IOException(e);
		}
	}
	
	// ============================== Static Methods ==============================
	/**************************************************
	 ** Parsing
	 **************************************************/
	// Only element events carry a local name; other events (e.g. whitespace) yield null
	private static String localNameOf(int type, XMLStreamReader xmlsr)
	{
		return (type == START_ELEMENT || type == END_ELEMENT) ? xmlsr.getLocalName() : null;
	}

	private static Search parseXML(XMLStreamReader xmlsr) throws XMLStreamException
	{
		// Both start empty, so a document with no paging element still yields a Search with a
		// default Paging rather than null.
		Condition c = new Condition();
		Paging    p = new Paging();
		while(xmlsr.hasNext())
		{
			int type = xmlsr.next();
			switch (type)
			{
			case START_ELEMENT:
				String localName = xmlsr.getLocalName();
				// Every top-level condition element is parsed into the same Condition, so clauses
				// from several of them are appended in document order. Other elements, including
				// the search root, are skipped.
				if("condition".equals(localName))
				{
					parseXML(c, xmlsr);
				}
				else if("paging".equals(localName))
				{
					parsePaging(p, xmlsr);
				}
				break;
			default:
				break;
			}
		}
		return new Search(c, p);
	}
	// -------------------- Paging --------------------
	private static void parsePaging(Paging p, XMLStreamReader xmlsr) throws XMLStreamException
	{
		while(xmlsr.hasNext())
		{
			int type =xmlsr.next();
			// Leaf values are read with getElementText, which advances to the element's own end
			// tag. The END_ELEMENT case therefore only ever sees container closings such as
			// paging.
			String localName = localNameOf(type, xmlsr);
			switch (type)
			{
			case START_ELEMENT:
				if("offset".equals(localName))
				{
					// Integer.parseInt accepts only a plain, optionally signed integer; text such
					// as "10 " or an empty element throws NumberFormatException.
					p.setOffset(Integer.parseInt(xmlsr.getElementText()));
				}
				else if("length".equals(localName))
				{
					p.setLength(Integer.parseInt(xmlsr.getElementText()));
				}
				else if("sorting".equals(localName))
				{
					parseSorting(p, xmlsr);
				}
				break;
			case END_ELEMENT:
				if("paging".equals(localName))
				{
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	private static void parseSorting(Paging p, XMLStreamReader xmlsr) throws XMLStreamException
	{
		// A missing field or direction child leaves null, which is passed to addSorting as is.
		String field = null;
		Direction dir = null;
		while(xmlsr.hasNext())
		{
			int type =xmlsr.next();
			String localName = localNameOf(type, xmlsr);
			switch (type)
			{
			case START_ELEMENT:
				if("field".equals(localName))
				{
					field = xmlsr.getElementText();
				}
				else if("direction".equals(localName))
				{
					// Upper-casing the text lets lower- or mixed-case input match an upper-case
					// constant name; text matching no constant throws IllegalArgumentException.
					dir = Direction.valueOf(xmlsr.getElementText().toUpperCase());
				}
				break;
			case END_ELEMENT:
				if("sorting".equals(localName))
				{
					// The sorting is recorded only at its closing tag; if events run out before
					// it, nothing is added.
					p.addSorting(field, dir);
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	
	// -------------------- Condition --------------------
	private static void parseXML(Condition c, XMLStreamReader xmlsr) throws XMLStreamException
	{
		while(xmlsr.hasNext())
		{
			int    type      = xmlsr.next();
			String localName = localNameOf(type, xmlsr);
			switch (type)
			{
			case START_ELEMENT:
				// The recursive call parses the nested condition completely, including its closing
				// tag. The condition is then added as one clause, keeping its position among its
				// sibling clauses.
				if("condition".equals(localName))
				{
					Condition condition = new Condition();
					parseXML(condition, xmlsr);
					c.addClause(condition);
				}
				else if("operator".equals(localName))
				{
					// Operators use the same upper-casing valueOf lookup as directions.
					c.addClause(Operator.valueOf(xmlsr.getElementText().toUpperCase()));
				}
				else if("term".equals(localName))
				{
					parseTerm(c, xmlsr);
				}
				else if("range".equals(localName))
				{
					parseRange(c, xmlsr);
				}
				break;
			case END_ELEMENT:
				if("condition".equals(localName))
				{
					// This end tag always belongs to the condition being parsed here, because each
					// nested one is consumed by its own recursive call.
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	private static void parseTerm(Condition cond, XMLStreamReader xmlsr) throws XMLStreamException
	{
		String field = null;
		Comparator comp = null;
		String value = null;
		while(xmlsr.hasNext())
		{
			int type =xmlsr.next();
			String localName = localNameOf(type, xmlsr);
			switch (type)
			{
			case START_ELEMENT:
				if("field".equals(localName))
				{
					field = xmlsr.getElementText();
				}
				else if("comparator".equals(localName))
				{
					comp = Comparator.get(xmlsr.getElementText());
				}
				else if("value".equals(localName))
				{
					// A repeated child element overwrites the earlier value, so the last one wins.
					value = xmlsr.getElementText();
				}
				break;
			case END_ELEMENT:
				if("term".equals(localName))
				{
					cond.addClause(new Term(field, comp, value));
					return;
				}
				break;
			default:
				break;
			}
		}
	}
	private static void parseRange(Condition cond, XMLStreamReader xmlsr) throws XMLStreamException
	{
		// Children may come in any order. Any that are absent stay null and are passed to the
		// Range constructor as null, so an open-ended range has null for its missing bound and
		// comparator.
		String     lowerbound = null;
		Comparator lowercomp  = null;
		String     field      = null;
		Comparator uppercomp  = null;
		String     upperbound = null;
		
		while(xmlsr.hasNext())
		{
			int type =xmlsr.next();
			String localName = localNameOf(type, xmlsr);
			switch (type)
			{
			case START_ELEMENT:
				if("lowerbound".equals(localName))
				{
					lowerbound = xmlsr.getElementText();
				}
				else if("lowercomparator".equals(localName))
				{
					lowercomp = Comparator.get(xmlsr.getElementText());
				}
				else if("field".equals(localName))
				{
					field = xmlsr.getElementText();
				}
				else if("uppercomparator".equals(localName))
				{
					uppercomp = Comparator.get(xmlsr.getElementText());
				}
				else if("upperbound".equals(localName))
				{
					upperbound = xmlsr.getElementText();
				}
				break;
			case END_ELEMENT:
				if("range".equals(localName))
				{
					cond.addClause(new Range(lowerbound
							              ,  lowercomp
							              ,  field
							              ,  uppercomp
									      ,  upperbound));
					return;
				}
				break;
			default:
				break;
			}
		}
	}
}
