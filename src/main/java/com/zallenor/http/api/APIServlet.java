/*
 * Base servlet for an XML request/response API. Each request body is optionally Base64-decoded and
 * AES-decrypted, then parsed into a JDOM document. The subclass turns that document into a
 * RequestModel and processes it, and the resulting ResponseModel is written back as XML with the
 * same encryption choice. Whether encryption applies depends on whether the request is secure,
 * using per-servlet flags read in init(). Any failure becomes an error document holding a status
 * code rather than an exception reaching the container.
 */
package com.zallenor.http.api;

import com.zallenor.utils.ByteUtils;
import com.zallenor.utils.StringUtils;
import com.zallenor.utils.codec.Base64;
import com.zallenor.utils.crypto.AESCipher;
import com.zallenor.utils.crypto.CryptoException;
import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.JDOMParseException;

public abstract class APIServlet extends HttpServlet {

	private static final Logger log = Logger.getLogger(APIServlet.class);
	/**
	 * Built once when the class loads; if that fails, class initialization aborts and no subclass
	 * can be used.
	 */
	private static AESCipher defaultCipher;
	static {
		try {
			defaultCipher = AESCipher.getInstance("AES_KEY_16_BYTES".getBytes() );
		} catch (CryptoException e) {
			log.fatal("FAILED to initialize cipher",e);
			throw new RuntimeException(e);
		}
	}
	
	private AESCipher cipher = defaultCipher;
	protected boolean encrypt_http = true, encrypt_https=false;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Flags come from context init parameters prefixed with the servlet name and default to
		// encrypting plain HTTP but not HTTPS. A '.aes_key' parameter replaces the shared cipher
		// for this instance only.
		this.encrypt_http = StringUtils.toBoolean(getServletContext().getInitParameter(getServletName()+".encrypt_http"),true);
		this.encrypt_https = StringUtils.toBoolean(getServletContext().getInitParameter(getServletName()+".encrypt_https"),false);
		String key = getServletContext().getInitParameter(getServletName()+".aes_key");
		try {
			if( key != null ) cipher = AESCipher.getInstance(key.getBytes());
		} catch (CryptoException e) {
			throw new ServletException(e);
		}
		log.info(getServletName()+".encrypt_http:"+encrypt_http);
		log.info(getServletName()+".encrypt_https:"+encrypt_https);
	}
	
	/**
	 * Overrides HttpServlet dispatch, so every HTTP method is handled the same way; the encrypt
	 * flag chosen here governs both reading the request and writing the reply.
	 */
	public void service(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
		String root = getAPIRootElementName();
		boolean encrypt = req.isSecure()? encrypt_https : encrypt_http;
		try {
			RequestModel apireq = getRequestModel(parseRequestDocument(req, encrypt));
			HttpRequestWrapper httpreq = new HttpRequestWrapper(req);
			HttpResponseWrapper httprsp = new HttpResponseWrapper(rsp);
			ResponseModel apirsp = processRequest( httpreq, httprsp, apireq );
			sendResponseXML(apirsp.toDocument(), encrypt, rsp);
		} catch( APIException e ) {
			// API exceptions without a cause are not logged and return their own error code, while
			// any other exception maps to GENERAL_ERROR.
			if( e.getCause() != null ) {
				log.warn(root +" error:", e);
			}
			sendResponseXML(createErrorStatusDocument(root, e), encrypt, rsp);
		} catch( Exception e ) {
			log.warn(root +" error:", e);
			sendResponseXML(createErrorStatusDocument(root,new APIException(APIException.GENERAL_ERROR)), encrypt, rsp);
		}
	}
	
	private Document parseRequestDocument(HttpServletRequest req, boolean isEncrypt) throws JDOMException, CryptoException, IOException {
		if( isEncrypt ) {
			byte[] encBytes = ByteUtils.readBytes(req.getInputStream());
			try {
				// The body is Base64 text of the AES ciphertext, so it is decoded, then decrypted,
				// and only then parsed as XML.
				byte[] clrBytes = cipher.decrypt(Base64.decodeFast(encBytes));
				return JDomXmlUtil.readXML( new ByteArrayInputStream(clrBytes));
			} catch (CryptoException e) {
				log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"+req.getHeader("User-Agent"));
				throw e;
			} catch (JDOMParseException e) {
				log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"+req.getHeader("User-Agent"));
				throw e;
			} catch (JDOMException e) {
				log.warn("praseRequestDocument() encBytes:"+new String(encBytes)+" User-Agent:"+req.getHeader("User-Agent"));
				throw e;
			}
		}
		return JDomXmlUtil.readXML(req.getInputStream());
	}
	
	private static Document createErrorStatusDocument(String rootName, APIException e) {
		Element root = new Element(rootName);
		// The error reply is the root element with a status child holding the code, for example
		// 999 for GENERAL_ERROR.
		root.addContent(new Element("status").addContent(String.valueOf(e.getErrorCode())));	
		// include the server time in the error response
		root.addContent(new Element("time").setText(String.valueOf(System.currentTimeMillis())));
		return new Document(root);
	}
	
	private void sendResponseXML(Document doc, boolean isEncrypt, ServletResponse rsp) throws IOException {
		if( isEncrypt ) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JDomXmlUtil.writeXML(doc, out);
			try {
				// Mirrors request decoding: the XML is buffered, AES-encrypted, then
				// Base64-encoded. Crypto failures surface as IOException, which service() lets
				// propagate.
				byte[] encBytes = cipher.encrypt(out.toByteArray());
				byte[] b64Bytes = Base64.encodeToByte(encBytes);
				rsp.getOutputStream().write(b64Bytes);
				rsp.getOutputStream().flush();
				rsp.getOutputStream().close();
			} catch (CryptoException e) {
				throw new IOException(e);
			}
		} else {
			OutputStream out = rsp.getOutputStream();
			JDomXmlUtil.writeXML(doc, out);
			out.flush();
			out.close();
		}		
	}
	
	protected boolean isEncrypt() {
		return false;
	}
	
	protected abstract String getAPIRootElementName() ;
	protected abstract RequestModel getRequestModel(Document reqdoc) throws APIException ;
	protected abstract ResponseModel processRequest(HttpRequestWrapper req, HttpResponseWrapper rsp, RequestModel apireq) throws APIException;

}
