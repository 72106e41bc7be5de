/*
 * Drives FirebaseAppMessagingService directly: a new token is registered with the backend and
 * stored in the app's preferences, and data messages become system notifications whose content
 * intents are inspected. push() clears notifications, sends one data message, waits for exactly
 * one notification and returns its saved intent, so each call checks one "type"/"lnk" pair. The
 * token test then opens UserPushCategoriesActivity to check that toggling a switch reaches the
 * backend under the stored token.
 */
package com.jalsano.jalsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import backend.Backend;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Token registration and data messages turned into system notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Backend backend;
    private FirebaseAppMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        backend = Backend.start();
        backend.reset();
        // Only create() is run, so the test calls the service's callbacks itself as the system
        // would.
        service = Robolectric.buildService(FirebaseAppMessagingService.class).create().get();
        notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void newTokenIsRegisteredStoredAndUsedBySettings() {
        String token = FirebaseInstanceId.getInstance().getToken();
        service.onNewToken(token);
        SharedPreferences prefs = service.getSharedPreferences(Jalsano.JALSANO_PREFS, 0);
        // Registration is asynchronous, and the token is stored in prefs once it completes.
        Wait.until(() -> prefs.contains("fcm_registration_id"));
        assertEquals(Collections.singletonList(token), backend.tokens());
        assertEquals(token, prefs.getString("fcm_registration_id", null));
        // The app version, 9, is stored alongside the token.
        assertEquals(9, prefs.getInt("appVersion", 0));

        UserPushCategoriesActivity settings = Robolectric.setupActivity(UserPushCategoriesActivity.class);
        LinearLayout switches = settings.findViewById(R.id.notifCatlayout);
        // Three category switches are built from the backend; clicking the first selects one
        // category for the token.
        Wait.until(() -> switches.getChildCount() == 3);
        switches.getChildAt(0).performClick();
        Wait.until(() -> backend.selectedCategories(token).size() == 1);
    }

    /** Sends a data message and returns the intent its notification opens. */
    private Intent push(String type, String lnk, String title) {
        // Clears earlier notifications so the count reaches exactly 1 for this message alone.
        notifications.cancelAll();
        Map<String, String> data = new HashMap<>();
        data.put("badge", "3");
        data.put("type", type);
        data.put("lnk", lnk);
        // The data title is always "Fermeture", but the shown title depends on type: "disc" gives
        // "Nouveau bon plan", "news" gives "Nouvelle actualité", and "web" and "custom" keep the
        // data title.
        data.put("title", "Fermeture");
        data.put("msg", "Piscine fermée lundi");
        service.onMessageReceived(new RemoteMessage("sender", data, null));
        Wait.until(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Piscine fermée lundi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its saved intent is the one the notification
        // would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Strips the package prefix to leave the bare activity name.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName().replace("com.jalsano.jalsano.", "");
    }

    @Test
    public void messageNotificationOpensItsTarget() throws Exception {
        Intent web = push("web", "https://www.smart-town.example/pages/piscine.html", "Fermeture");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.smart-town.example/pages/piscine.html", web.getDataString());

        assertEquals("HomeActivity", screen(push("custom", "Accueil", "Fermeture")));

        // "news//<id>" loads that item: with type "disc", id 7 opens ShowNewsActivity with the
        // item's JSON, and id 8 under "news" opens ShowCalendarActivity as an event.
        Intent news = push("disc", "news//7", "Nouveau bon plan");
        assertEquals("ShowNewsActivity", screen(news));
        assertEquals("Travaux rue Victor Hugo", new JSONObject(news.getStringExtra("news")).getString("title"));
        Intent event = push("news", "news//8", "Nouvelle actualité");
        assertEquals("ShowCalendarActivity", screen(event));
        assertEquals("Fête de la musique", new JSONObject(event.getStringExtra("event")).getString("title"));

        // "cat//<name>" opens the named home category: "Actualités" goes straight to its feed, and
        // "Signalement" opens a category screen.
        Intent feed = push("news", "cat//Actualités", "Nouvelle actualité");
        assertEquals("RSSActivity", screen(feed));
        assertEquals("http://www.town-news.example/feed/", feed.getStringExtra("url"));

        Intent category = push("news", "cat//Signalement", "Nouvelle actualité");
        assertEquals("CategoryActivity", screen(category));
        assertEquals("Signalement", category.getStringExtra("title"));
        assertTrue(category.getStringExtra("blocks").contains("Éclairage public"));
        // The reporting flag is passed as the string "true", not a boolean extra.
        assertEquals("true", category.getStringExtra("reporting"));
    }
}
