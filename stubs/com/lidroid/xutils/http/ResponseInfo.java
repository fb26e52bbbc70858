package com.lidroid.xutils.http;

/**
 * A stand-in for xUtils 2's ResponseInfo (the library is not served here): the outcome of a
 * request, for a download the file written.
 */
public class ResponseInfo<T> {
	public final T result;
	public final int statusCode;

	public ResponseInfo(T result, int statusCode) {
		this.result = result;
		this.statusCode = statusCode;
	}
}
