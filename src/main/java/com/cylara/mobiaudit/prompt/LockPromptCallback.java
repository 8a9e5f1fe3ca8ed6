package com.cylara.mobiaudit.prompt;

/**
 * Receives the answer of a LockPromptHelper prompt.
 */
public interface LockPromptCallback {

	void onResult(int resultCode, String resultString);
}
