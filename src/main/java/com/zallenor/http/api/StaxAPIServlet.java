/*
 * Implements a base servlet for an XML API. Each request body is read whole, Base64-decoded and
 * AES-decrypted when encryption applies, parsed into a request model supplied by the subclass, and
 * handed to processRequest. The response model is serialized back and encrypted the same way when
 * the request was. Whether encryption applies depends on whether the connection is secure. When
 * caching is on, keyed requests are answered from a CacheRepository of serialized responses. Every
 * failure becomes an APIException, is reported as a small status document, and is then passed to
 * the handleException hook.
 */
package com.zallenor.http.api;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.cache.CacheRepository;
import com.zallenor.utils.cache.CacheRepositoryManager;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.log.ThreadLocalLogger;
import com.zallenor.utils.xml.StaxUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

public abstract class StaxAPIServlet extends HttpServlet {
	/**
	 * Default AES key, replaced in init when an aes_key context parameter exists.
	 * EncryptHttpClienlet builds its cipher from the same literal, so the two pair up when no
	 * parameter is set.
	 */
	protected static final byte[] KEY_BYTES = "CHANGE_ME_16BYTE".getBytes();
	private static final Logger log = Logger.getLogger(StaxAPIServlet.class);
	public static final String HEADER_OMNI_STATUS = "X-Omni-Status";
	/**
	 * By default plain-HTTP requests are encrypted and HTTPS ones are not; init can override both.
	 */
	protected boolean encrypt_http = true;
	protected boolean encrypt_https = false;
	protected boolean cache;
	/**
	 * Assigned only when the cache flag is true in init, and doProcess touches it only under that
	 * same flag.
	 */
	protected CacheRepository<Object, String> repos;
	protected byte[] keyBytes = KEY_BYTES;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		ServletContext ctx = config.getServletContext();
		String servletName = config.getServletName();
		// Cache settings come from this servlet's own init parameters. Encryption and key settings
		// come from context parameters prefixed with the servlet name, so a servlet named api
		// reads api.encrypt_http.
		String strCache = config.getInitParameter("cache.enable");

		encrypt_http = StringUtils.toBoolean(
				ctx.getInitParameter(servletName + ".encrypt_http"), true);
		encrypt_https = StringUtils.toBoolean(
				ctx.getInitParameter(servletName + ".encrypt_https"), false);
		cache = StringUtils.toBoolean(strCache, false);
		String key = ctx.getInitParameter(servletName + ".aes_key");
		if (key != null) {
			// String.getBytes() without a charset uses the platform default charset.
			keyBytes = key.getBytes();
		}

