/*
 * Lets a type supply a text label through getLabel.
 */
package com.cylara.mobiaudit.common;

public interface Labeled {
	String getLabel();
}
