/*
 * Runs the home screen. On creation it may open the terms screen, builds the toolbar, drawer,
 * pull-to-refresh and gallery slider, then requests the home JSON through the shared Volley queue.
 * From that answer it fills the gallery, saves and applies the server color, and sets the adapters
 * of the home list and the drawer list. A refresh clears the slides and sends the same request
 * again. A request error or a JSON error while reading the answer ends in a dialog that closes the
 * activity. Firebase Instance ID setup starts after that request is queued, and extras on the
 * launching intent are read as a notification that may open a web page, a news or event item, or a
 * category.
 */
package com.jalsano.jalsano;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of Application
 * Show the list of all categories
 */

public class HomeActivity extends AppCompatActivity {

    /**
     * Set only by the category notification handler, from its own home request; the home list and
     * drawer read the categories straight from each response instead.
     */
    private JSONArray categories; //Array which Contains all categories of the App
    private SliderLayout sliderLayout; //Slider for Gallery Photos
    /**
     * Created in setupDrawer during onCreate, so onPostCreate and onConfigurationChanged can use
     * it without a null check.
     */
    private ActionBarDrawerToggle drawerMenuToggle;
    private Toolbar toolbar;
    /**
     * The home response clears this spinner and the progress bar below once all of it is applied;
     * manageError hides only the progress bar.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBarHome;

    private String regID;
    /**
     * Request code handed to the recoverable-error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        // Show Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Paints the status bar with whatever Jalsano.customColor holds at launch; it is
            // repainted once the home response supplies the server color.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }
        
        // Runs before setContentView and starts the terms screen on top, while this activity still
        // goes on to build its views and send its request.
        openCGUActivityIfNeeded();
        setContentView(R.layout.activity_home);
        // Must follow setContentView, since every step in it looks up views from activity_home.
        setupComponents();
        
        // Extras on the launching intent are treated as notification data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            manageNotification(extras);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    /**
     * Only the notifications button is handled here; every other item falls through to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notifs_btn:
                startActivity(new Intent(this, NotificationsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer icon to the drawer's open or closed state once restoration has
        // finished.
        drawerMenuToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerMenuToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onStop() {
        // Stops the gallery timer while the screen is hidden; onRestart may start it again.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Cycles again, as getCategories started it, when the gallery has two or more images (the
        // indicator shows one dot per image).
        if (sliderLayout.getPagerIndicator().getChildCount() > 1) {
            sliderLayout.startAutoCycle();
        }
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    private void openCGUActivityIfNeeded(){
        SharedPreferences pref = this.getSharedPreferences("CGU_Accepted", Context.MODE_PRIVATE);

        // With the contains check and the false default, the terms screen opens on every launch
        // until something stores true under this key; the put below only records false explicitly.
        if (!pref.contains("CGU_Accepted") || !pref.getBoolean("CGU_Accepted", false)) {
            pref.edit().putBoolean("CGU_Accepted", false).apply();
            Log.d("Prefs CGUActivity : ", String.valueOf(pref.getBoolean("CGU_Accepted", false)));
            Intent cguActivity = new Intent(this, CGUActivity.class);
            startActivity(cguActivity);
        }
    }
    
    /**
     * If Google Play Services are available, get the Firebase Instance ID token,
     * otherwise ask the user to make Google Play Services available.
     */
    private void setupServices() {
        // When checkPlayServices returns false it has already shown a dialog or finished the
        // activity, and the else branch still asks Play Services to prompt the user.
        if (checkPlayServices()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed task only logs; nothing retries it.
                            if (!task.isSuccessful()) {
                                Log.w("app:FirMsgService", "getInstanceId failed", task.getException());
                                return;
                            }
                            SharedPreferences pref = getSharedPreferences(Jalsano.JALSANO_PREFS, Context.MODE_PRIVATE);
                            // No registration id stored yet: reset the Instance ID in background
                            if (!pref.contains(FirebaseAppMessagingService.PROPERTY_FCM_REG_ID)) {
                                // deleteInstanceId does blocking network work, so it runs on its
                                // own thread rather than on the main thread that delivers this
                                // callback.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            // Log
                            String msg = getString(R.string.msg_token_fmt, token);
                            Log.e("app:FirMsgService", msg);
                        }
                    });
    
        } else {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        
        }
    }
    
    private void setupToolbar(){
        // Paints the toolbar with the launch-time color; the home response repaints it with the
        // server color.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null){
            toolbar.setBackgroundColor(Jalsano.customColor);
            setSupportActionBar(toolbar);
        }
            
        // The built-in title is hidden; the layout's toolbar_title view is shown in its place and
        // toolbar_img is hidden.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarHomeTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarHomeTitle != null) {
            toolbarHomeTitle.setVisibility(View.VISIBLE);
        }
        ImageView toolbarCitizenImg = (ImageView) findViewById(R.id.toolbar_img);
        if (toolbarCitizenImg != null){
            toolbarCitizenImg.setVisibility(View.GONE);
        }

    }

    /**
     * Order matters here: the toolbar must exist before setupDrawer builds the toggle with it,
     * sliderLayout must be found before any response adds slides, and the footer must be added
     * before the response sets the drawer adapter.
     */
    private void setupComponents(){
        // Setup Toolbar / ActionBar
        setupToolbar();
        setupDrawer();

        progressBarHome = (ProgressBar) findViewById(R.id.progressBarHome);
        // Keeps the spinner drawn above the list and slider while the first request runs.
        progressBarHome.bringToFront();

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null){
            // Passing the same color three times gives the refresh spinner one steady color.
            swipeRefreshLayout.setColorSchemeColors(Jalsano.customColor, Jalsano.customColor, Jalsano.customColor);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    //Case if user Refreshed, we remove all existing sliders to add new ones
                    if (sliderLayout != null) {
                        // Without this, the new response would append its slides after the old
                        // ones and show the gallery twice.
                        sliderLayout.removeAllSliders();
                    }
                    //Start Refreshing data
                    getCategories();
                }
            });

        }

        // Set up Views
        sliderLayout = (SliderLayout) findViewById(R.id.sliderLayout);
        // When the layout has no pageIndicator view, no custom indicator is set.
        PagerIndicator pagerIndicator = (PagerIndicator) findViewById(R.id.pageIndicator);
        if (pagerIndicator != null) {
            sliderLayout.setCustomIndicator(pagerIndicator);
        }

        
        // Footer Drawer Social Network Buttons
        footerDrawer();
    
        // Get categories from API and create {HomeAdapter} & {DrawerAdapter}
        getCategories();
        
        // Runs after getCategories has only queued its request; the home response arrives later on
        // the main thread.
        setupServices();

    }
    
    
    /**
     * setup Drawer
     */
    private void setupDrawer() {
        // viewView is hidden while the drawer is open or being dragged, and shown again once it is
        // fully closed.
        final View viewView = findViewById(R.id.viewView);
        final DrawerLayout drawerMenu = (DrawerLayout) findViewById(R.id.drawerMenu);
        drawerMenuToggle = new ActionBarDrawerToggle(this, drawerMenu, toolbar, R.string.drawer_opened, R.string.drawer_closed){
    
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (viewView != null){
                    viewView.setVisibility(View.VISIBLE);
                }
            }
    
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (viewView != null){
                    viewView.setVisibility(View.GONE);
                }
            }
            
    
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // An offset above zero means the drawer is at least partly visible; zero is the
                // fully closed position.
                if (slideOffset > 0){
                    if (viewView !=null){
                        viewView.setVisibility(View.GONE);
                    }
                } else {
                    if (viewView !=null){
                        viewView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        
        // Without a drawerMenu view, the toggle is still created but gets no drawer events.
        if (drawerMenu != null) {
            drawerMenu.addDrawerListener(drawerMenuToggle);
        }

    }
    
    
    /**
     * Get Categories from API,
     * To Populate the home list & the drawer list
     */
    private void getCategories() {

        // The app id from string resources is sent as the id query parameter.
        String url = "https://www.smart-town.example//v2/mobile_app/home?id=" + getString(R.string.app_id);

        JsonObjectRequest categoriesRequester = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Populating the Slider with all images got in {"gallery"} Array
                    JSONArray gallery = response.getJSONArray("gallery");
                    // Adds one slide per gallery URL, in array order; an empty array adds none.
                    for (int i = 0; i < response.getJSONArray("gallery").length(); i++) {
                        DefaultSliderView sliderView = new DefaultSliderView(HomeActivity.this);
                        sliderView.image((String) gallery.get(i));
                        if (sliderLayout != null){
                            sliderLayout.addSlider(sliderView);
                        }
                    }
                    
                    // Stop auto cycle if there is one image or none
                    if (sliderLayout != null) {
                        if (response.getJSONArray("gallery").length() > 1) {
                            sliderLayout.startAutoCycle();
                        } else {
                            sliderLayout.stopAutoCycle();
                        }
                    }
                    
                    // The raw color string is saved before it is parsed below.
                    SharedPreferences.Editor editor = getSharedPreferences(Jalsano.JALSANO_PREFS, MODE_PRIVATE).edit();
                    
                    //Get colorString from API and parse it to int to change Toolbar Color
                    String customColorString = response.getJSONObject("packer").getString("color");
                    editor.putString("customColor", customColorString);
                    editor.apply();
                    
                    // The color is a comma-separated red, green, blue list: "12, 34, 56" splits
                    // into "12", " 34" and " 56", the spaces are removed, and argb(255, 12, 34,
                    // 56) gives an opaque color.
                    String[] split = customColorString.split(",");
                    Jalsano.customColor = Color.argb(255,
                            Integer.parseInt(split[0].replace(" ", "")),
                            Integer.parseInt(split[1].replace(" ", "")),
                            Integer.parseInt(split[2].replace(" ", "")));
    
                    // The status bar and drawer list get the same color below, and HomeAdapter
                    // reads Jalsano.customColor when it inflates each new row.
                    toolbar.setBackgroundColor(Jalsano.customColor);
    
                    //Show Status Bar Color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = HomeActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Jalsano.customColor);
                    }
    
                    //Set Adapters
                    ListView listView = (ListView) findViewById(R.id.homeList);
                    if (listView != null){
                        // Each response builds new adapters, so a refresh replaces both lists;
                        // HomeAdapter takes the ListView because it sets the list's item click
                        // listener in its constructor.
                        listView.setAdapter(new HomeAdapter(response.getJSONArray("categories"), HomeActivity.this, listView));
                    }
                    ListView drawerList = (ListView) findViewById(R.id.drawerList);
                    if (drawerList != null){
                        drawerList.setAdapter(new DrawerAdapter(response.getJSONArray("categories"), HomeActivity.this, drawerList));
                        findViewById(R.id.drawerList).setBackgroundColor(Jalsano.customColor);
                    }
                    
                    // Both loading indicators are cleared only after the whole response has been
                    // applied.
                    swipeRefreshLayout.setRefreshing(false);
                    progressBarHome.setVisibility(View.GONE);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing key or wrong type anywhere above skips the remaining steps and
                    // shows the error dialog; slides added before the failure stay.
                    manageError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                manageError(error);
                error.printStackTrace();
            }
        }) {
            //Override parseNetworkResponse to Add Cache to Volley Request
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                    // A response without cache headers yields null, so a fresh entry is created
                    // and filled by hand.
                    if (cacheEntry == null) {
                        cacheEntry = new Cache.Entry();
                    }

                    // Refresh after one minute, expire after one day
                    final long now = System.currentTimeMillis();
                    // With now at 1,000,000 ms, softTtl is 1,060,000 and ttl is 87,400,000. During
                    // the first minute Volley serves the cached copy alone. After that, until a
                    // day has passed, it delivers the cached copy and then refreshes from the
                    // network. Later it must fetch again.
                    final long softExpire = now + 60 * 1000L;
                    final long ttl = now + 24 * 60 * 60 * 1000L;

                    cacheEntry.data = response.data;
                    cacheEntry.softTtl = softExpire;
                    cacheEntry.ttl = ttl;
                    String headerValue;
                    // Date and Last-Modified are copied into the entry so Volley can send
                    // If-Modified-Since when it refreshes.
                    headerValue = response.headers.get("Date");
                    if (headerValue != null) {
                        cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    headerValue = response.headers.get("Last-Modified");
                    if (headerValue != null) {
                        cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
                    }
                    cacheEntry.responseHeaders = response.headers;

                    // Decodes the body with the charset named in Content-Type, or Volley's default
                    // when none is given.
                    final String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    return Response.success(new JSONObject(jsonString), cacheEntry);
                } catch (UnsupportedEncodingException e) {
                    // Both parse failures reach onErrorResponse as ParseError, so manageError
                    // shows the dialog.
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        };
        categoriesRequester.setShouldCache(true);
        Jalsano.requestQueue.add(categoriesRequester);
    }

    private void footerDrawer(){
        // The footer goes in before getCategories sets the drawer adapter; on older Android
        // versions addFooterView must come before setAdapter.
        ListView drawerList = (ListView) findViewById(R.id.drawerList);
        //Set Drawer footer Social Buttons
        LinearLayout drawerFooter = (LinearLayout) getLayoutInflater().inflate(R.layout.drawer_footer_item, null);
        if (drawerList != null){
            drawerList.addFooterView(drawerFooter);
        }

        // The buttons are looked up in the inflated footer, which exists even when drawerList is
        // missing, so their listeners are set either way.
        ImageButton btnFacebook = (ImageButton) drawerFooter.findViewById(R.id.btnFacebook);
        ImageButton btnTwitter = (ImageButton) drawerFooter.findViewById(R.id.btnTwitter);
        ImageButton btnYoutube = (ImageButton) drawerFooter.findViewById(R.id.btnYoutube);
        ImageButton btnLinkedin = (ImageButton) drawerFooter.findViewById(R.id.btnLinkedin);
        ImageButton btnWeb = (ImageButton) drawerFooter.findViewById(R.id.btnWeb);

        //Send Social Intents
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BlockViewActivity.class);
                intent.putExtra("title", "Facebook");
                intent.putExtra("link", "https://www.facebook.com/ExampleCompany");
                startActivity(intent);
            }
        });
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BlockViewActivity.class);
                intent.putExtra("title", "Twitter");
                intent.putExtra("link", "https://twitter.com/ExampleCompany");
                startActivity(intent);
            }
        });
        btnYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BlockViewActivity.class);
                intent.putExtra("title", "YouTube");
                intent.putExtra("link", "https://www.youtube.com/user/ExampleCompany/");
                startActivity(intent);
            }
        });
        btnLinkedin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BlockViewActivity.class);
                intent.putExtra("title", "LinkedIn");
                intent.putExtra("link", "https://www.linkedin.com/company/example-company");
                startActivity(intent);
            }
        });
        btnWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BlockViewActivity.class);
                intent.putExtra("title", "Web");
                intent.putExtra("link", "https://www.smart-town.example/");
                startActivity(intent);
            }
        });
    }
    
    
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // A user-recoverable code shows the Play Services fix dialog and keeps the activity; any
        // other failure finishes it. Both paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
    

    private void manageError(Exception error) {
        progressBarHome.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String message;
        if(error.getMessage() != null){
            // The greedy pattern strips everything up to the last colon and the spaces after it,
            // so "a: b: c" becomes "c".
            message = error.getMessage().replaceFirst(".*:\\s*", "");
        }
        else if (error instanceof VolleyError) {
            final VolleyError volleyError = (VolleyError) error;
            if (volleyError.networkResponse != null) {
                // With no message, the server's error body is shown, decoded as UTF-8.
                message = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
            } else {
                message = "Veuillez recommencer";
            }
        }
        else {
            message = "Veuillez recommencer";
        }

        // Html.fromHtml renders tags in the message as text. The dialog can't be cancelled, and
        // its only button finishes the activity, so an error always leaves the home screen.
        builder.setTitle("Une erreur est survenue")
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { finish(); }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    
    //Manage Notification from the Extras of the launching Intent
    private void manageNotification(Bundle extras) {
        // lnk starts with a five-character prefix that names the target, news/ or cat//, followed
        // by an item id or a category title.
        String link = extras.getString("lnk");
        
        // Remove Notification Badge from Launcher Icon when we open the application
        ShortcutBadger.applyCount(getApplicationContext(), 0);
        
        if (link != null) {
            // The first five characters choose which handler below runs.
            String notifType = link.substring(0, 5);
            final String id;
            
            // A web notification opens its link in an outside app only for the http and https
            // schemes; the prefix checks below still run on the same link.
            if (extras.getString("type").equals("web")){
                Uri webUri = Uri.parse(link);
                String scheme = webUri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, webUri));
                }
            }
            
            if (notifType.equals("news/")){
                // The item id is read from index 6 onward.
                id = link.substring(6);
                String url = "https://www.smart-town.example/" +
                    String.format("v2/mobile_app/news_event_item?id=%s&item_id=%s", getString(R.string.app_id), id);
                
                JsonObjectRequest singleNewsRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Intent showNewsIntent;
                        // An ends key marks the item as an event for ShowCalendarActivity;
                        // otherwise it goes to ShowNewsActivity. The whole item is passed on as a
                        // JSON string.
                        if (response.has("ends")) {
                            showNewsIntent = new Intent(HomeActivity.this, ShowCalendarActivity.class);
                            showNewsIntent.putExtra("event", response.toString());
                        } else {
                            showNewsIntent = new Intent(HomeActivity.this, ShowNewsActivity.class);
                            showNewsIntent.putExtra("news", response.toString());
                        }
                        startActivity(showNewsIntent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure only logs, and the home screen stays.
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });
                Jalsano.requestQueue.add(singleNewsRequest);
            }

            if (notifType.equals("cat//")){
                String url = "https://www.smart-town.example/v2/mobile_app/home?id=" + getString(R.string.app_id);
                // The title follows the prefix directly: "cat//Sport" gives "Sport".
                final String notifTitle = link.substring(5);

                // Fetches the home payload again, separately from the home list request, to find
                // the blocks of the named category.
                JsonObjectRequest categoryBlocks = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Intent intent = null;
                        try {
                            categories = response.getJSONArray("categories");
                            // Find the category matching the notification title; with none, Home
                            // stays.
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject jsonObject = categories.getJSONObject(i);
                                // The title must match exactly. If several categories share a
                                // title, the last match wins.
                                if (jsonObject.getString("title").equals(notifTitle)) {
                                    intent = new Intent(HomeActivity.this, CategoryActivity.class);
                                    intent.putExtra("title", notifTitle);
                                    intent.putExtra("blocks", jsonObject.getJSONArray("blocks").toString());
                                    // CLEAR_TOP ends any activities above an existing
                                    // CategoryActivity in the task and delivers this intent to it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON error keeps any intent already built from an earlier match,
                            // which is still started below.
                            Log.e("PUSH", e.getMessage());
                        }
                        if (intent != null) {
                            startActivity(intent);
                            // Finishing removes Home from under the category screen.
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("PUSH", String.valueOf(error.getMessage()));
                    }
                });
                Jalsano.requestQueue.add(categoryBlocks);

            }
        }

    }
}
