package com.obrerio.book.flowingread;

import com.obrerio.book.bean.LoginBean;

public interface Callback<T> {

	/**
	 * 数据请求成功后会回调此方法
	 * 
	 * @param result
	 *            数据
	 */
	public void onSuccess(T result, String msg);

	/**
	 * 请求错误时回调此方法
	 * 
	 * @param msg
	 *            错误信息
	 */
	public void onFailure(String msg);
	/**
	 * Third callback path, separate from success and failure; it receives a LoginBean rather than
	 * data or a message.
	 */
	public void onReLoad(LoginBean loginBean);
}
