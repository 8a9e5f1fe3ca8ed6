/*
 * Pairs a display message with an optional cause; toString returns only the message, which is null
 * after the no-argument constructor.
 */
package com.cylara.mobiaudit.sync;

public class SyncError {
	String message;
	Exception exception;

	public SyncError() {
	}

	public SyncError (String message, Exception exception) {
		this.message = message;
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		return message;
	}
}
