/*
 * Connects notification and push-registration features to the script layer through BridgeApi.
 * Native code pushes MessageReceived and MessageClicked events, which are published on the main
 * thread. The JavascriptInterface methods run in the background and answer by requestId.
 * buildPayload turns intent extras into a message payload, both for clicked notifications and for
 * the launch intent read by consumeStartedFromNotification. Registration takes two steps:
 * RegistrationTask checks for an active profile, then waits for the Firebase instance ID before it
 * sends the token with the profile details.
 */
package com.cylara.maj.view.notification;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.ScriptDispatcher;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.maj.view.profile.NoActiveProfileException;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;

import java.util.Set;

public class NotificationsBridge extends BridgeApi
{
    /**
     * Host object used to read the launch intent, check notification availability and show profile
     * notifications.
     */
    private MobiAudit mobiAudit;

    @Override
    public String getName() {
        return "NotificationsBridgeApi";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public int getVersionCode() {
        return 10000;
    }

    /**
     * A ready-made payload stored under EXTRA_KEY_NOTIFICATION_PAYLOAD is parsed and returned as
     * it is. Otherwise the payload is built from the raw extras. The intent must carry extras,
     * because they are read directly.
     */
    private JsonObject buildPayload(Intent intent) {

        Bundle extras = intent.getExtras();
        JsonObject payload;

        // If extras include a payload, parse it.
        if (extras.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            // The stored string must parse to a JSON object, or getAsJsonObject throws.
            payload = JsonParser.parseString(extras.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD")).getAsJsonObject();
        } else {
            payload = new JsonObject();

            // Add all entries in extras to JSON data.
            JsonObject messageData = new JsonObject();
            payload.add("data", messageData);
            Set<String> keys = extras.keySet();
            // Every extra is copied into data as a string, including keys that are also lifted to
            // the top level below. Bundle.getString gives null for a non-string value, which
            // becomes JSON null. Example: extras {from:"x", k:"v"} give data {from:"x", k:"v"}
            // plus a top-level from:"x".
            for (String key : keys) {
                messageData.addProperty(key, extras.getString(key));
            }

            // Title, body and image are set to JSON null.
            payload.add("title", JsonNull.INSTANCE);
            payload.add("body", JsonNull.INSTANCE);
            payload.add("image", JsonNull.INSTANCE);

            // Always set message id, if present in extras.
            if (extras.containsKey("google.message_id")) {
                payload.addProperty("message_id", extras.getString("google.message_id"));
            }

            // Always set from, if present in extras.
            if (extras.containsKey("from")) {
                payload.addProperty("from", extras.getString("from"));
            }

            if (extras.containsKey("collapse_key")) {
                payload.addProperty("collapse_key", extras.getString("collapse_key"));
            }

            // Always set priority, if present in extras.
            if (extras.containsKey("google.delivered_priority")) {
                // The key is renamed here: google.delivered_priority appears in the payload as
                // priority.
                payload.addProperty("priority", extras.getString("google.delivered_priority"));
            }
        }

        return payload;
    }

    /**
     * Takes a payload the caller has already built and wraps it as {"message": payload}. It is
     * serialized only when the main-thread runnable runs, so it reflects the object's state at
     * that moment.
     */
    public void onNotificationReceived(JsonObject payload)
    {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                JsonObject message = new JsonObject();
                message.add("message", payload);
                publishEvent("NotificationApi.MessageReceived", message.toString());
            }
        });
    }

    /**
     * Unlike onNotificationReceived, the payload and its wrapper are built on the calling thread,
     * and only publishing is posted to the main thread.
     */
    public void onNotificationClicked(Intent intent)
    {
        JsonObject payload = buildPayload(intent);
        JsonObject notification = new JsonObject();
        notification.add("message", payload);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                publishEvent("NotificationApi.MessageClicked", notification.toString());
            }
        });
    }

    /**
     * Replies null when the app was not started from a notification. Otherwise it returns the
     * message with profileChanged, taken from the intent's boolean extra, which is false when
     * absent.
     */
    @JavascriptInterface
    public void consumeStartedFromNotification(final int requestId)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                Intent intent = mobiAudit.getStartedFromNotificationIntent();

                if (intent == null)
                {
                    return null;
                }

                JsonObject payload = buildPayload(intent);
                JsonObject message = new JsonObject();
                message.add("message", payload);
                message.add("profileChanged", new JsonPrimitive(Boolean.valueOf(intent.getExtras().getBoolean("profileChanged"))));
                return message.toString();
            }
        });
    }

    /**
     * Always replies granted. getAsString gives the bare text, not a quoted JSON literal as the
     * other methods return.
     */
    @JavascriptInterface
    public void getPermissionStatus(final int requestId)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                return new JsonPrimitive("granted").getAsString();
            }
        });
    }

    /**
     * Replies with the text true or false from the host's availability check.
     */
    @JavascriptInterface
    public void isNotificationsAvailable(final int requestId)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                return "" + mobiAudit.areNotificationsAvailable();
            }
        });
    }

    /**
     * Finishes asynchronously: compute returns null, and the reply is sent through sendResult,
     * either from onComplete or at once when no profile is active. compute must run first, because
     * it sets the profile that onComplete reads.
     */
    class RegistrationTask extends StringComputation implements OnCompleteListener<InstanceIdResult> {

        final NotificationsBridge bridge;
        final int requestId;
        Profile profile;

        RegistrationTask(NotificationsBridge bridge, int requestId) {
            this.bridge = bridge;
            this.requestId = requestId;
        }

        @Override
        public String compute() {

            // Get the active profile.
            profile = ProfileManager.getInstance().getActiveProfile();

            if(profile == null)
            {
                // No active profile. This is not allowed for this call.
                bridge.sendResult(requestId, new NoActiveProfileException(), "");
                // Stops before the token lookup is started, so the error is the only reply.
                return null;
            }

            // Get the Instance ID token.
            // This goes asynchronously.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(this);

            // This is async so return null.
            return null;
        }

        /**
         * A failed task is wrapped in RegistrationException, with the task's exception as its
         * cause.
         */
        @Override
        public void onComplete(Task<InstanceIdResult> task) {

            // Check to see if we have an error getting the Firebase Registration Token.
            if (!task.isSuccessful())
            {
                // We received an error, respond with it.
                bridge.sendResult(requestId, new RegistrationException(task.getException()), "");
                return;
            }

            // Load the token from the result.
            String token = task.getResult().getToken();

            // Put the token and the profile info into a JSON structure and return it as a result.
            JsonObject response = new JsonObject();
            // Reply fields: registrationToken, profileId, username, profileType, velocityUser for
            // OAuth profiles only, and firebaseProjectId.
            response.addProperty("registrationToken", token);
            response.addProperty("profileId", profile.getId());
            response.addProperty("username", profile.getUsername());

            // OAuth profiles get the first profile type plus their user UUID. All other profiles
            // get the second type and no velocityUser field.
            if (profile.isOAuth()) {
                response.addProperty("profileType", "Velocity");
                response.addProperty("velocityUser", profile.getVelocityUserUuid());
            } else {
                response.addProperty("profileType", "SM Shopper");
            }

            // Taken from the options of the default FirebaseApp instance.
            response.addProperty("firebaseProjectId", com.google.firebase.FirebaseApp.getInstance().getOptions().getProjectId());

            String result = response.toString();
            bridge.sendResult( requestId, null /* No Exception */, result );
        }
    }

    @JavascriptInterface
    public void register(final int requestId)
    {
        // runInBackground is used because RegistrationTask sends its own reply through sendResult
        // instead of returning one.
        runInBackground(requestId, new RegistrationTask(this, requestId));
    }

    /**
     * payloadJson must hold message.title, message.body and message.data.profile_id as primitives,
     * or the parse chain throws. image may be left out, which gives an empty string. The full
     * original JSON is also passed on, and the reply is null.
     */
    @JavascriptInterface
    public void showNotification(final int requestId, final String payloadJson)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {

                JsonObject payloadObject = JsonParser.parseString(payloadJson).getAsJsonObject();
                JsonObject message = payloadObject.getAsJsonObject("message");
                String title    = message.getAsJsonPrimitive("title").getAsString();
                String body     = message.getAsJsonPrimitive("body").getAsString();
                String image    = message.getAsJsonPrimitive("image") != null ? message.getAsJsonPrimitive("image").getAsString() : "";
                String profileId = message.get("data").getAsJsonObject().getAsJsonPrimitive("profile_id").getAsString();

                //send notification for given user
                MyFirebaseMessagingService.showProfileNotification(mobiAudit, profileId, title, body, image, payloadJson);
                return null;
            }
        });
    }

    /**
     * The dispatcher goes to BridgeApi, and the host object is kept for the bridge methods.
     */
    public NotificationsBridge(ScriptDispatcher dispatcher, MobiAudit mobiAudit) {
        super(dispatcher);
        this.mobiAudit = mobiAudit;
    }
};
