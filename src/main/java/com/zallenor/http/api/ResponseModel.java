/*
 * Response model that builds itself as a JDOM Document.
 */
package com.zallenor.http.api;

import org.jdom.Document;

public interface ResponseModel {

	Document toDocument() throws APIException;
}
