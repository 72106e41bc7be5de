package com.jalsano.jalsano;

import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Gets a url and returns the response body as a JSON object, or null on any failure.
 */
class RetrieveMapInfo extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... data) {
        try {
            return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(data[0])).getEntity(), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
