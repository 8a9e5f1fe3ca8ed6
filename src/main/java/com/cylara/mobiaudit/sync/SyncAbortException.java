/*
 * Package-private checked exception with no fields or message; only its type carries meaning.
 */
package com.cylara.mobiaudit.sync;

class SyncAbortException extends Exception {
}
