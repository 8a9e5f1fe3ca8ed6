/*
 * Exception carrying a numeric code and a body; getMessage joins them, e.g. code 500 with body "x"
 * gives "Server error: 500 x".
 */
package com.cylara.mobiaudit.sync;

public class ServerException extends Exception {
	private final int code;
	private final String body;

	public ServerException(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String getMessage() {
		return "Server error: " + code + " "+body;
	}
}
