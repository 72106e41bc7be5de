/*
 * Callbacks through which NotificationSettingsService reports the loaded notification categories
 * and the server replies to setting changes and sent information. It also reports any Volley error
 * from these requests.
 */
package com.jalsano.jalsano.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NotificationSettingsServiceHandler {

    void notificationSettingsServiceDidLoadCategories(JSONArray existingCategories, JSONArray selectedCategories);
    void notificationSettingsServiceDidChangeSettings(JSONObject response);
    void notificationSettingsServiceDidChangeAllSettings(JSONObject response);
    void notificationSettingsServiceDidSendInformations(JSONObject response);
    void notificationSettingsServiceDidLoadWithError(VolleyError error);

}
