/*
 * Checked exception that pairs a raw Media Hub response body with the Gson parse failure it
 * caused; getMessage prints the body, a newline, then the parse error.
 */
package com.cylara.mobiaudit.sync;

import com.google.gson.JsonSyntaxException;

public class MediaHubException extends Exception {
	String responseBody;
	JsonSyntaxException response;

	public MediaHubException(String response, JsonSyntaxException exception) {
		this.responseBody = response;
		this.response = exception;
	}

	@Override
	public String getMessage() {
		return "Media Hub Response: " + responseBody+ "\n" + response;
	}
}
