// Stand-in for firebase-iid's FirebaseInstanceId (a token needs Google's servers): hands out a token made on the device and kept in its preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * The instance id of the default FirebaseApp. The token is made once, on the first call, and
 * stays the same until the app's data is cleared.
 */
public class FirebaseInstanceId {

	private static final String PREFS = "com.google.android.gms.appid";
	private static final String KEY_TOKEN = "token";

	private final Context context;

	private FirebaseInstanceId(Context context) {
		this.context = context;
	}

	/** Throws IllegalStateException when the default FirebaseApp was not initialised. */
	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
	}

	public Task<InstanceIdResult> getInstanceId() {
		SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_TOKEN, token).apply();
		}
		final String result = token;
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return result;
			}
		});
	}
}
