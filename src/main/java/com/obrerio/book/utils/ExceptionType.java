/*
 * Returns a fixed network-interruption message for HttpException code 0, and the exception's own
 * message for any other code.
 */
package com.obrerio.book.utils;

import com.lidroid.xutils.exception.HttpException;

public class ExceptionType {
	public static String getExceptionReason(HttpException e){
		String msg = null;
		switch(e.getExceptionCode()){
		case 0:
			msg="由于网络连接异常导致下载中断";
			break;
		default:
			msg=e.getMessage();
		}
		return msg;
	}
}
