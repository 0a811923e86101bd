// Stand-in for xUtils 2's ResponseInfo: the result a request hands to its callback.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
