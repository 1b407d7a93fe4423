package com.zallenor.http.api;

/**
 * A StAX request model that can also give the cache key for its request.
 */
public interface KeyedRequestModel extends StaxRequestModel {

	// the cache key of this request
	Object getKey(HttpRequestWrapper req) throws APIException;
}
