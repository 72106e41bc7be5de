/*
 * Shows the items of one RSS feed in a list with pull-to-refresh. The feed URL and the toolbar
 * title come from the launching intent's "url" and "title" extras. RSSService loads the feed and
 * calls back rssServiceDidLoadRSSItems, which hands the items to an RSSAdapter, hides the progress
 * bar and ends any refresh in progress.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalsano.jalsano.interfaces.RSSServiceHandler;
import com.jalsano.jalsano.models.services.RSSService;
import com.flurry.android.FlurryAgent;

import java.util.List;

import zenrera.asyncrssclient.RssItem;

public class RSSActivity extends AppCompatActivity implements RSSServiceHandler {
    private String urlStr;
    private ListView list;
    private RSSService rssService;
    private ProgressBar progressBar;
    private RSSAdapter adt;
    private SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_activity);

        setupToolbar();

        list = findViewById(R.id.rsslist);
        progressBar = this.findViewById(R.id.rss_progress_bar);
        swipeLayout = findViewById(R.id.swipe_container_rss);
        adt = new RSSAdapter(this, list);
        list.setAdapter(adt);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.urlStr = bundle.getString("url");
        }
        // The service is built with this activity as its callback handler, so loads end in
        // rssServiceDidLoadRSSItems.
        this.rssService = new RSSService(this, this.urlStr);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the whole feed through the same service; the callback below stops
                // the refresh spinner.
                rssService.load();
            }
        });
        swipeLayout.setColorSchemeColors(Jalsano.customColor);

        rssService.load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the feed URL under the same key used for the intent extra.
        outState.putString("url", this.urlStr);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void rssServiceDidLoadRSSItems(List<RssItem> items) {

        // Handles both the first load and refreshes, replacing the adapter's whole list each time.
        progressBar.setVisibility(View.GONE);
        adt.setData(items);
        swipeLayout.setRefreshing(false);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(Jalsano.customColor);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        String titleEvent = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            titleEvent = bundle.getString("title");
            // Each opening is logged with FlurryAgent under the title passed in the extras.
            FlurryAgent.logEvent("RSS : " + bundle.getString("title"));
        }
        TextView title = findViewById(R.id.toolbar_title);
        if (title != null) {
            // A missing title, or one equal to the text "null", falls back to the default category
            // title resource.
            if (titleEvent != null && !titleEvent.equals("null")) {
                title.setText(titleEvent);
            } else {
                title.setText(R.string.title_activity_category);
            }
        }
    }
}
