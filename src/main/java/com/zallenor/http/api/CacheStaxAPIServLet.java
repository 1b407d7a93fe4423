/*
 * StaxAPIServlet variant that reads the request XML as UTF-8 into a model from newRequestModel,
 * then optionally serves the response from a cache. When the inherited cache flag is set and the
 * model is a KeyedRequestModel, the key it derives is looked up in repos. On a miss, the request
 * is processed, serialized to a string, stored, and then sent; on a hit, the stored text is sent
 * and processRequest is not called. Otherwise the response is processed and written straight to
 * the output.
 */
package com.zallenor.http.api;

import com.zallenor.utils.xml.StaxUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

public abstract class CacheStaxAPIServLet extends StaxAPIServlet {

	private static final Logger log = Logger.getLogger(CacheStaxAPIServLet.class);

	@Override
	protected void doProcess(HttpServletRequest req, HttpServletResponse rsp,
			InputStream in, OutputStream out) throws APIException,
			XMLStreamException, IOException {

		InputStreamReader reader = new InputStreamReader(in,"utf-8");
		OutputStreamWriter writer = new OutputStreamWriter(out,"utf-8");
		
		HttpRequestWrapper reqWrapper = new HttpRequestWrapper(req);
		HttpResponseWrapper rspWrapper = new HttpResponseWrapper(rsp);

		XMLEventReader xmler = StaxUtils.createXMLEventReader(reader);
		StaxRequestModel apireq = newRequestModel();
		// The whole request body is read before any key is computed, because the key is taken from
		// the parsed model.
		apireq.readXMLEvent(xmler);

		if (cache && apireq instanceof KeyedRequestModel) {

			KeyedRequestModel keyreq = (KeyedRequestModel) apireq;
			Object key = keyreq.getKey(reqWrapper);
			// This local String named cache hides the inherited cache flag for the rest of the
			// block.
			String cache = repos.getCache(key);
			if (cache == null) {// cache miss
				log.debug("cache not found with key:" + key);
				// Serializing into a string lets the same text be both stored in repos and written
				// to the client.
				StringWriter sw = new StringWriter();
				CacheStaxResponseModel apirsp = (CacheStaxResponseModel) processRequest(
						reqWrapper, rspWrapper, apireq);
				writeResponseModel(sw,apirsp);
				sw.flush();
				sw.close();
				cache = sw.toString();
				repos.putCache(key, cache);
			} else {
				
				// Set only on a cache hit, so later code can still see the key and the request
				// model even though processRequest did not run.
				req.setAttribute("com.zallenor.api.cache.key", key);
				req.setAttribute("com.zallenor.api.cache.reqmodel", keyreq);
			}
			// Closing the writer also closes the underlying output stream.
			writer.write(cache);
			writer.flush();
			writer.close();
		} else {
			CacheStaxResponseModel apirsp = (CacheStaxResponseModel) processRequest(
					reqWrapper, rspWrapper, apireq);
			writeResponseModel(writer,apirsp);
		}
	}
	
	
}
