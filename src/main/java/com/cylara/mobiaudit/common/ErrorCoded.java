/*
 * Lets a type report a numeric code through getCode.
 */
package com.cylara.mobiaudit.common;

public interface ErrorCoded {

	int getCode();
}
