/*
 * Routes every HTTP request of this servlet to a RestHttpMethodHandler, chosen by HTTP method and
 * request URI. The routes come from an XML file named in a servlet init parameter. init finds the
 * servlet element whose name matches this servlet, and parseXML turns each handler element in it
 * into an instance and a compiled URI regex, grouped by method in handlerMap. service asks
 * getHandler for the first matching route and runs it. Any exception becomes an XML error body
 * with status 500, and a request with no route gets a plain-text 404.
 */
package com.zallenor.http.api;

import static com.zallenor.utils.StringUtils.strcat;

import com.zallenor.utils.IOUtils;
import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.configuration.web.ServletConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RestAPIServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(RestAPIServlet.class);
	
	/**
	 * Keyed by upper-case HTTP method; each list keeps handlers in XML order, and that order
	 * decides which pattern wins when several match.
	 */
	protected Map<String,List<URIPatternHandler>> handlerMap = new HashMap<String, List<URIPatternHandler>>();
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletConfiguration conf = new ServletConfiguration(config);
		String path = conf.getString("com.zallenor.http.api.RestAPIServlet.xml");
		// A missing init parameter fails here, outside the try, so it surfaces as
		// IllegalArgumentException rather than being wrapped in ServletException.
		if(StringUtils.isEmpty(path)) {
			log.error(strcat("rest config xml not found for servlet:",getServletName()));			
			throw new IllegalArgumentException(strcat("rest config xml not found for servlet:",getServletName()));
		}
		InputStream in = config.getServletContext().getResourceAsStream(path);
		try {
			XMLEventReader xmler = StaxUtils.createXMLEventReader(in);			
			while(xmler.hasNext()) {
				XMLEvent e = xmler.nextEvent();
				if(e.isStartElement()) {
					StartElement se = e.asStartElement();
					
					Attribute nameattr = se.getAttributeByName(new QName("name"));
					
					// Each matching servlet element is handed to parseXML, which reads on to its
					// end tag; the outer loop keeps scanning afterwards, so several matching
					// elements all add their handlers.
					if("servlet".equals(se.getName().getLocalPart()) && (nameattr != null && 
							config.getServletName().equals(nameattr.getValue()))) {
						log.info(strcat("rest config found for servlet:",config.getServletName()));
						parseXML(xmler);						
					}
				}
			}
		} catch (XMLStreamException e) {
			String message = strcat("error on loading rest.xml on path:",path);
			log.error(message,e);
			throw new ServletException(message,e);
		} catch (InstantiationException e) {
			String message = strcat("error on loading rest.xml on path:",path);
			log.error(message,e);
			throw new ServletException(message,e);
		} catch (IllegalAccessException e) {
			String message = strcat("error on loading rest.xml on path:",path);
			log.error(message,e);
			throw new ServletException(message,e);
		} catch (ClassNotFoundException e) {
			String message = strcat("error on loading rest.xml on path:",path);
			log.error(message,e);
			throw new ServletException(message,e);
		} catch (Exception e) {
			String message = strcat("error on loading rest.xml on path:",path);
			log.error(message,e);
			throw new ServletException(message,e);
		} finally {
			IOUtils.closeQuitely(in);
		}
	}
	
	/**
	 * Consumes events up to the closing servlet tag, registering each handler element met on the
	 * way; if the stream ends first it just returns.
	 */
	private void parseXML(XMLEventReader xmler) throws XMLStreamException, InstantiationException, IllegalAccessException, ClassNotFoundException, ServletException {		
		while(xmler.hasNext()) {
			XMLEvent e = xmler.nextEvent();			
			if(e.isStartElement()) {
				StartElement se = e.asStartElement();				
				if("handler".equals(se.getName().getLocalPart())) {
					Attribute attrmethod = se.getAttributeByName(new QName("method"));
					Attribute attruri = se.getAttributeByName(new QName("uri-pattern"));
					Attribute attrclass = se.getAttributeByName(new QName("class"));
					if(attrmethod==null || attruri==null || attrclass==null) {
						throw new IllegalArgumentException(strcat("method or uri-pattern or class attribute is missing in a handler in ",getServletConfig().getServletName()));
					}
					String method = attrmethod.getValue().toUpperCase();
					String uripattern = attruri.getValue().toLowerCase();					
										
					List<URIPatternHandler> list = handlerMap.get(method);
					if(list == null) {
						list = new ArrayList<URIPatternHandler>();
						handlerMap.put(method, list);
					}					
					// The class needs an accessible no-argument constructor; every handler element
					// gets its own instance, initialised with this servlet's config before it can
					// serve.
					RestHttpMethodHandler handler = (RestHttpMethodHandler) Class.forName(attrclass.getValue()).newInstance();
					handler.init(getServletConfig());		
					
					// Publishes the raw pattern under the handler's class name, so two handler
					// elements with the same class overwrite each other's attribute.
					getServletContext().setAttribute(strcat(handler.getClass().getName(),".pattern"), uripattern);
					// The context path is prepended because matching runs against getRequestURI,
					// which includes it.
					list.add(new URIPatternHandler(strcat(getServletContext().getContextPath(),uripattern),handler));					
					log.info(strcat("add handler for method:",method," uri:",uripattern," class:",String.valueOf(handler.getClass())));
				}			
			} else if(e.isEndElement()) {
				EndElement ee = e.asEndElement();				
				if("servlet".equals(ee.getName().getLocalPart())) {
					return;
				}
			}
		}
	}
	
	/**
	 * Overrides the method-dispatching service of HttpServlet, so every HTTP method comes through
	 * here and is routed only by handlerMap.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		RestHttpMethodHandler handler = getHandler(req);
		if(handler != null) {
			if(log.isTraceEnabled()) {
				log.trace(handler.getClass() + " found for " + req.getRequestURI());
			}			
			try {
				handler.service(req, rsp);
			} catch(RestAPIException apie) {
				handleException(req, rsp, apie);
			} catch(SocketException e) {
				handleException(req, rsp, new RestAPIException(ReturnCode.APIEXP_SOERRR, e));
			} catch(SocketTimeoutException e) {
				handleException(req, rsp, new RestAPIException(ReturnCode.APIEXP_SOTIME,strcat("local:",req.getLocalAddr()," remote:",req.getRemoteAddr()),e));
			} catch(IOException e) {
				handleException(req, rsp, new RestAPIException(ReturnCode.APIEXP_IO_ERR,e));
			} catch(Exception e) {
				handleException(req, rsp, new RestAPIException(ReturnCode.APIEXP_999999,e));
			}
		} else {
			String message = strcat("no handler found for method:",req.getMethod().toUpperCase()," uri:",req.getRequestURI());
			rsp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			rsp.getWriter().write(message);			
			rsp.getWriter().flush();
			rsp.getWriter().close();
			log.info(message);
		}
	}
	
	private RestHttpMethodHandler getHandler(HttpServletRequest req) {
		List<URIPatternHandler> list = handlerMap.get(req.getMethod().toUpperCase());
		if(list != null && !list.isEmpty()) {
			for(URIPatternHandler patternhandler : list) {
				boolean matched = patternhandler.pattern.matcher(req.getRequestURI()).matches();
				if(log.isTraceEnabled()) {
					log.trace(strcat(req.getRequestURI()," match ",patternhandler.strPattern," = ",String.valueOf(matched))); 
				}
				if(matched) return patternhandler.handler;
			}
		}
		log.info(strcat("no handler found for uri:",req.getRequestURI()));
		return null;
	}	
	
	/**
	 * Discards whatever the handler buffered, headers included, and writes error with status,
	 * message and an optional reason. The status is the return code's constant name, and the
	 * reason is the cause's class and message. The exception is also kept as request attribute
	 * key.apiexception.
	 */
	private void handleException(HttpServletRequest req, HttpServletResponse rsp, RestAPIException apie) {
		log.error("Error:",apie);
		req.setAttribute("key.apiexception", apie);
		try {			
			rsp.reset();
			rsp.resetBuffer();			
			rsp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			XMLStreamWriter xmlsw = StaxUtils.createXMLStreamWriter(rsp.getOutputStream());
			xmlsw.writeStartDocument();
			xmlsw.writeStartElement("error");
			xmlsw.writeStartElement("status");
			xmlsw.writeCharacters(apie.getReturnCode().toString());
			xmlsw.writeEndElement();
			xmlsw.writeStartElement("message");
			xmlsw.writeCharacters(apie.getMessage());
			xmlsw.writeEndElement();
			if(apie.getCause() != null) {
				Throwable t = apie.getCause();
				xmlsw.writeStartElement("reason");
				xmlsw.writeCharacters(t.getClass()+":"+t.getMessage());
				xmlsw.writeEndElement();
			}			
			xmlsw.writeEndElement();
			xmlsw.writeEndDocument();
			xmlsw.flush();
			xmlsw.close();
			rsp.getOutputStream().flush();
			rsp.getOutputStream().close();
		} catch(IllegalStateException e) {
			log.error("IllegalStateException on handleException().",e);
		} catch (XMLStreamException e) {
			log.error("XMLStreamException on handleException().",e);
		} catch (IOException e) {
			log.error("IOException on handleException().",e);
		}
		
	}
	
	/**
	 * Holds a route's text, context path included, with its case-insensitive regex and the handler
	 * to run.
	 */
	private static class URIPatternHandler {
		String strPattern;
		Pattern pattern;
		RestHttpMethodHandler handler;
		public URIPatternHandler(String pattern,RestHttpMethodHandler handler) {
			this.strPattern = pattern;
			// each '*' in the configured pattern matches any run of word or punctuation characters
			this.pattern = Pattern.compile(strPattern.replaceAll("\\*", "[\\\\w\\\\p{Punct}]*"), Pattern.CASE_INSENSITIVE);
			this.handler = handler;
		}
	}
}
