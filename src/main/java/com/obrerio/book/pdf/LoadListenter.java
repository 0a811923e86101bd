/*
 * Receives part download progress; toPDFing's returned path then goes to loadFinish, or loadFail
 * on error.
 */
package com.obrerio.book.pdf;

import com.lidroid.xutils.exception.HttpException;

public interface LoadListenter {
	void loading(int percent);

	String toPDFing(int part, String filepath);

	void loadFinish(String filepath, int part, int page);

	void loadFail(HttpException e);
}
