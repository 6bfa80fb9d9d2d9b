/*
 * Apache HttpClient's HttpDelete carries no entity, so this subclass builds on the
 * entity-enclosing base and reports DELETE as its method.
 */
package com.wa.util.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that carries an entity.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public HttpDeleteWithBody(String url) {
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
