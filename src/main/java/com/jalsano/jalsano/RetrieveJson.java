/*
 * Posts a URL-encoded form in the background and returns the response body as one string, or null
 * on any failure. data[0] is the URL and data[1] to data[3] fill secret, date_debut and date_fin,
 * while three more fields are fixed values.
 */
package com.jalsano.jalsano;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class RetrieveJson extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... data) {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(data[0]);
            // Initial capacity matches the six fields added below.
            List<NameValuePair> params = new ArrayList<NameValuePair>(6);
            params.add(new BasicNameValuePair("secret", data[1]));
            params.add(new BasicNameValuePair("date_debut", data[2]));
            params.add(new BasicNameValuePair("date_fin", data[3]));
            params.add(new BasicNameValuePair("group_id", "1"));
            params.add(new BasicNameValuePair("is_plaque", "0"));
            params.add(new BasicNameValuePair("site_number", "0"));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(httpPost);
            InputStream inputStream = null;
            try {
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();
            } catch (IOException e) {
                e.printStackTrace();
                // If the entity content cannot be read, the task returns null, just as in the
                // outer catch.
                return null;
            }
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine strips line endings, so a body spread over several lines is joined without
            // separators.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
            client.getConnectionManager().shutdown();
            return builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
