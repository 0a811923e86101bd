/*
 * Serves image bytes over HTTP from one in-memory byte array, on top of CxbfNanoHTTPD. A GET
 * request carries an image id as the last query value. Reader.ImagePosition turns that id into
 * JSON giving startPosition and length, and that slice of the array is returned. setByteArrayFile
 * must be called before requests arrive, or every request gets 400.
 */
package com.obrerio.book.flowingread;

import android.content.Context;

import com.obrerio.book.ebk.Reader;

import java.io.ByteArrayInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CxbfHttpServer extends CxbfNanoHTTPD {

	private byte[] file;
	private Context context;
	

	public CxbfHttpServer(int port) {
		super(port);
		
	}
	
	public CxbfHttpServer(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public Response serve(IHTTPSession session) {

		Method method = session.getMethod();
		String id = "";
		if (Method.GET.equals(method)) {
			// The id is the text after the last "=", so "id=7" and "a=1&id=7" both give "7", and a
			// query without "=" is used whole. POST and other methods leave id empty, which fails
			// the parse below and gets 400.
			String queryString = session.getQueryParameterString();
			if (queryString != null) {
				id = queryString.substring(queryString.lastIndexOf("=") + 1);
			}
		} else if (Method.POST.equals(method)) {

		}
		int imageId;
		try {
			imageId = Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return badRequest();
		}
		int startPosition = 0;
		int length = 0;
		String imagePosition = Reader.ImagePosition(imageId);
		// On malformed JSON both values stay 0, so with a loaded array the reply is an empty 200
		// rather than 400.
		try {
			JSONObject jsonObject = new JSONObject(imagePosition);
			startPosition = jsonObject.getInt("startPosition");
			length = jsonObject.getInt("length");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The end check is written as start > file.length - length so that start + length cannot
		// overflow an int. For example, with a 100-byte array, start 90 and length 20 gives 90 >
		// 80, so the slice is refused.
		if (file == null || startPosition < 0 || length < 0 || startPosition > file.length - length) {
			return badRequest();
		}
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(file, startPosition, length);
		// The slice is sent with the text/html type whatever the bytes hold.
		return new Response(Response.Status.OK, "text/html", byteArrayInputStream);
	}

	private Response badRequest() {
		return new Response(Response.Status.BAD_REQUEST, "text/html", new ByteArrayInputStream(new byte[0]));
	}
	
	public void setByteArrayFile(byte[] file){
		this.file = file;
	}

	public void setContext(Context context) {
		this.context = context;
		
	}
	
	
	
}
