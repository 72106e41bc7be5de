/*
 * Fetches the app's past push notifications from the backend as a JSON array, turns each entry
 * into a SerializableNotification with a date and hour formatted for display, and lists them in a
 * ListView. The adapter shares the activity's notifsList, and its constructor installs the item
 * click handler, which reads the same list by position. A tap opens a web link, resolves an app
 * tab by loading the home categories and starting CategoryActivity, or goes to HomeActivity. The
 * shared progress bar is shown during each network step and hidden when it ends, and any network
 * error goes through manageError, which closes the screen.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity{
    /**
     * Request code for the browser launch; onActivityResult matches it to hide the progress bar
     * shown by the tap.
     */
    private static final int WEB_BROWSER = 100;
    List<SerializableNotification> notifsList;
    ListView notifsView;
    ProgressBar progressBarNotifs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        progressBarNotifs = (ProgressBar) findViewById(R.id.progressBarNotifs);
        progressBarNotifs.bringToFront();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Created before the request so both the response handler and the adapter work on this one
        // list.
        notifsList = new ArrayList<>();

        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            final String title = extras.getString("title");
            final TextView textView = (TextView) findViewById(R.id.toolbar_title);
            if (textView != null) {
                if(title != null && !title.equals("null")){
                    textView.setText(title);
                }else{
                    textView.setText(R.string.app_name);
                }
            }
        }

        // This runs after the extras block, so this fixed text is what the toolbar title ends up
        // showing.
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText("Dernières notifications reçues");
        }

        notifsView = (ListView) findViewById(R.id.notifsList);
        String url = "http://www.mobile-backend.example/business_pages/" + getString(R.string.app_id) + "/get_past_notifs";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                for(int i = 0; i<response.length();i++){
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String notifTitle = jsonObject.getString("title");
                        String notifContent = jsonObject.getString("message");
                        String linkType = jsonObject.getString("link_type");

                        String link;
                        // An empty http_link means the notification points inside the app, so
                        // tab_link is used; for example http_link "" with tab_link "Menu" gives
                        // link "Menu".
                        if(jsonObject.getString("http_link").equals(""))
                            link = jsonObject.getString("tab_link");
                        else
                            link = jsonObject.getString("http_link");

                        String sendAt = jsonObject.getString("send_at");
                        // Parses ISO-8601 with milliseconds and a zone offset, then reuses the
                        // same parser with a new pattern to format the day and short month name,
                        // in the device's time zone and locale.
                        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                        Date dateNotif = parser.parse(sendAt);
                        parser.applyPattern("dd MMM");
                        String notifDate = parser.format(dateNotif);

                        String notifHour;
                        // A fresh parser reads send_at again and formats 24-hour time; for a time
                        // part of T09:30:00.000Z on a device at UTC+1, notifHour is 10:30.
                        parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                        dateNotif = parser.parse(sendAt);
                        parser.applyPattern("HH:mm");
                        notifHour = parser.format(dateNotif);

                        notifsList.add(new SerializableNotification(notifTitle, notifContent, notifDate, notifHour, linkType, link));
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }

                // The adapter is set only after every entry is read, and its constructor also
                // attaches the click listener to notifsView.
                notifsView.setAdapter(new NotificationArrayAdapter(NotificationsActivity.this, notifsList));
                progressBarNotifs.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Hides the progress bar and shows a dialog whose button closes the activity.
                manageError(error);
            }
        });

        Jalsano.requestQueue.add(jsonArrayRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the browser opened for a web link hides the progress bar the tap had
        // shown.
        if(requestCode == WEB_BROWSER){
            progressBarNotifs.setVisibility(View.GONE);
        }
    }

    /**
     * Renders notifsList rows and owns the item click behaviour; positions in the view match
     * indices in notifsList because both refer to the same list.
     */
    private class NotificationArrayAdapter extends BaseAdapter implements ListAdapter {
        List<SerializableNotification> listNotifs;
        Context ctx;

        /**
         * ls is the activity's notifsList; the list is kept, not copied, so later changes to it
         * show up in the adapter.
         */
        public NotificationArrayAdapter(Context context, List ls){
            super();
            ctx = context;
            listNotifs = ls;

            setOnClickListener();
        }

        @Override
        public int getCount() {
            return listNotifs.size();
        }

        @Override
        public Object getItem(int position) {
            return listNotifs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; no stable ids are offered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row inflates the layout and stores its four TextViews in a ViewHolder tag; a
            // recycled row reuses the tag, avoiding findViewById on each scroll.
            if(convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.notif_item_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.notifTitle = (TextView) convertView.findViewById(R.id.notifTitle);
                viewHolder.notifMessage = (TextView) convertView.findViewById(R.id.notifContent);
                viewHolder.notifDate = (TextView) convertView.findViewById(R.id.notifDate);
                viewHolder.notifHour = (TextView) convertView.findViewById(R.id.notifHour);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.notifTitle.setText(listNotifs.get(position).getTitle());
            viewHolder.notifMessage.setText(listNotifs.get(position).getContent());
            viewHolder.notifDate.setText(listNotifs.get(position).getDate());
            viewHolder.notifHour.setText(listNotifs.get(position).getHour());

            return convertView;
        }

        private void setOnClickListener(){
            notifsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Briefly fades the tapped row in from half opacity over 500 ms as touch
                    // feedback.
                    AlphaAnimation anim = new AlphaAnimation(0.5f, 1.2f);
                    anim.setDuration(500);
                    view.startAnimation(anim);

                    // Stays visible until the browser returns, the category lookup ends, or an
                    // error is handled.
                    progressBarNotifs.setVisibility(View.VISIBLE);
                    final SerializableNotification notif = notifsList.get(position);

                    // The literal text "null" or "accueil" in any letter case sends the user to
                    // the home screen instead of a link or tab.
                    if(!notif.url.equals("null") && !notif.url.toLowerCase().equals("accueil")){
                        if (notif.type.equals("web")) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(notif.url));
                            startActivityForResult(i, WEB_BROWSER);

                        } else if(notif.type.equals("apptab")){
                            String url = "http://www.mobile-backend.example/v2/mobile_app/home?id=" + getString(R.string.app_id);

                            // Drops the first five characters of the link to get the category
                            // title, so "abcdeMenu" gives "Menu"; a link shorter than five
                            // characters throws here.
                            final String categoryName = notif.url.substring(5);
                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Intent intent = null;
                                    try {
                                        JSONArray categories = response.getJSONArray("categories");

                                        // The loop does not stop at a match, so if two categories
                                        // share the title, the last one wins.
                                        for(int i = 0; i<categories.length(); i++){
                                            JSONObject jsonObject = categories.getJSONObject(i);
                                            if(jsonObject.getString("title").equals(categoryName)){
                                                intent = new Intent(NotificationsActivity.this, CategoryActivity.class);
                                                intent.putExtra("title", categoryName);
                                                // The category's blocks travel to CategoryActivity
                                                // as a JSON string, since an Intent extra cannot
                                                // hold a JSONArray.
                                                intent.putExtra("blocks", jsonObject.getJSONArray("blocks").toString());
                                                // Clears activities above an existing
                                                // CategoryActivity in the task instead of stacking
                                                // another one.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e("PUSH", e.getMessage());
                                    }

                                    if (intent != null) {
                                        startActivity(intent);
                                        // Closes the list so Back from the category does not
                                        // return here.
                                        finish();
                                    } else {
                                        // No such category any more: the list stays.
                                        progressBarNotifs.setVisibility(View.GONE);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    manageError(error);
                                }
                            });

                            Jalsano.requestQueue.add(jsonObjectRequest);
                        }

                    } else{
                        Intent i = new Intent(NotificationsActivity.this, HomeActivity.class);
                        startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Static so it holds no reference to the activity; it only caches one row's views.
     */
    static class ViewHolder{
        TextView notifTitle;
        TextView notifMessage;
        TextView notifDate;
        TextView notifHour;
    }

    /**
     * Hides the progress bar and shows a non-cancelable error dialog whose only button finishes
     * the activity, so each error ends this screen.
     */
    private void manageError(Exception ex){
        progressBarNotifs.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String errorDetail = "";
        final String errorDescription = "Une erreur est survenue";
        //On supprime tout ce qui est avant les ":"
        if (ex.getMessage() != null) {
            // The greedy pattern removes everything up to the last colon and the spaces after it,
            // so "a: b: c" becomes "c".
            errorDetail = ex.getMessage().replaceFirst(".*:\\s*", "");
        }
        if(ex instanceof VolleyError){
            // When the server answered, its response body decoded as UTF-8 replaces the trimmed
            // message; StandardCharsets needs API 19, hence the KitKat check.
            if(((VolleyError) ex).networkResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                errorDetail = new String(((VolleyError) ex).networkResponse.data, StandardCharsets.UTF_8);
            }
        }else{
            // Non-Volley exceptions show their full message, including any prefix removed above.
            errorDetail = ex.getMessage();
        }
        builder.setTitle(errorDescription).setMessage(errorDetail).setCancelable(false).setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
