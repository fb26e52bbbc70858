package com.lidroid.xutils.exception;

/**
 * A stand-in for xUtils 2's HttpException (the library is not served here): a failed request,
 * with the HTTP status when the server answered (0 when it did not).
 */
public class HttpException extends Exception {
	private final int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
