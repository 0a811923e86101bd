// Stand-in for xUtils 2's HttpCache: this stand-in caches no responses, so every request reaches
// the server, which is what the app asks for when it turns caching off for GET and POST.
package com.lidroid.xutils.http;

import com.lidroid.xutils.http.client.HttpRequest;

public class HttpCache {

	public void setEnabled(HttpRequest.HttpMethod method, boolean enabled) {
	}
}
