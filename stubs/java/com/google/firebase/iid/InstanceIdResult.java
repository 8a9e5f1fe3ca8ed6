// Stand-in for firebase-iid's InstanceIdResult (a token needs Google's servers): the token the stand-in FirebaseInstanceId hands out.
package com.google.firebase.iid;

/**
 * The result of FirebaseInstanceId.getInstanceId().
 */
public interface InstanceIdResult {

	String getToken();
}
