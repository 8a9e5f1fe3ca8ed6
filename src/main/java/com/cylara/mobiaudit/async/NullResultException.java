/*
 * Stands in for a null result so get() wakes and returns null.
 */
package com.cylara.mobiaudit.async;

public class NullResultException extends RuntimeException {
}
