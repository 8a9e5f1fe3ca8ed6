/*
 * Turns a callback id and its arguments into an RM.CallbackRegistry.execute(...) call. Null and
 * booleans become literals and integers become digits. Strings are escaped and wrapped in
 * unescape('...'), and any other type is replaced by a fixed error string.
 */
package com.cylara.mobiaudit.script;

import com.cylara.mobiaudit.files.StringUtils;

/**
 * Provides a method to build callback scripts.
 *
 */
public class CallbackScriptBuilder {

	public static String buildCallbackScript(int callback, Object... args) {
		String argsPart = "";
		for (Object o : args) {
			if (o == null) {
				argsPart += ",null";
			} else if (o instanceof Boolean) {
				argsPart += (((Boolean)o).booleanValue()) ? ",true" : ",false";
			} else if (o instanceof String) {
				argsPart += ",unescape('" + StringUtils.escapeNonAlphanumeric((String)o) + "')";
			} else if (o instanceof Integer) {
				argsPart += ", " + ((Integer)o).toString();
			} else {
				argsPart += ",unescape('" + StringUtils.escapeNonAlphanumeric("JAVA Argument type not supported!") + "')";
			}
		}
		return "RM.CallbackRegistry.execute("+callback + argsPart+")";
	}
}
