/*
 * Public, mutable fields; the empty constructor leaves both null.
 */
package com.wa.util.http;

/**
 * One HTTP header: a name and its value.
 */
public class WAHeader {
	public String name;
	public String value;

	public WAHeader() {
	}

	public WAHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
