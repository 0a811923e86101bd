package com.obrerio.book.flowingread;

import fi.iki.elonen.NanoHTTPD;

/**
 * The NanoHTTPD server that CxbfHttpServer builds on; Method, Response and IHTTPSession are
 * NanoHTTPD's own.
 */
public abstract class CxbfNanoHTTPD extends NanoHTTPD {

	public CxbfNanoHTTPD(int port) {
		super(port);
	}

	/**
	 * The reader builds its image server with the hostname "localhost" and port 8089.
	 */
	public CxbfNanoHTTPD(String hostname, int port) {
		super(hostname, port);
	}
}
