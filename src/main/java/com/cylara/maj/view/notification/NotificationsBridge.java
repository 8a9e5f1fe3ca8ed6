package com.cylara.maj.view.notification;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import c.b.b.b.j.c_2;
import c.b.b.b.j.h_2;
import c.b.e.n;
import c.b.e.o;
import c.b.e.q;
import c.b.e.r;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.maj.view.profile.NoActiveProfileException;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.fcm.MyFirebaseMessagingService;
import com.cylara.mobiaudit.model.ProfileManager;

import java.util.Set;

public class NotificationsBridge extends BridgeApi
{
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
     * A ready payload in EXTRA_KEY_NOTIFICATION_PAYLOAD is used as is; otherwise one is assembled
     * from the raw extras.
     */
    private o buildPayload(Intent intent) {

        Bundle extras = intent.getExtras();
        o payload;

        // If extras include a payload, parse it.
        if (extras.containsKey("EXTRA_KEY_NOTIFICATION_PAYLOAD")) {
            payload = q.b(extras.getString("EXTRA_KEY_NOTIFICATION_PAYLOAD")).b();
        } else {
            payload = new o();

            // Add all entries in extras to JSON data.
            o messageData = new o();
            payload.a("data", messageData);
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                // Every extra is copied under data by its own key; Bundle.getString gives null for
                // a value that is not a String.
                messageData.a(key, extras.getString(key));
            }

            // Title, body and image are set to JSON null.
            payload.a("title", n.a);
            payload.a("body", n.a);
            payload.a("image", n.a);

            // Always set message id, if present in extras.
            if (extras.containsKey("google.message_id")) {
                // Stored as message_id, not google.message_id; priority below is likewise taken
                // from google.delivered_priority.
                payload.a("message_id", extras.getString("google.message_id"));
            }

            // Always set from, if present in extras.
            if (extras.containsKey("from")) {
                payload.a("from", extras.getString("from"));
            }

            if (extras.containsKey("collapse_key")) {
                payload.a("collapse_key", extras.getString("collapse_key"));
            }

            // Always set priority, if present in extras.
            if (extras.containsKey("google.delivered_priority")) {
                payload.a("priority", extras.getString("google.delivered_priority"));
            }
        }

        return payload;
    }

    public void onNotificationReceived(o payload)
    {
        // Published on the main thread, with the payload wrapped under message.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                o message = new o();
                message.a("message", payload);
                publishEvent("NotificationApi.MessageReceived", message.toString());
            }
        });
    }

    public void onNotificationClicked(Intent intent)
    {
        // The intent is read on the calling thread before posting, so only the finished event
        // crosses threads.
        o payload = buildPayload(intent);
        o notification = new o();
        notification.a("message", payload);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                publishEvent("NotificationApi.MessageClicked", notification.toString());
            }
        });
    }

    @JavascriptInterface
    public void consumeStartedFromNotification(final int requestId)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                Intent intent = mobiAudit.getStartedFromNotificationIntent();

                // A null result means the app was not started from a notification.
                if (intent == null)
                {
                    return null;
                }

                o payload = buildPayload(intent);
                o message = new o();
                message.a("message", payload);
                // A missing profileChanged extra is reported as false.
                message.a("profileChanged", new r(Boolean.valueOf(intent.getExtras().getBoolean("profileChanged"))));
                return message.toString();
            }
        });
    }

    @JavascriptInterface
    public void getPermissionStatus(final int requestId)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {
                // Always answers granted; no permission is checked here.
                return new r("granted").d();
            }
        });
    }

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
     * Answers its request asynchronously. compute either reports the missing profile or starts the
     * token fetch, and the completion callback sends the result. profile is set in compute and
     * read in the callback, so it is non-null whenever the fetch was started.
     */
    class RegistrationTask extends StringComputation implements c_2<InstanceIdResult> {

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
                return null;
            }

            // Get the Instance ID token.
            // This goes asynchronously.
            FirebaseInstanceId.n().g().a(this);

            // This is async so return null.
            return null;
        }

        @Override
        public void a(h_2<InstanceIdResult> task) {

            // Check to see if we have an error getting the Firebase Registration Token.
            if (!task.e())
            {
                // We received an error, respond with it.
                bridge.sendResult(requestId, new RegistrationException(task.a()), "");
                return;
            }

            // Load the token from the result.
            String token = task.b().a();

            // Put the token and the profile info into a JSON structure and return it as a result.
            o response = new o();
            response.a("registrationToken", token);
            response.a("profileId", profile.getId());
            response.a("username", profile.getUsername());

            // OAuth profiles report type Velocity plus their velocity user id; all others report
            // SM Shopper.
            if (profile.isOAuth()) {
                response.a("profileType", "Velocity");
                response.a("velocityUser", profile.getVelocityUserUuid());
            } else {
                response.a("profileType", "SM Shopper");
            }

            response.a("firebaseProjectId", c.b.d.c_2.i().c().d());

            String result = response.toString();
            bridge.sendResult( requestId, null /* No Exception */, result );
        }
    }

    @JavascriptInterface
    public void register(final int requestId)
    {
        // Uses runInBackground rather than runInBackgroundWithResult because the task sends its
        // own result, including on failure.
        runInBackground(requestId, new RegistrationTask(this, requestId));
    }

    @JavascriptInterface
    public void showNotification(final int requestId, final String payloadJson)
    {
        runInBackgroundWithResult(requestId, new StringComputation() {
            @Override
            public String compute() {

                o payloadObject = q.b(payloadJson).b();
                o message = payloadObject.c("message");
                String title    = message.d("title").d();
                String body     = message.d("body").d();
                // image is optional and becomes an empty string when absent; title, body and
                // data.profile_id are read without that check.
                String image    = message.d("image") != null ? message.d("image").d() : "";
                String profileId = message.a("data").b().d("profile_id").d();

                //send notification for given user
                MyFirebaseMessagingService.showNotificationForProfile(mobiAudit, profileId, title, body, image, payloadJson);
                return null;
            }
        });
    }

    protected NotificationsBridge() {
        super(null);
    }
};
