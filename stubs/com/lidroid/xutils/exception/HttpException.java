// Stand-in for xUtils 2's HttpException: the HTTP status of a failed request, or 0 when no response came.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private int exceptionCode;

	public HttpException(int exceptionCode, String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	/** A failure with no HTTP status; the message is the cause's own ("java.net...: ..."). */
	public HttpException(Throwable cause) {
		super(cause);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
