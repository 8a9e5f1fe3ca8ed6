/*
 * Empty class used as the value type in ErrorRegistry's map.
 */
package com.cylara.maj.view.error.registry;

public class ErrorRecord {

}
