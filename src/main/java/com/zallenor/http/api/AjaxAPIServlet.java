/*
 * Template servlet for XML APIs. A subclass parses the request into a RequestModel, turns it into
 * a ResponseModel, and names the root element used for error replies. service runs these steps and
 * writes the model's XML document. An APIException becomes an error document carrying its code,
 * and any other Exception becomes one carrying APIException.GENERAL_ERROR.
 */
package com.zallenor.http.api;

import com.zallenor.utils.xml.JDomXmlUtil;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public abstract class AjaxAPIServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(AjaxAPIServlet.class);

	/**
	 * Overrides service itself, so every HTTP method takes this one path.
	 */
	public void service(HttpServletRequest req, HttpServletResponse rsp)
			throws IOException{
		try{
			RequestModel apireq = getRequestModel(req);
			ResponseModel apirsp = processRequest(new HttpRequestWrapper(req),new HttpResponseWrapper(rsp),apireq);
			sendResponseXML(apirsp.toDocument(),rsp);
			return;
		}catch(APIException e){
			// The stack is logged only when the APIException wraps a cause; a plain API error is
			// sent without a log line.
			if(e.getCause() != null){
				log.warn(getAPIRootElementName() + " error:",e);
			}
			sendResponseXML(createErrorStatusDocument(getAPIRootElementName(),e), rsp);
		}catch(Exception e){
			log.warn(getAPIRootElementName() + " error:",e);
			sendResponseXML(createErrorStatusDocument(getAPIRootElementName(),new APIException(APIException.GENERAL_ERROR)), rsp);
		}
		
	}

	/**
	 * Root "foo" with error code 3 gives <foo><status>3</status><time>current millis</time></foo>.
	 */
	private static Document createErrorStatusDocument(String rootName,APIException e) {
		Element root = new Element(rootName);
		root.addContent(new Element("status").addContent(String.valueOf(e
				.getErrorCode())));
		root.addContent(new Element("time").setText(String.valueOf(System
				.currentTimeMillis())));
		return new Document(root);

	}

	/**
	 * Closes the output stream after writing, so nothing more can be added to the response
	 * afterwards.
	 */
	private static void sendResponseXML(Document doc, ServletResponse rsp)
			throws IOException{
		OutputStream out = rsp.getOutputStream();
		JDomXmlUtil.writeXML(doc, out);
		out.flush();
		out.close();

	}

	protected abstract String getAPIRootElementName();

	protected abstract RequestModel getRequestModel(HttpServletRequest req)
			throws APIException;

	protected abstract ResponseModel processRequest(HttpRequestWrapper req,HttpResponseWrapper rsp,RequestModel apireq) throws APIException;


}