		log.info(servletName + " encrypt_http:" + encrypt_http
				+ " encrypt_https:" + encrypt_https + " cache:" + cache);
		if (cache) {
			String reponame = config.getInitParameter("cache.repository.name");
			repos = CacheRepositoryManager.getRepository(reponame);
		}
	}

	protected boolean isAESEncrypt(HttpServletRequest req) {
		// isSecure() is true for HTTPS, so with the defaults an HTTPS request is answered in clear
		// text and an HTTP one is encrypted.
		return req.isSecure() ? encrypt_https : encrypt_http;
	}

	/**
	 * Overriding service rather than doGet or doPost routes every HTTP method through this one
	 * path. Being final, it also keeps subclasses from bypassing the encryption and error mapping.
	 */
	@Override
	protected final void service(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException {
		boolean encrypt = isAESEncrypt(req);
		byte[] rawbytes = null;
		try {
			// The whole body is read into memory first. rawbytes stays null only if this read
			// fails, which is why the log lines below check it.
			rawbytes = ByteUtils.readBytes(req.getInputStream());
			if (encrypt) {
				AESCipher cipher = AESCipher.getInstance(keyBytes);
				byte[] clrBytes = cipher.decrypt(Base64.decodeFast(rawbytes));
				ByteArrayInputStream in = new ByteArrayInputStream(clrBytes);
				// Output is buffered because the response can be encrypted only as a whole, after
				// doProcess has finished writing.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				doProcess(req, rsp, in, out);
				byte[] b64Bytes = Base64.encodeToByte(cipher.encrypt(out
						.toByteArray()));
				rsp.getOutputStream().write(b64Bytes);
				rsp.getOutputStream().flush();
				rsp.getOutputStream().close();
			} else {
				// Without encryption doProcess streams straight into the response, so a failure
				// midway can leave partial output, which sendError then tries to discard.
				doProcess(req, rsp, new ByteArrayInputStream(rawbytes),
						rsp.getOutputStream());
				rsp.getOutputStream().flush();
				rsp.getOutputStream().close();
			}
		} catch (XMLStreamException e) {
			if (rawbytes != null) {
				ThreadLocalLogger.getInstance().error(
						"XMLStreamException;rx:" + new String(rawbytes));
			}
			APIException apie = new APIException(APIException.XMLCONTENT_ERROR, e);
			req.setAttribute("key.apiexception", apie);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (CryptoException e) {
			if (rawbytes != null) {
				ThreadLocalLogger.getInstance().error(
						"CryptoException;rx:" + new String(rawbytes));
			}
			APIException apie = new APIException(APIException.ENCRYPTION_ERROR, e);
			req.setAttribute("key.apiexception", apie);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (APIException e) {
			req.setAttribute("key.apiexception", e);
			ThreadLocalLogger.getInstance().error("Error:", e);
			if (e.getReturnCode() != null) {
				rsp.setHeader(HEADER_OMNI_STATUS, e.getReturnCode().toString());
			}
			sendError(rsp, e, encrypt);
			supressException(e, req);
		} catch (SocketTimeoutException e) {
			APIException apie = new APIException(228, e);
			req.setAttribute("key.apiexception", apie);
			ThreadLocalLogger.getInstance().error("Error:", e);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (NumberFormatException e) {
			APIException apie = new APIException(APIException.PAYLOAD_IS_NOT_VALIDATE,
					e);
			req.setAttribute("key.apiexception", apie);
			ThreadLocalLogger.getInstance().error("Error:", e);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (SocketException e) {
			APIException apie = new APIException(APIException.NETWORK_ERROR, e);
			req.setAttribute("key.apiexception", apie);
			ThreadLocalLogger.getInstance().error(
					"remote ip" + req.getRemoteAddr() + " Error:", e);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (IOException e) {
			APIException apie = new APIException(APIException.IO_ERROR, e);
			req.setAttribute("key.apiexception", apie);
			ThreadLocalLogger.getInstance().error(
					"remote ip" + req.getRemoteAddr() + "Error:", e);
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		} catch (Exception e) {
			APIException apie = new APIException(APIException.GENERAL_ERROR, e);
			req.setAttribute("key.apiexception", apie);
			ThreadLocalLogger.getInstance().error("Error:", e);
			// Logs each nested cause separately by following getCause until it returns null.
			for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
				ThreadLocalLogger.getInstance().error("Cause by:", t);
			}
			sendError(rsp, apie, encrypt);
			supressException(e, req);
		}
	}

	protected void sendError(HttpServletResponse rsp, APIException apie,
			boolean encrypt) {
		try {
			// A code of -999 is replaced by GENERAL_ERROR before anything is written.
			if (apie.getErrorCode() == -999) {
				apie.setErrorCode(APIException.GENERAL_ERROR);
			}
			log.warn("error code:" + apie.getErrorCode(), apie);
			XMLStreamWriter xmlsw = null;
			ByteArrayOutputStream out = null;
			if (encrypt) {
				out = new ByteArrayOutputStream();
				xmlsw = StaxUtils.createXMLStreamWriter(out);
			} else {
				// Discards unflushed output of the failed request. If the response is already
				// committed, this throws IllegalStateException; the last catch logs it and no
				// error document is sent.
				rsp.resetBuffer();
				xmlsw = StaxUtils.createXMLStreamWriter(rsp.getOutputStream());
			}
			// Writes the root element from getAPIRootElementName holding one status element. For
			// example, code 5 under root api gives <api><status>5</status></api>.
			xmlsw.writeStartDocument();
			{
				xmlsw.writeStartElement(getAPIRootElementName());
				{
					xmlsw.writeStartElement("status");
					xmlsw.writeCharacters(String.valueOf(apie.getErrorCode()));
					xmlsw.writeEndElement();
				}
				xmlsw.writeEndElement();
			}
			xmlsw.writeEndDocument();
			xmlsw.flush();
			xmlsw.close();
			// In encrypted mode the XML was built in memory and is now encrypted and
			// Base64-encoded like a normal response, so clients decode errors the same way.
			if (encrypt && out != null) {
				AESCipher cipher = AESCipher.getInstance(keyBytes);
				byte[] b64Bytes = Base64
						.encodeToByte(cipher.encrypt(out.toByteArray()));
				ByteUtils.saveBytes(b64Bytes, rsp.getOutputStream());
			}
			rsp.getOutputStream().flush();
			rsp.getOutputStream().close();
		} catch (SocketException e) {
			ThreadLocalLogger.getInstance().error("SocketException on sendError().",
					e);
		} catch (IOException e) {
			ThreadLocalLogger.getInstance().error("IOException on sendError().",
					e);
		} catch (Exception e) {
			ThreadLocalLogger.getInstance().error("Exception on sendError().",
					e);
		}
	}

	protected abstract String getAPIRootElementName();

	protected void doProcess(HttpServletRequest req, HttpServletResponse rsp,
			InputStream in, OutputStream out) throws APIException,
			XMLStreamException, IOException {
		// Both directions use UTF-8 whatever encoding the request declares.
		InputStreamReader reader = new InputStreamReader(in, "utf-8");
		OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
		HttpRequestWrapper reqWrapper = new HttpRequestWrapper(req);
		HttpResponseWrapper rspWrapper = new HttpResponseWrapper(rsp);
		XMLEventReader xmler = StaxUtils.createXMLEventReader(reader);
		StaxRequestModel apireq = newRequestModel();
		apireq.readXMLEvent(xmler);
		if (cache && (apireq instanceof KeyedRequestModel)) {
			KeyedRequestModel keyreq = (KeyedRequestModel) apireq;
			Object key = keyreq.getKey(reqWrapper);
			// This local variable shadows the cache flag field. From here to the end of the block,
			// cache holds the stored response text, which is null on a miss.
			String cache = repos.getCache(key);
			if (cache == null) {
				log.debug("cache not found with key:" + key);
				StringWriter sw = new StringWriter();
				// On a miss the response is first serialized to a string, so the same text can be
				// both stored and written. Only the body is stored, so anything processRequest
				// does to the response object happens only on a miss.
				StaxResponseModel apirsp = processRequest(reqWrapper, rspWrapper,
						apireq);
				if (apirsp instanceof CacheStaxResponseModel) {
					((CacheStaxResponseModel) apirsp).writeOutStream(sw);
					sw.flush();
					sw.close();
				} else {
					writeResponseModel(sw, apirsp);
				}
				cache = sw.toString();
				repos.putCache(key, cache);
			} else {
				// On a hit processRequest is skipped entirely, and the key and request model are
				// left on the request instead.
				req.setAttribute("com.zallenor.api.cache.key", key);
				req.setAttribute("com.zallenor.api.cache.reqmodel", keyreq);
			}
			writer.write(cache);
			writer.flush();
			writer.close();
		} else {
			StaxResponseModel apirsp = processRequest(reqWrapper, rspWrapper,
					apireq);
			writeResponseModel(writer, apirsp);
		}
	}

	/**
	 * Runs the handleException hook and logs anything it throws, so a failing override never
	 * escapes service.
	 */
	protected void supressException(Throwable t, HttpServletRequest req) {
		try {
			this.handleException(t, req);
		} catch (Throwable e) {
			ThreadLocalLogger.getInstance().error("Exception when calling handleException().",
					e);
		}
	}

	/**
	 * Subclass hook, called after the error response has been sent; it does nothing by default.
	 */
	protected void handleException(Throwable t, HttpServletRequest req) {
	}

	protected abstract StaxResponseModel processRequest(HttpRequestWrapper req,
			HttpResponseWrapper rsp, StaxRequestModel apireq)
			throws APIException;

	protected void writeResponseModel(Writer out,
			StaxResponseModel apirsp) throws XMLStreamException, APIException {
		// Event-based models write through an XMLEventWriter and all others through an
		// XMLStreamWriter; both wrap the same Writer.
		if (apirsp instanceof StaxEventResponseModel) {
			XMLEventWriter xmlew = new HackedXMLEventWriter(out);
			((StaxEventResponseModel) apirsp).writeXMLEvent(xmlew);
			xmlew.flush();
			xmlew.close();
		} else {
			XMLStreamWriter xmlsw = new HackedXMLStreamWriter(out);
			apirsp.writeXMLStream(xmlsw);
			xmlsw.flush();
			xmlsw.close();
		}
	}

	protected abstract StaxRequestModel newRequestModel() throws APIException;
}
