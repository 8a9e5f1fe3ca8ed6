/*
 * Lifecycle of a script bridge: register() installs it and destroy() tears it down.
 */
package com.cylara.maj.view;

public interface JsBridge {
	void register();
	void destroy();
}
