package com.cylara.mobiaudit.sync;

import c.b.e.u;

public class MediaHubException extends Exception {
	String responseBody;
	u response;

	/**
	 * The string becomes the body; the second argument is appended after a newline in
	 * getMessage().
	 */
	public MediaHubException(String response, u exception) {
		this.responseBody = response;
		this.response = exception;
	}

	@Override
	public String getMessage() {
		return "Media Hub Response: " + responseBody+ "\n" + response;
	}
}
