/*
 * Loads map filter categories and map markers from the backend through the shared Volley queue and
 * reports the results to a MapCategoriesHandler. getFilters parses the category block, downloads
 * each category image on a worker thread and posts the list back on the main thread. getMarkers
 * takes that list, keeps only the markers whose category is checked, and builds their icons from
 * the category images. Both methods send failures through manageError, which extracts a readable
 * message for the handler. A category with no image gives its markers the default pin.
 */
package com.jalsano.jalsano.models.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.jalsano.jalsano.Jalsano;
import com.jalsano.jalsano.R;
import com.jalsano.jalsano.helpers.BitmapHelper;
import com.jalsano.jalsano.interfaces.MapCategoriesHandler;
import com.jalsano.jalsano.models.commons.MapCategory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapCategoriesService {

    private Context context;
    private MapCategoriesHandler handler;
    /**
     * Bound to the main looper so that results computed on the worker thread in getFilters reach
     * the handler on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String urlMarkers, urlBlock;

    public MapCategoriesService(Context context, MapCategoriesHandler handler, String title) {
        this.context = context;
        this.handler = handler;

        // The title is appended as given, without URL encoding; both endpoints share the app id
        // read from resources.
        urlMarkers = "https://www.app-backend.example/business_pages/" + context.getString(R.string.app_id) +  "/get_map_markers?title=" + title;
        urlBlock = "https://www.app-backend.example/business_pages/" + context.getString(R.string.app_id) +  "/get_map_block?title=" + title;
    }

    public void getFilters() {
        JsonArrayRequest request = new JsonArrayRequest(urlBlock,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Volley answers on the main thread: the images are downloaded on a thread
                        // of their own, and the handler is called back on the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.v("rien", urlBlock + " " + response.length());
                                    // Only the first element of the response is read. It must hold
                                    // a categories array whose entries carry name, label and
                                    // img_url; otherwise the JSONException falls to the outer
                                    // catch.
                                    JSONObject jsonObject = response.getJSONObject(0);
                                    JSONArray jsonArray   = jsonObject.getJSONArray("categories");
                                    ArrayList<MapCategory> categories = new ArrayList<>();
                                    Bitmap image;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        jsonObject = jsonArray.getJSONObject(i);

                                        ConvertURLToBitmapTask asyncTask = new ConvertURLToBitmapTask();
                                        try {
                                            // get() waits for each download (off the main
                                            // thread), so the categories keep their order and
                                            // carry their images before the handler is called.
                                            // Any value other than the text "null" loses its last
                                            // ten characters and gets ".png" appended. A value
                                            // shorter than ten characters throws and aborts the
                                            // whole list.
                                            image = asyncTask.execute(
                                                    !jsonObject.getString("img_url").equals("null")
                                                            ? jsonObject.getString("img_url").substring(0, jsonObject.getString("img_url").length() - 10) + ".png"
                                                            : "https://app-backend.example/assets/marche_goutte_30x30.png"
                                            ).get();
                                        } catch (ExecutionException | InterruptedException e) {
                                            e.printStackTrace();
                                            image = null;
                                        }

                                        // The display label falls back to the name when label is
                                        // empty or the text "null", so name "Parcs" with label ""
                                        // gives label "Parcs". A failed download leaves the image
                                        // null.
                                        categories.add(new MapCategory(
                                            jsonObject.getString("name"),
                                            (!jsonObject.getString("label").isEmpty() && !jsonObject.getString("label").equals("null")) ? jsonObject.getString("label") : jsonObject.getString("name"),
                                            image
                                        ));
                                    }
                                    // The list is complete and this thread no longer touches it,
                                    // so posting it hands it over whole to the main thread.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.mapCategoriesHandleMapCategories(categories);
                                        }
                                    });
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    // Any failure, including an img_url that is too short, reaches
                                    // the handler as an error on the main thread, and no category
                                    // list is sent.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            manageError(e);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        manageError(error);
                    }
                });

        Jalsano.requestQueue.add(request);
    }

    public void getMarkers(final ArrayList<MapCategory> mapCategories) {
        JsonArrayRequest request = new JsonArrayRequest(urlMarkers,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject jsonObject;
                            ArrayList<MarkerOptions> markers = new ArrayList<>();
                            // Each marker is compared with every category. It is kept only when a
                            // checked category has the same name as its category_name, so markers
                            // in unchecked or unknown categories are dropped.
                            for(int i = 0; i < response.length(); i++) {
                                jsonObject = response.getJSONObject(i);

                                for (int j = 0; j < mapCategories.size(); j++) {
                                    MapCategory cat = mapCategories.get(j);
                                    if(cat.getChecked() && jsonObject.getString("category_name").equals(cat.getName())) {
                                        // lat and lng are read as strings and then parsed, so they
                                        // may arrive as JSON numbers or numeric strings; a
                                        // non-numeric value throws and aborts the whole list.
                                        LatLng location = new LatLng(Double.parseDouble(jsonObject.getString("lat")), Double.parseDouble(jsonObject.getString("lng")));
                                        Bitmap img = cat.getImage();
                                        // desc is optional: without it the marker has only a
                                        // title; with it, the text becomes the snippet shown under
                                        // the title.
                                        if(!jsonObject.has("desc")) {
                                            // The id 0 is ignored because fromImageUrl is true;
                                            // the category bitmap is scaled to 150 by 150 pixels.
                                            markers.add(new MarkerOptions().position(location).title(jsonObject.getString("title")).icon(vectorToBitmap(img, 0, true, true)));
                                        }
                                        else {
                                            markers.add(new MarkerOptions().position(location).title(jsonObject.getString("title")).snippet(jsonObject.getString("desc")).icon(vectorToBitmap(img, 0, true, true)));
                                        }
                                    }
                                }
                            }
                            // No image is downloaded here, so unlike getFilters, the parsing and
                            // the handler call stay inside the response callback.
                            handler.mapCategoriesHandleMarkers(markers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            manageError(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        manageError(error);
                    }
                }
        );

        Jalsano.requestQueue.add(request);
    }

    private void manageError(Exception error) {
        // Volley errors such as timeouts or server errors may carry no message
        String message = error.getMessage();
        // A missing message stays null. Otherwise the greedy pattern drops everything up to the
        // last colon and the spaces after it on the first line, so "java.io.IOException: timeout"
        // becomes "timeout".
        String errorMessage = message != null ? message.replaceFirst(".*:\\s*", "") : null;

        if(error instanceof VolleyError) {
            VolleyError err = (VolleyError) error;
            if(err.networkResponse != null) {
                // An HTTP response body replaces the exception text and is stripped the same way,
                // so {"error": "Not found"} becomes "Not found"} with its quote and brace kept.
                errorMessage = new String(err.networkResponse.data, StandardCharsets.UTF_8).replaceFirst(".*:\\s*", "");
            }
        }
        else {
            // Exceptions that are not Volley errors keep their full message, prefix included.
            errorMessage = error.getMessage();
        }

        handler.mapCategoriesHandleError("Une erreur est survenue", errorMessage);
    }

    /**
     * Static, so the task holds no reference to the service; it only downloads the URL passed as
     * its single parameter.
     */
    static class ConvertURLToBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return BitmapHelper.getBitmapFromURL(params[0]);
        }
    }

    /**
     * Picks one of three image sources: a drawable resource scaled to 150 by 150 pixels, a
     * drawable drawn at its intrinsic size, or a downloaded bitmap, scaled or as is. The resource
     * paths need id to name a drawable, and the scaled path casts it to BitmapDrawable.
     */
    private BitmapDescriptor vectorToBitmap(Bitmap bitmap, @DrawableRes int id, boolean resize, boolean fromImageUrl) {
        if(!fromImageUrl) {
            if (resize) {
                Bitmap resizedBmp = Bitmap.createScaledBitmap(((BitmapDrawable) context.getResources().getDrawable(id)).getBitmap(), 150, 150, false);
                return BitmapDescriptorFactory.fromBitmap(resizedBmp);
            }
            else {
                Drawable vectorDrawable = ResourcesCompat.getDrawable(context.getResources(), id, null);
                // The drawable is rendered into an ARGB_8888 bitmap of its intrinsic size, with
                // its bounds set to the whole canvas so that it fills it.
                Bitmap bmp = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                vectorDrawable.draw(canvas);
                return BitmapDescriptorFactory.fromBitmap(bmp);
            }
        }

        // A category whose image could not be downloaded shows the map's standard pin.
        if(bitmap == null) {
            return BitmapDescriptorFactory.defaultMarker();
        }

        if(resize) {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, false);
            return BitmapDescriptorFactory.fromBitmap(resizedBitmap);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
