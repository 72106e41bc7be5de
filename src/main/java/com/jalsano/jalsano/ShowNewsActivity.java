/*
 * Shows one news item, passed in as a JSON string under the "news" extra, with the same toolbar
 * and status bar coloring as the event screen. onCreate parses the extra, fills each view the
 * layout provides from the matching key and logs the title to Flurry. The image is requested last,
 * through Jalsano.imageLoader.
 */
package com.jalsano.jalsano;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowNewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_news);


        // Add Toolbar And Back action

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
            toolbarTitle.setText(R.string.title_activity_show_news);
        }

        // setStatusBarColor exists only from API 21, and the flag lets the window draw the status
        // bar in that color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Jalsano.customColor);
        }

        JSONObject json = null;
        // With no extras or an unparsable string, json stays null and no view is filled.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            try {
                json = new JSONObject(extras.getString("news"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(json != null) {
            NetworkImageView newsImg = (NetworkImageView) findViewById(R.id.newsImg);
            TextView newsCategory = (TextView) findViewById(R.id.newsCategory);
            TextView newsDate = (TextView) findViewById(R.id.newsDate);
            TextView newsTitle = (TextView) findViewById(R.id.newsTitle);
            TextView newsDesc = (TextView) findViewById(R.id.newsDesc);
            WebView newsContent = (WebView) findViewById(R.id.newsContent);

            String imageUrl = null;

            // getString throws on a missing key, which ends this block early. A missing "date"
            // leaves date, title, description and content unset, while the image URL read first
            // still loads.
            try {
                imageUrl = json.getString("img");
                if(newsCategory != null){
                    newsCategory.setText(json.getString("cat"));
                    newsCategory.setTextColor(Jalsano.customColor);
                }
                if(newsDate != null){
                    newsDate.setText(json.getString("date"));
                }
                if(newsTitle != null){
                    FlurryAgent.logEvent("Actu : " + json.getString("title"));
                    newsTitle.setText(json.getString("title"));
                    newsTitle.setTextColor(Jalsano.customColor);
                }
                if(newsDesc != null){
                    // toString drops the styling fromHtml produced, so the description shows as
                    // plain text with tags removed and entities decoded.
                    newsDesc.setText(Html.fromHtml(json.getString("desc")).toString()   );
                }
                if(newsContent != null){
                    // With a null base URL, relative links in the content have no base; the markup
                    // is read as UTF-8 HTML.
                    newsContent.loadDataWithBaseURL(null, json.getString("content"), "text/html", "utf-8", null);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A JSON null fetched with getString arrives as the text "null", which counts as no
            // image.
            if(imageUrl != null && !imageUrl.equals("null")) {
                if(newsImg != null){
                    newsImg.setImageUrl(imageUrl, Jalsano.imageLoader);
                }
            }
        }
    }
}
