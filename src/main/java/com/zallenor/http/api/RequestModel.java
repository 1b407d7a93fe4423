/*
 * Marker interface with no methods, for request model types.
 */
package com.zallenor.http.api;

public interface RequestModel {
}
