/*
 * Exercises MyFirebaseMessagingService directly. One test builds the service through Robolectric,
 * feeds onMessageReceived a RemoteMessage for a profile created just before, and reads the posted
 * notification from the shadow NotificationManager. The other test calls buildPayload on a plain
 * instance and checks how notification keys, the message id and data entries map into the JSON
 * object.
 */
package com.cylara.mobiaudit.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.cylara.mobiaudit.model.ProfileManager;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void anInboxMessageForAnActiveProfileShowsTheNewSurveyNotification() {
        // createProfile returns the new profile's id, which the message carries in profile_id so
        // the service can match it to a stored profile.
        String profileId = ProfileManager.getInstance().createProfile("shopper", "secret", "https://127.0.0.1");
        Bundle data = new Bundle();
        data.putString("profile_id", profileId);
        data.putString("survey_title", "Store visit");
        data.putString("survey_location", "Main Street");

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // 5321 is the id the notification is posted under; null would mean nothing was shown.
        Notification notification = shadowOf(manager).getNotification(5321);
        assertNotNull(notification);
        // The text joins survey_title and survey_location with " - " between them.
        assertEquals("Store visit - Main Street", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void thePayloadCarriesTheNotificationFieldsAndAllData() {
        Bundle message = new Bundle();
        // RemoteMessage reads the gcm.n.* keys as the message's notification part, which is where
        // the payload's title and body come from.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Hello");
        message.putString("gcm.n.body", "A new job");
        message.putString("google.message_id", "m-1");
        message.putString("profile_id", "42");

        JsonObject payload = new MyFirebaseMessagingService().buildPayload(new RemoteMessage(message));

        assertEquals("Hello", payload.get("title").getAsString());
        assertEquals("A new job", payload.get("body").getAsString());
        // No image key was sent, so the payload leaves out "image" rather than storing a null.
        assertFalse(payload.has("image"));
        assertEquals("m-1", payload.get("message_id").getAsString());
        // The plain key profile_id lands in a nested "data" object, not at the top level.
        assertEquals("42", payload.getAsJsonObject("data").get("profile_id").getAsString());
    }
}
