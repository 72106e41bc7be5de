/*
 * Receives Firebase pushes and turns each data payload into one system notification, and registers
 * refreshed tokens with the backend. A data message first sets the launcher badge, then goes
 * through handleNow and sendNotification, which picks the tap target from the "type" and "lnk"
 * fields. Some targets first fetch JSON through the shared Volley queue in Jalsano and post from
 * the callback. Every path ends in setNotification, which relies on mNotificationManager having
 * been set by sendNotification. A new token is sent to the server and stored in shared preferences
 * only when that request succeeds.
 */
package com.jalsano.jalsano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAppMessagingService extends FirebaseMessagingService {

    /**
     * Application context set in sendNotification and read by the Volley callbacks, which run
     * after that method has returned.
     */
    private Context app;
    /**
     * Overwritten by each category lookup response; only the latest result is kept.
     */
    private JSONArray categories;

    static final String TAG = "app:FirMsgService";

    /**
     * Serves as both the PendingIntent request code and the notify id, so each push replaces the
     * previous notification instead of stacking.
     */
    public static final int NOTIFICATION_ID = 0;
    private NotificationManager mNotificationManager;
    /**
     * Keys under which storeRegistrationId saves the token and the app version in the Jalsano
     * preferences file.
     */
    public static final String PROPERTY_FCM_REG_ID = "fcm_registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    public void onNewToken(String newToken) {
        Log.e(TAG, "Refreshed token");
        sendRegistrationToServer(newToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // A missing "badge" leaves the count at 0; a value such as "3" sets the launcher badge
            // to 3.
            int notificationNumber = 0;
            if(remoteMessage.getData().get("badge") != null){
                notificationNumber = Integer.parseInt(remoteMessage.getData().get("badge"));
            }

            Log.e("notificationNUmber", ":"+notificationNumber);
            ShortcutBadger.applyCount(getApplicationContext(), notificationNumber);

            handleNow(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void handleNow(Map<String, String> data) {
        Log.d(TAG, "Short lived task is done.");
        sendNotification(data);
    }

    private void sendNotification(final Map<String, String> dataMap) {

        // Must be set here before any path reaches setNotification, which uses it without fetching
        // it again.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String page = "";
        final String link = dataMap.get("lnk");
        // Expects "lnk" to be "Accueil" or at least five characters long; the first five
        // characters select the branch below.
        if(link.equals("Accueil")){

        }else{
            page = link.substring(0, 5);
        }

        app = getApplicationContext();

        Intent intent;
        // For "web" pushes the whole "lnk" value is opened as a URL in a viewer, whatever its
        // prefix.
        if(dataMap.get("type").equals("web")){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(dataMap.get("lnk")));

            setNotification(dataMap, intent);

        }else{

            if(page.equals("news/")){
                // The id starts after the sixth character, e.g. "news//42" gives page "news/" and
                // itemId "42".
                final String itemId = link.substring(6);
                String url = "http://www.commune-app.example/"+String.format("v2/mobile_app/news_event_item?id=%s&item_id=%s",
                        app.getString(R.string.app_id), itemId);

                JsonObjectRequest request = new JsonObjectRequest(url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                Intent intent = null;
                                // The item JSON decides the screen: an "ends" key marks it as an
                                // event for the calendar view; otherwise it opens as news.
                                if(response.has("ends")){
                                    intent = new Intent(app, ShowCalendarActivity.class);
                                    intent.putExtra("event", response.toString());
                                }else{
                                    intent = new Intent(app, ShowNewsActivity.class);
                                    intent.putExtra("news", response.toString());
                                }
                                setNotification(dataMap, intent);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if(error.getMessage() != null){
                                    Log.e("PUSH", error.getMessage());
                                }
                                // The message still shows; it opens Home.
                                setNotification(dataMap, new Intent(app, HomeActivity.class));
                            }
                        });

                Jalsano.requestQueue.add(request);

            }else if(page.equals("cat//")){

                final String url = "http://www.commune-app.example/"+String.format("v2/mobile_app/home?id=%s", app.getString(R.string.app_id));

                // Everything after the "cat//" prefix is the category title, e.g. "cat//Sport"
                // gives "Sport".
                final String cat = link.substring(5);


                //Si c'est RSS
                if(cat.equals("Actualités")){
                    intent = new Intent(app, RSSActivity.class);
                    intent.putExtra("url", "http://www.town-news.example/feed/");
                    setNotification(dataMap, intent);
                }else{

                    JsonObjectRequest request = new JsonObjectRequest(url,
                            null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    Intent intent = null;

                                    try {

                                        categories = response.getJSONArray("categories");
                                        // Created before the loop, so a title with no match still
                                        // opens CategoryActivity, only without title or blocks
                                        // extras.
                                        intent = new Intent(app, CategoryActivity.class);

                                        // The loop has no break, so if several categories share
                                        // the title, the last match's extras win.
                                        for(int i = 0; i < categories.length(); i++){
                                            JSONObject category = categories.getJSONObject(i);
                                            if(category.getString("title").equals(cat)){
                                                intent.putExtra("title", category.getString("title"));
                                                intent.putExtra("blocks", category.getJSONArray("blocks").toString());

                                                // Any matched title containing "Signalement" also
                                                // opens the category in reporting mode.
                                                if(category.getString("title").contains("Signalement")){
                                                    intent.putExtra("reporting", "true");
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        Log.e("PUSH", e.getMessage());
                                    }
                                    // Reached after a JSON parse error too, which is only logged,
                                    // so the push is still shown.
                                    setNotification(dataMap, intent);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if(error.getMessage() != null){
                                        Log.e("PUSH", error.getMessage());
                                    }
                                    // The message still shows; it opens Home.
                                    setNotification(dataMap, new Intent(app, HomeActivity.class));
                                }
                            });

                    Jalsano.requestQueue.add(request);
                }
            }else{
                intent = new Intent(app, HomeActivity.class);
                setNotification(dataMap, intent);
            }
        }
    }

    protected void setNotification(Map<String, String> dataMap, Intent intent) {

        // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent with the same request code, so a
        // tap opens the intent of the newest push rather than stale extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        String title = "";

        // "custom" and "web" pushes carry their own title; "disc" gets the deals title, and any
        // other type gets the news title.
        if(dataMap.get("type").equals("custom") || dataMap.get("type").equals("web")){
            title = dataMap.get("title");
        }else{
            if(dataMap.get("type").equals("disc")){
                title = "Nouveau bon plan";
            }else{
                title  = "Nouvelle actualité";
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(dataMap.get("msg")))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title + " : " + dataMap.get("msg"))
                .setContentText(dataMap.get("msg"))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        //Notification Channel for API Level >= 26
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // On API 26 and above, creating a channel that already exists has no effect, so
            // calling this on every push is harmless, and the notification must name this id to be
            // shown.
            NotificationChannel notificationChannel = new NotificationChannel("YOUR_CHANNEL_ID", "Channel human readable title", importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("YOUR_CHANNEL_ID");
        }

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());


        // Wake the screen for a short time so the notification is seen
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, FirebaseAppMessagingService.TAG);
        // The 15000 ms timeout releases the lock on its own, so no release call is needed.
        wakeLock.acquire(15000);
    }


    private void sendRegistrationToServer(final String finalToken) {

        // The new token and the app_id resource go as query parameters of a GET request to the
        // registration endpoint.
        String url = "http://www.commune-app.example/"+String.format("mobile_app/register_user?city_id=%s&device_type=android&fcm_reg_id=%s",
                getString(R.string.app_id), finalToken);

        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The token is saved locally only after the server answers; on error it is
                        // just logged and nothing is stored.
                        storeRegistrationId(finalToken);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        Jalsano.requestQueue.add(request);
    }

    public void storeRegistrationId(String regId){

        final SharedPreferences prefs = getFCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_FCM_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes asynchronously, so the values are visible in memory at once but may reach
        // disk later.
        editor.apply();

    }

    public SharedPreferences getFCMPreferences(){

        return getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
    }

    public int getAppVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A lookup failure stores version 0.
        if (packageInfo == null) {
            return 0;
        } else {
            return packageInfo.versionCode;
        }
    }
}
