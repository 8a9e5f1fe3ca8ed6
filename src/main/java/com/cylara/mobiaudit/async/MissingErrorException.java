/*
 * Marks an error reported as null, so a waiting get() still wakes.
 */
package com.cylara.mobiaudit.async;

class MissingErrorException extends RuntimeException {}
