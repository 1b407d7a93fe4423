/*
 * Sort order of one sorting entry: ascending or descending.
 */
package com.brireria.api.search;

/**
 * 排序方向
 *
 */
public enum Direction {
	ASCENDING,
	DESCENDING
}
