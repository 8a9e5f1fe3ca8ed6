/*
 * Unchecked exception with no message or cause; only its type carries meaning.
 */
package com.cylara.mobiaudit.sync.dao;

public class EmptyViewStateException extends RuntimeException {
}
