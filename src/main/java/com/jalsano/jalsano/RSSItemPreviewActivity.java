/*
 * Detail screen for one RSS item that works only from its intent. It themes the toolbar and status
 * bar and reuses the news layout. It then fills the image, title, date and description views from
 * the extras and loads the link into the WebView. Nothing else is fetched besides the image and
 * the page.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Shows one RSS item from the extras RSSAdapter sets: img, title, description, date, startDate and
 * link (the page shown below the text).
 */
public class RSSItemPreviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_news);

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

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            // The title is fixed, whichever item is shown.
            toolbarTitle.setText(R.string.title_activity_show_news);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        Bundle extras = getIntent().getExtras();
        // Without extras, only the themed, empty layout is shown.
        if (extras != null) {
            String imageUrl = extras.getString("img");
            // Without an image URL, the NetworkImageView is never given one to load.
            if (imageUrl != null) {
                ((NetworkImageView) findViewById(R.id.newsImg)).setImageUrl(imageUrl, Jalsano.imageLoader);
            }

            TextView newsTitle = (TextView) findViewById(R.id.newsTitle);
            newsTitle.setText(extras.getString("title"));
            // The item title takes the app's custom color, like the toolbar.
            newsTitle.setTextColor(Jalsano.customColor);

            // An event's start date is shown rather than its publication date.
            String date = extras.getString("startDate");
            ((TextView) findViewById(R.id.newsDate)).setText(date != null ? date : extras.getString("date"));
            ((TextView) findViewById(R.id.newsDesc)).setText(extras.getString("description"));

            String link = extras.getString("link");
            // No link leaves the WebView blank; the text views above are filled either way.
            if (link != null) {
                ((WebView) findViewById(R.id.newsContent)).loadUrl(link);
            }
        }
    }
}
