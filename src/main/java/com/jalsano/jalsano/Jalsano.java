/*
 * Sets up process-wide state when the application starts and publishes it through static fields
 * that the adapters read: the Volley request queue, an image loader with a small memory cache, the
 * custom color and the saved notification list. The color and the notifications come from the same
 * private preferences file. It ends by requesting an analytics token and starting Flurry with it
 * once the reply arrives.
 */
package com.jalsano.jalsano;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.stetho.Stetho;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Jalsano extends Application {
    /**
     * Created first in onCreate, because the image loader and the token request both depend on it.
     */
    public static RequestQueue requestQueue;
    public static ImageLoader imageLoader;

    public static String JALSANO_PREFS = "Prefs";
    public static String NOTIFS = "notifs";

    public static List<SerializableNotification> notifsList;

    public static int customColor;

    @Override
    public void onCreate() {
        super.onCreate();

        requestQueue = Volley.newRequestQueue(getApplicationContext());

        Stetho.initializeWithDefaults(this);

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // This LruCache counts entries, so at most 10 bitmaps stay in memory and the least
            // recently used one is dropped first.
            private final LruCache<String, Bitmap>
                    mCache = new LruCache<>(10);

            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });

        SharedPreferences prefs = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE);
        String colorStr = prefs.getString("customColor", "");

        // With no stored value, a fixed default color is used.
        if (colorStr.equals("")) {
            Jalsano.customColor = Color.argb(255, 59, 80, 161);
        } else {
            // The stored value holds red, green and blue separated by commas, with spaces allowed;
            // "12, 200, 7" gives argb(255, 12, 200, 7), always fully opaque.
            String[] tab = colorStr.split(",");
            Jalsano.customColor = Color.argb(255, Integer.parseInt(tab[0].replace(" ", "")), Integer.parseInt(tab[1].replace(" ", "")), Integer.parseInt(tab[2].replace(" ", "")));
        }

        Gson gson = new Gson();
        Type listType = new TypeToken<List<SerializableNotification>>() {}.getType();

        SharedPreferences notifsPrefs = getSharedPreferences(JALSANO_PREFS, Context.MODE_PRIVATE);
        String json = notifsPrefs.getString(NOTIFS, "");
        // An empty or absent entry gives a fresh empty list instead of null.
        if (!json.equals("")) {
            notifsList = gson.fromJson(json, listType);
        } else {
            notifsList = new ArrayList<SerializableNotification>();
        }

        final Jalsano app = this;
        String tokenURLStr = "http://www.cityapp-platform.example//v2/mobile_app/get_flurry_token?device_type=android&id=" + getString(R.string.app_id);
        StringRequest sr = new StringRequest(tokenURLStr, new Response.Listener<String>() {
            public void onResponse(String tokenResponse) {
                // An empty reply leaves Flurry unstarted; a failed request is only printed.
                if (!tokenResponse.equals("")) {
                    new FlurryAgent.Builder()
                            .withLogEnabled(true)
                            .build(app, tokenResponse);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

        requestQueue.add(sr);
    }
}
