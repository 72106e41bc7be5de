/*
 * Manages this device's push-notification preferences on the backend. It loads the available and
 * selected categories, switches one category or all of them, and submits the user's name and
 * email. Each call builds a query string from the app id, the fixed device type and the FCM
 * registration id read at construction. It then queues a JsonObjectRequest on the shared Volley
 * queue and reports the reply or the Volley error to a NotificationSettingsServiceHandler. The
 * POST requests send no body, so all data travels in the URL.
 */
package com.jalsano.jalsano.models.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsano.jalsano.FirebaseAppMessagingService;
import com.jalsano.jalsano.Jalsano;
import com.jalsano.jalsano.R;
import com.jalsano.jalsano.interfaces.NotificationSettingsServiceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsService {

    private Context context;
    private NotificationSettingsServiceHandler notificationSettingsServiceHandler;
    private String registrationId, deviceType = "android";

    public NotificationSettingsService(Context context, NotificationSettingsServiceHandler notificationSettingsServiceHandler) {
        this.context = context;
        this.notificationSettingsServiceHandler = notificationSettingsServiceHandler;

        SharedPreferences sharedPreferences = context.getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
        // Read only once, here: a token saved later is not seen by this instance, and when none is
        // stored, every URL carries an empty reg_id=.
        registrationId = sharedPreferences.getString(FirebaseAppMessagingService.PROPERTY_FCM_REG_ID, "");
    }

    public void submitInformation(String firstName, String lastName, String email) {
        try {
            // Values are form-encoded so that spaces and symbols survive the query; for example "a
            // b@c" becomes "a+b%40c". Java always supports UTF-8, so the catch below does not see
            // an unsupported charset.
            String encodedFirstName = URLEncoder.encode(firstName, "utf-8");
            String encodedLastName = URLEncoder.encode(lastName, "utf-8");
            String encodedEmail = URLEncoder.encode(email, "utf-8");
            // The app id and registration id are appended without encoding.
            String url = "https://www.app-backend.example/mobile_app/post_user_notification_informations?city_id=" + context.getString(R.string.app_id) + "&device_type=" + deviceType + "&reg_id=" + registrationId;
            url += "&first_name=" + encodedFirstName + "&last_name=" + encodedLastName + "&email=" + encodedEmail;

            JsonObjectRequest jsonObjectRequest =
                    new JsonObjectRequest(Request.Method.POST, url, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    notificationSettingsServiceHandler.notificationSettingsServiceDidSendInformations(response);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    notificationSettingsServiceHandler.notificationSettingsServiceDidLoadWithError(error);
                                }
                            }
                    );
            Jalsano.requestQueue.add(jsonObjectRequest);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void getNotifications() {
        String url = "https://www.app-backend.example/mobile_app/get_user_notification_categories?city_id=" + context.getString(R.string.app_id);
        url += "&device_type=" + deviceType + "&reg_id=" + registrationId;

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // Both arrays must be present; if either is missing, the
                                    // exception is only printed and the handler receives neither a
                                    // success nor an error callback.
                                    JSONArray existingNotificationCategories = response.getJSONArray("existing_categories");
                                    JSONArray selectedNotificationCategories = response.getJSONArray("selected_categories");

                                    notificationSettingsServiceHandler.notificationSettingsServiceDidLoadCategories(existingNotificationCategories, selectedNotificationCategories);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                notificationSettingsServiceHandler.notificationSettingsServiceDidLoadWithError(error);
                            }
                        }
                );
        Jalsano.requestQueue.add(jsonObjectRequest);
    }

    public void changeNotification(Integer position, Boolean isChecked, JSONArray array) {
        String id = null;
        try {
            // position indexes the array; if it is out of range or the entry has no id, the error
            // is printed and id stays null, so the URL carries id=null.
            JSONObject obj = array.getJSONObject(position);
            id = obj.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://www.app-backend.example/mobile_app/post_user_notification_categories?city_id=" + context.getString(R.string.app_id);
        // value is the text true or false, so unchecking a category sends value=false.
        url += "&device_type=" + deviceType + "&reg_id=" + registrationId + "&value=" + Boolean.toString(isChecked) + "&id=" + id;

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                notificationSettingsServiceHandler.notificationSettingsServiceDidChangeSettings(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                notificationSettingsServiceHandler.notificationSettingsServiceDidLoadWithError(error);
                            }
                        }
                );
        Jalsano.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Switches every category at once; the reply goes to the all-settings callback rather than the
     * single-setting one.
     */
    public void changeAllNotifications(Boolean isChecked) {
        String url = "https://www.app-backend.example/mobile_app/post_user_all_notification_categories?city_id=" + context.getString(R.string.app_id);
        url += "&device_type=" + deviceType + "&reg_id=" + registrationId + "&value=" + Boolean.toString(isChecked);

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                notificationSettingsServiceHandler.notificationSettingsServiceDidChangeAllSettings(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                notificationSettingsServiceHandler.notificationSettingsServiceDidLoadWithError(error);
                            }
                        }
                );
        Jalsano.requestQueue.add(jsonObjectRequest);
    }

}
